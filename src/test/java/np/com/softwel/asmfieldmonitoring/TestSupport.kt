package np.com.softwel.asmfieldmonitoring

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.Socket
import kotlinx.android.synthetic.main.activity_home.*
import np.com.softwel.asmfieldmonitoring.activities.HomeActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the server stand-in (stubs/AsmServer.java) on the loopback port of the base_url setting, once. */
object TestSupport {
    val uploads = File("target/test-uploads")

    /**
     * A connection on 8765 counts as up, so a server left by an earlier test is reused.
     */
    private fun serverUp() = try { Socket("127.0.0.1", 8765).close(); true } catch (e: Exception) { false }

    fun startServer() {
        if (serverUp()) return
        // Run as a single-file Java program and destroyed when the JVM exits; polled every 100 ms
        // for up to 30 s.
        val process = ProcessBuilder("java", "stubs/AsmServer.java", "8765", uploads.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (!serverUp() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until [done] holds (network answers arrive on it). */
    fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s, running the main looper between checks, then fails
        // with "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("timed out", done())
    }

    fun select(spinner: Spinner, text: String) {
        // Takes the first item containing the text; throws if none does.
        val i = (0 until spinner.count).first { spinner.getItemAtPosition(it).toString().contains(text) }
        spinner.setSelection(i)
        idle()
    }

    fun latestDialog() = ShadowDialog.getLatestDialog()

    fun location(activity: Activity, lat: Double, lon: Double) {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Fixed altitude 1400 and accuracy 4.5, stamped with the current times.
            latitude = lat; longitude = lon; altitude = 1400.0; accuracy = 4.5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Fresh preferences and databases, then HomeActivity as the launcher starts it. */
    fun home(): HomeActivity {
        PreferenceDelegate.init(ctx)
        // the delegates keep the preferences of the test that first read them: start each test from a new install's values
        PreferenceDelegate.apply { user_flag = 0; sync_flag = 0; project_id = ""; sub_project_id = ""; uploaded = 0; edited = 0; dbName = ""; uuid = "" }
        startServer()
        // FileProvider keeps the folders of the first test's app in a static cache
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // HomeActivity asks for permissions on start; consumed so later checks see the next
        // activity.
        shadowOf(home).nextStartedActivity // the permissions request
        return home
    }

    /** Logs in, chooses project and sub project, fetches their question set. */
    fun loginAndFetch(user: String = "ram@asm.np", password: String = "ram123", subProject: String = "Road A"): HomeActivity {
        val home = home()
        home.et_username.setText(user)
        home.et_password.setText(password)
        home.btn_login.performClick()
        waitFor { PreferenceDelegate.user_flag == 1 }
        select(home.sp_project, "Rural Roads")
        select(home.sp_sub_project, subProject)
        home.btn_fetch.performClick()
        idle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { PreferenceDelegate.sync_flag == 1 }
        return home
    }
}
