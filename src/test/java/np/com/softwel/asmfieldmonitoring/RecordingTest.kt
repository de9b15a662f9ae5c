/*
 * End-to-end Robolectric tests of recording a visit. They cover saving the initial details,
 * saving, editing and deleting observations with their answers, filling the location by GPS,
 * attaching photos and videos, saving an event, and copying a report to Downloads. The helpers
 * walk the screens in order: next reads the intent the previous screen started, checks its target
 * class and builds that activity, so visit goes home → details → list and newObservation goes one
 * step further. holder lays out the question RecyclerView so its rows exist. reportRows opens the
 * exported .db file under ASM/<dbName>/ directly, so tests can check what reached the report file
 * as well as ExternalDatabase.
 */
package np.com.softwel.asmfieldmonitoring

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.android.synthetic.main.activity_event.et_otherEvent
import kotlinx.android.synthetic.main.activity_event.save
import kotlinx.android.synthetic.main.activity_event.sp_event
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_initial_details.*
import kotlinx.android.synthetic.main.activity_observation.*
import kotlinx.android.synthetic.main.activity_observation_list.*
import np.com.softwel.asmfieldmonitoring.TestSupport.ctx
import np.com.softwel.asmfieldmonitoring.TestSupport.idle
import np.com.softwel.asmfieldmonitoring.TestSupport.latestDialog
import np.com.softwel.asmfieldmonitoring.TestSupport.location
import np.com.softwel.asmfieldmonitoring.TestSupport.loginAndFetch
import np.com.softwel.asmfieldmonitoring.TestSupport.select
import np.com.softwel.asmfieldmonitoring.activities.EventActivity
import np.com.softwel.asmfieldmonitoring.activities.HomeActivity
import np.com.softwel.asmfieldmonitoring.activities.InitialDetailsActivity
import np.com.softwel.asmfieldmonitoring.activities.ObservationActivity
import np.com.softwel.asmfieldmonitoring.activities.ObservationListActivity
import np.com.softwel.asmfieldmonitoring.activities.Video_Record
import np.com.softwel.asmfieldmonitoring.adapter.QuestionAdapter
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase
import np.com.softwel.asmfieldmonitoring.models.EmpModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    @Before fun grantLocation() {
        // Fine location is granted before every test, ahead of the screens that take GPS fixes
        // from TestSupport.location.
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * If the screen started nothing, intent is null and the call fails; if it started another
     * screen, the class-name assertion fails before any activity is built.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** A new visit from the home screen: the visit saved, the observation list opened. */
    private fun visit(): ObservationListActivity {
        val home = loginAndFetch()
        home.btn_new_monitoring.performClick()
        val details = next<InitialDetailsActivity>(home)
        details.btn_project_comp_save.performClick()
        return next(details)
    }

    private fun newObservation(): ObservationActivity {
        val list = visit()
        list.btn_add_obs.performClick()
        return next(list)
    }

    /**
     * Views for RecyclerView rows exist only after measure and layout. A width of 1000 with an
     * unbounded height lays out every question row, so each position has a holder; a row of
     * another holder type would fail the cast.
     */
    private fun holder(obs: ObservationActivity, i: Int): QuestionAdapter.SpViewHolder {
        val rv = obs.findViewById<RecyclerView>(R.id.rv_questions)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i) as QuestionAdapter.SpViewHolder
    }

    /** Answers a text, a number, a choice, a target and the grievance actions, without GPS, and saves. */
    private fun saveObservation(obs: ObservationActivity): Intent {
        select(obs.sp_component, "Road")
        select(obs.sp_category, "Pavement")
        select(obs.sp_subCategory, "Surface")
        holder(obs, 0).et_answer.setText("Smooth")
        holder(obs, 1).et_answer.setText("3")
        holder(obs, 2).sp_answer.setText("Yes")
        holder(obs, 2).sp_obs_rating.setText("80")
        holder(obs, 3).et_achieved.setText("50")
        val actions = holder(obs, 4)
        for (text in listOf("Filled potholes", "Cleared drain")) {
            // Each click of btn_new_action appends one EditText to ll_action, so the newest field
            // is always the last child.
            actions.btn_new_action.performClick()
            (actions.ll_action.getChildAt(actions.ll_action.childCount - 1) as EditText).setText(text)
        }
        actions.btn_save_action.performClick()
        // Saving the actions hides their save button, which shows the actions were taken.
        assertEquals(View.GONE, actions.btn_save_action.visibility)
        // Choosing the without-GPS option before pressing the location button is what later lets
        // the observation's latitude be saved as 0.0.
        obs.radio_without_gps.performClick()
        obs.fab_location.performClick()
        obs.btn_obs_save.performClick()
        idle()
        return shadowOf(obs).nextStartedActivity
    }

    /**
     * Counts the rows of a table in the report file itself, opened read-only; use closes the
     * cursor and the database even when the query fails.
     */
    private fun reportRows(dbName: String, table: String): Int {
        val file = File(ctx.getExternalFilesDir("ASM/$dbName/"), "$dbName.db")
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT COUNT(*) FROM $table", null).use { c -> c.moveToFirst(); c.getInt(0) }
        }
    }

    @Test fun visitIsSavedExportedAndOpensTheObservationList() {
        val list = visit()
        val dbName = PreferenceDelegate.dbName
        // The name must be project id 1 and sub project id 11, then a dashed date and four more
        // digits. dbName is also the assertion message, so a mismatch shows the actual name.
        assertTrue(dbName, dbName.matches(Regex("1_11_\\d{4}-\\d\\d-\\d\\d-\\d{4}")))
        val details = ExternalDatabase(list).getInitalDetails()
        assertEquals(dbName, details[0].dbName)
        assertEquals("Road A", details[0].subProject)
        assertEquals(1, reportRows(dbName, "tbl_initial_details"))
        // The hint stays visible while the new visit has no observations.
        assertEquals(View.VISIBLE, list.tv_obs_list_hint.visibility)
    }

    @Test fun observationSavesItsAnswersAndRefusesAnUnchosenSpinner() {
        val obs = newObservation()
        // A save with no component chosen must put the error on the spinner's selected view and
        // start nothing.
        obs.btn_obs_save.performClick()
        assertEquals("Please select an option", (obs.sp_component.selectedView as TextView).error)
        assertNull(shadowOf(obs).nextStartedActivity)

        val next = saveObservation(obs)
        assertEquals(ObservationListActivity::class.java.name, next.component!!.className)
        val sqlt = ExternalDatabase(obs)
        // The first observation of a visit gets the visit's uuid with the suffix _1.
        val subUuid = PreferenceDelegate.uuid + "_1"
        val observation = sqlt.getObservationDetails(subUuid)[0]
        assertEquals("Road", observation.component)
        assertEquals("Pavement", observation.category)
        // The template turns subcategoryId into a string, so the check holds whatever type the
        // field has.
        assertEquals("1001", "${observation.subcategoryId}")
        assertEquals(0.0, observation.latitude!!, 0.0)
        val answers = sqlt.getQuestionAnswers(subUuid).sortedBy { it.questionId }
        // Answers are sorted by questionId to fix their order. The target question stores an empty
        // answer, and the two action texts are joined with "*,".
        assertEquals(listOf("Smooth", "3", "Yes", "", "Filled potholes*,Cleared drain"), answers.map { it.answer })
        assertEquals("50", answers[3].achieved)
        // 10.0 is the score the model derives from achieved 50 with the question's target and
        // maximum points; RulesTest traces the same rule with numbers.
        assertEquals("10.0", answers[3].pointScored)
        assertEquals("80", answers[2].rating)
        // All five answers must also reach the exported report file, not only the working
        // database.
        assertEquals(5, reportRows(PreferenceDelegate.dbName, "tbl_question_answer"))
    }

    @Test fun listEditsAndDeletesAnObservation() {
        val list = Robolectric.buildActivity(ObservationListActivity::class.java, saveObservation(newObservation())).setup().get()
        assertEquals(1, list.lv_obs_list.adapter.count)
        val row = list.lv_obs_list.adapter.getView(0, null, list.lv_obs_list)!!
        assertEquals("Pavement", row.findViewById<TextView>(R.id.txtdisplaypname).text.toString())

        // a question added to the set since: the edit shows it beside the saved answers, each with the set's remaining
        val extra = EmpModel().apply { projectId = "11"; category = "Road"; componentId = "101"; component = "Pavement"
            subcategoryId = "1001"; subCategory = "Surface"; qId = "12"; question = "Width"; inputType = "Number" }
        // A sixth question is added to tbl_emp under the same sub category 1001, with only the
        // named columns copied from the model's values.
        InternalDatabase(list).insertData(arrayOf(extra.toContentValues(extra)), "tbl_emp", arrayOf("projectId", "category",
            "componentId", "component", "subcategoryId", "subCategory", "qId", "question", "target", "unit", "maxPoint", "inputType", "marking", "remaining"))
        row.performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val edit = next<ObservationActivity>(list)
        // The edit screen shows six rows: the five saved answers plus the newly added question.
        assertEquals(6, edit.findViewById<RecyclerView>(R.id.rv_questions).adapter!!.itemCount)
        assertEquals("Smooth", holder(edit, 0).et_answer.text.toString())
        assertEquals("40", holder(edit, 3).et_total_achieved.text.toString())
        // The question label carries a suffix in parentheses, which is cut off here.
        assertEquals("Width", holder(edit, 5).questions.text.toString().substringBefore(" ("))
        val actions = holder(edit, 4)
        // Rebinding the actions row with a payload must reuse the same holder and keep exactly the
        // two saved action fields, without adding them a second time.
        edit.findViewById<RecyclerView>(R.id.rv_questions).adapter!!.notifyItemChanged(4, "refresh") // bound again
        idle()
        assertEquals(actions, holder(edit, 4))
        assertEquals(2, actions.ll_action.childCount)

        // The negative button asks for confirmation. Confirming removes the observation from the
        // list, its answers from ExternalDatabase and its row from the report file.
        row.performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, list.lv_obs_list.adapter.count)
        assertEquals(0, ExternalDatabase(list).getRowCount("tbl_question_answer"))
        assertEquals(0, reportRows(PreferenceDelegate.dbName, "tbl_observations"))
    }

    @Config(qualifiers = "de-rDE") // a comma for the decimal point
    @Test fun gpsLocationFillsObservationLocationAndDate() {
        val obs = newObservation()
        obs.radio_with_gps.performClick()
        obs.fab_location.performClick()
        location(obs, 27.7172, 85.324)
        // Under the German locale, latitude and elevation are still expected with a dot, so these
        // fields must not take the locale's decimal separator.
        assertEquals("27.7172", obs.findViewById<EditText>(R.id.et_latitude).text.toString())
        // 1400.0 is the altitude that TestSupport.location puts into every simulated fix.
        assertEquals("1400.0", obs.findViewById<EditText>(R.id.et_elevation).text.toString())
        assertTrue(obs.et_obsDate.text.toString().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
    }

    @Test fun photosAreStoredShownAndTheFifthIsRefused() {
        val obs = newObservation()
        // Each of the four photos takes the same path: a tap, a simulated fix, the dialog's
        // positive button, then the camera intent.
        repeat(4) {
            obs.iv_image.performClick()
            // The fix is simulated before the dialog is read, so latestDialog returns the dialog
            // shown after the tap.
            location(obs, 27.7, 85.3)
            (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val camera = shadowOf(obs).nextStartedActivityForResult.intent
            val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // A 1600×1200 JPEG is written through the content resolver to the EXTRA_OUTPUT uri
            // that the screen gave the camera, before RESULT_OK is delivered.
            ctx.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            shadowOf(obs).receiveResult(camera, Activity.RESULT_OK, null)
            idle()
        }
        assertEquals(4, ExternalDatabase(obs).getFile(PreferenceDelegate.uuid + "_1", "Image").size)
        assertEquals(4, obs.gv_image.adapter.count)
        assertEquals(View.VISIBLE, obs.gv_image.visibility)
        // With four photos stored, a fifth tap only shows a toast and starts no camera.
        obs.iv_image.performClick()
        assertEquals("The maximum limit has reached.", ShadowToast.getTextOfLatestToast())

        // Tapping a photo and then the negative button deletes it, so the grid drops to three.
        obs.gv_image.adapter.getView(0, null, obs.gv_image)!!.findViewById<View>(R.id.photo).performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(3, obs.gv_image.adapter.count)
    }

    @Test fun recordedVideoIsStoredAndShownAndACancelledOneIsNot() {
        // The controller is kept so the observation screen can later be paused and resumed.
        val controller = Robolectric.buildActivity(ObservationActivity::class.java,
            visit().let { it.btn_add_obs.performClick(); shadowOf(it).nextStartedActivity }).setup()
        val obs = controller.get()
        // Taps the video icon, builds the Video_Record screen from the intent that tap started,
        // and checks that the recorder asks the camera for ACTION_VIDEO_CAPTURE. It then writes
        // fixed bytes to the path in videoName before returning the given result code.
        fun record(result: Int): Video_Record {
            obs.iv_video.performClick()
            val start = shadowOf(obs).nextStartedActivity
            val recorder = Robolectric.buildActivity(Video_Record::class.java, start).setup().get()
            val camera = shadowOf(recorder).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
            File(start.getStringExtra("videoName")!!).writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
            shadowOf(recorder).receiveResult(camera, result, null)
            return recorder
        }
        // A cancelled recording still finishes the recorder but must store no row in tbl_file.
        assertTrue(record(Activity.RESULT_CANCELED).isFinishing)
        assertEquals(0, ExternalDatabase(obs).getRowCount("tbl_file"))
        assertTrue(record(Activity.RESULT_OK).isFinishing)
        // The observation screen is paused and resumed after the recording; only then are the
        // stored video and its grid entry checked.
        controller.pause().resume()
        val videos = ExternalDatabase(obs).getFile(PreferenceDelegate.uuid + "_1", "Video")
        // The stored media must equal, byte for byte, what was written at the videoName path.
        assertArrayEquals(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112), videos[0].media)
        assertEquals(1, obs.gv_video.adapter.count)
    }

    @Config(qualifiers = "de-rDE") // a comma for the decimal point
    @Test fun eventIsSavedAndExportedAndOtherNeedsItsText() {
        val home = loginAndFetch()
        home.btn_event.performClick()
        val event = next<EventActivity>(home)
        event.findViewById<View>(R.id.fab_location).performClick()
        location(event, 27.7, 85.3)
        // Choosing "Other" makes et_otherEvent required: saving without it sets "Required" and
        // writes no tbl_event row.
        select(event.sp_event, "Other")
        event.save.performClick()
        assertEquals("Required", event.et_otherEvent.error)
        assertEquals(0, ExternalDatabase(event).getRowCount("tbl_event"))

        event.et_otherEvent.setText("Bridge washed out")
        event.findViewById<EditText>(R.id.et_observationNotes).setText("Traffic stopped")
        event.save.performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(event).nextStartedActivity.component!!.className)
        // single() requires exactly one folder under ASM/, the one the event save created; its
        // name starts with E_ followed by project id 1 and sub project id 11.
        val folder = ctx.getExternalFilesDir("ASM/")!!.list()!!.single()
        assertTrue(folder, folder.startsWith("E_1_11_"))
        assertEquals(1, reportRows(folder, "tbl_event"))
    }

    /** The phone's MediaStore, standing in for Downloads in the copy's test. */
    class DownloadsStandIn : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(context!!.cacheDir, "Download/" + uri.lastPathSegment).apply { parentFile!!.mkdirs() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun copyFileToDownloadsCopiesTheBytes() {
        // Registered under MediaStore.AUTHORITY, so the copier's inserts and file opens land in
        // this provider.
        Robolectric.setupContentProvider(DownloadsStandIn::class.java, MediaStore.AUTHORITY)
        // toByte wraps above 127, so the 3000 bytes cycle through all 256 byte values.
        val report = File(ctx.cacheDir, "1_11_report.db").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val uri = DownloadsCopier().copyFileToDownloads(ctx, report)!!
        assertArrayEquals(report.readBytes(), File(ctx.cacheDir, "Download/1_11_report.db").readBytes())
        // The returned uri must end with the report's file name, as insert built it from
        // DISPLAY_NAME.
        assertEquals("1_11_report.db", uri.lastPathSegment)
    }
}
