/*
 * Robolectric tests of the home screen. They cover logging in against the local server started by
 * TestSupport, choosing a sub project and fetching its questions, the prompts shown when steps
 * come in the wrong order, and the query string of the details request. They also cover what the
 * restarted home screen does with a saved report folder. savedReport builds a saved visit and
 * starts a second HomeActivity that lists it, and choose taps that row and one button of the
 * dialog it opens. Each test relies on TestSupport.home resetting the PreferenceDelegate values
 * first.
 */
package np.com.softwel.asmfieldmonitoring

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import java.io.File
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_initial_details.*
import kotlinx.android.synthetic.main.activity_observation_list.btn_add_obs
import np.com.softwel.asmfieldmonitoring.activities.HomeActivity
import np.com.softwel.asmfieldmonitoring.activities.InitialDetailsActivity
import np.com.softwel.asmfieldmonitoring.activities.ObservationListActivity
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import np.com.softwel.asmfieldmonitoring.TestSupport.home
import np.com.softwel.asmfieldmonitoring.TestSupport.idle
import np.com.softwel.asmfieldmonitoring.TestSupport.latestDialog
import np.com.softwel.asmfieldmonitoring.TestSupport.loginAndFetch
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * After login and fetch, the stored username, the selected sub project and the row counts in
     * tbl_project_component and tbl_emp must all match what the local server sent.
     */
    @Test fun logInChooseSubProjectAndFetchItsQuestions() {
        val home = loginAndFetch()
        assertEquals(View.VISIBLE, home.ll_home.visibility)
        assertEquals("ram@asm.np", PreferenceDelegate.username)
        assertEquals(2, InternalDatabase(home).getRowCount("tbl_project_component"))
        // Position 0 of the project spinner is the "--Select--" placeholder, so the one served
        // project sits at position 1.
        assertEquals(listOf("--Select--", "1--Rural Roads"), (0 until home.sp_project.count).map { home.sp_project.getItemAtPosition(it) })
        assertEquals("11", PreferenceDelegate.sub_project_id)
        assertEquals("Road A", PreferenceDelegate.sub_project)
        assertEquals(7, InternalDatabase(home).getRowCount("tbl_emp"))
    }

    @Test fun wrongPasswordStaysOnLogin() {
        val home = home()
        home.et_username.setText("ram@asm.np")
        home.et_password.setText("wrong")
        home.btn_login.performClick()
        // The login answer arrives through the main looper, so waitFor keeps idling it until the
        // error dialog is showing.
        TestSupport.waitFor { latestDialog()?.isShowing == true }
        assertEquals("Invalid username or password", latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(View.VISIBLE, home.ll_login.visibility)
        // A failed login must leave user_flag at 0, the value TestSupport.home resets it to.
        assertEquals(0, PreferenceDelegate.user_flag)

        // With no sub project chosen, fetch and new monitoring each answer with a dialog, and
        // neither may start an activity.
        home.btn_fetch.performClick()
        assertEquals("Please select the sub project", message())
        home.btn_new_monitoring.performClick()
        assertEquals("Please fetch the questions of the sub project first", message())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test fun detailsRequestKeepsThePasswordOutOfTheUrl() {
        // This test never calls home(), so it starts the server itself.
        TestSupport.startServer()
        // The request is expected to fail with an HttpException, and the error still carries the
        // raw request, so its URL can be inspected.
        val error = assertThrows(HttpException::class.java) {
            HomeActivity.api(TestSupport.ctx).get_details("ram@asm.np", "ram123")!!.subscribeOn(Schedulers.io()).blockingFirst()
        }
        assertNull(error.response()!!.raw().request().url().queryParameter("password"))
    }

    private fun message() = latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

    /** A new visit saved, then the home screen started again, listing its report folder. */
    private fun savedReport(): Pair<HomeActivity, String> {
        val home = loginAndFetch()
        home.btn_new_monitoring.performClick()
        val details = Robolectric.buildActivity(InitialDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        details.btn_project_comp_save.performClick()
        // After the save, tbl_initial_details is emptied; the restarted home screen is then
        // expected to list the report folder written by the save.
        ExternalDatabase(details).emptyTable("tbl_initial_details")
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The restarted home first launches the permissions request; it is read off here so that
        // the next read in choose returns the activity the dialog opens.
        shadowOf(again).nextStartedActivity // the permissions request
        return Pair(again, PreferenceDelegate.dbName)
    }

    /**
     * Clicks row 0 of the report list and then the given dialog button, idles so the click's work
     * runs, and returns the intent it started, or null if it started none.
     */
    private fun choose(home: HomeActivity, button: Int): Intent? {
        home.lv_reports.performItemClick(null, 0, 0)
        (latestDialog() as AlertDialog).getButton(button).performClick()
        idle()
        return shadowOf(home).nextStartedActivity
    }

    @Test fun reportFolderReopensInInitialDetails() {
        val (home, dbName) = savedReport()
        assertEquals("$dbName\nNot uploaded", home.lv_reports.adapter.getItem(0))
        // The positive button reopens the report in edit mode: edit is 1 and the folder name comes
        // in substringed_db_name.
        val open = choose(home, AlertDialog.BUTTON_POSITIVE)!!
        assertEquals(1, open.getIntExtra("edit", 0))
        assertEquals(dbName, open.getStringExtra("substringed_db_name"))
        val details = Robolectric.buildActivity(InitialDetailsActivity::class.java, open).setup().get()
        assertEquals("Road A", details.et_subProject.text.toString())
        assertEquals("Continue", details.btn_project_comp_save.text.toString())
        assertEquals(0, PreferenceDelegate.uploaded)
    }

    @Test fun uploadedReportIsRenamedKeptByTheServerAndViewOnly() {
        val (home, dbName) = savedReport()
        // The report's bytes are read before the upload, because afterwards the row lists the
        // folder as "_" + dbName.
        val report = File(home.getFileFolder(dbName), "$dbName.db").readBytes()
        choose(home, AlertDialog.BUTTON_NEGATIVE)
        // The upload finishes asynchronously; the row text changing to the underscored name with
        // "Uploaded" marks its end.
        TestSupport.waitFor { home.lv_reports.adapter.getItem(0) == "_$dbName\nUploaded" }
        assertArrayEquals(report, File(TestSupport.uploads, "$dbName.db").readBytes())

        val details = Robolectric.buildActivity(InitialDetailsActivity::class.java, choose(home, AlertDialog.BUTTON_POSITIVE)).setup().get()
        assertEquals(1, PreferenceDelegate.uploaded)
        details.btn_project_comp_save.performClick()
        // Saving the details of an uploaded report opens the observation list, which must hide its
        // add button.
        val list = Robolectric.buildActivity(ObservationListActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        assertEquals(View.GONE, list.btn_add_obs.visibility)
    }
}
