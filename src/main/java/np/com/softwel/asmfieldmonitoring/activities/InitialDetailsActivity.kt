/*
 * Collects the initial details of a field visit: in new mode it builds a fresh record from the
 * stored project selection, a random uuid and the current time, and in edit mode it reloads the
 * first stored record from the external database. All displayed fields are read-only, so the save
 * button is the only action. In new mode, saving inserts a row into tbl_initial_details, records
 * the uuid and database name in preferences, exports the database and opens the observation list.
 * In edit mode, the button only passes the uuid and edit flag through preferences before opening
 * the same list.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import kotlinx.android.synthetic.main.activity_initial_details.*

import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase

class InitialDetailsActivity : CommonActivity() {

    private val sqltIn by lazy {
        InternalDatabase(applicationContext)
    }

    private val sqlt by lazy {
        ExternalDatabase(applicationContext)
    }
    private val pref = PreferenceDelegate
    /**
     * Only assigned in new mode, and read only by saveDetails, which runs only when edit is 0;
     * reading it in edit mode would throw UninitializedPropertyAccessException.
     */
    private lateinit var dateTime: Date
    private var projectId: String = ""
    private var project: String = ""
    private var subProjectId: String = ""
    private var subProject: String = ""
    private var uuid: String = ""
    private var dbName: String = ""
    private var username: String = ""
    /**
     * 0 means a new record; any other value from the intent extra means an existing record is
     * being continued.
     */
    private var edit: Int = 0
    private var substringedDbName: String? = ""

    private fun generateUUID(): String {
        val random = UUID.randomUUID().toString()
        return random.toUpperCase()
    }


    /**
     * Builds dbName from project id, sub-project id and the visit time, then inserts one row and
     * returns the helper's success flag; for projectId "7" and subProjectId "3" the name is "7_3_"
     * followed by the date and time in hyphenated form, with no spaces or colons, unlike the
     * displayed visit date.
     */
    @SuppressLint("SimpleDateFormat")
    private fun saveDetails(): Boolean {
        val formatter = SimpleDateFormat("yyyy-MM-dd-HHmm")
        dbName = "${projectId}_${subProjectId}_${formatter.format(dateTime)}"
        val values = ContentValues()
        values.put("uuid", uuid)
        values.put("dbName", dbName)
        values.put("username", username)
        values.put("projectId", projectId)
        values.put("project", project)
        values.put("subProjectId", subProjectId)
        values.put("subProject", subProject)
        values.put("visitDate", getEditTextValue(et_visitDate))

        return sqlt.insertDataInTable(values, "tbl_initial_details")
    }

    /**
     * Either inserts the new record and moves on only if the insert succeeds, or skips any
     * database write in edit mode.
     */
    private fun onSaveClick(view: View) {
        if (edit == 0) {
            val res = saveDetails()
            if (!res) {

                Snackbar.make(btn_project_comp_save, "Not saved", Snackbar.LENGTH_SHORT).show()
            } else {
                // Preferences and the export are updated only after a successful insert, so a
                // failed insert leaves the previously stored uuid and dbName unchanged.
                pref.uuid = uuid
                pref.dbName = dbName
                exportDB(dbName)
                Toast.makeText(applicationContext, "Saved successfully", Toast.LENGTH_SHORT)
                    .show()
                /** Moving to ObservationList Activity*/
                val intent = Intent(this, ObservationListActivity::class.java)
                finish()
                startActivity(intent)

            }
        } else {
            /** Moving to ObservationList Activity*/
            pref.uuid = uuid
            pref.edited = edit
            val intent = Intent(this, ObservationListActivity::class.java)
            finish()
            startActivity(intent)
        }
    }

    /**
     * A first press only warns and arms the flag; a second press sends the task to the background
     * without finishing the activity and disarms it. The flag is never reset by time, so any later
     * press counts as the second.
     */
    override fun onBackPressed() {
        if (backFlag == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show()
            backFlag = 1
        } else if (backFlag == 1) {
            moveTaskToBack(true)
            backFlag = 0
        }
    }

    private var backFlag: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_details)

        pref.init(applicationContext)
        username=pref.username
        dbName=pref.dbName
        edit = intent.getIntExtra("edit", 0)

        // Stored but not read anywhere in this class.
        substringedDbName = intent.getStringExtra("substringed_db_name")

        if (edit == 0) {
            projectId = pref.project_id
            project = pref.project
            subProjectId = pref.sub_project_id
            subProject = pref.sub_project
            try {
                uuid = generateUUID()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateTime = Date()
            et_visitDate.setText(formatter.format(dateTime))

        } else {
            btn_project_comp_save.text = "Continue"
            // Only the first row is used; if the table is empty, uuid and the project fields keep
            // their empty-string defaults.
            val results = sqlt.getInitalDetails()
            if(results.size>0){
                uuid  = "${results.get(0).uuid}"
                projectId = "${results.get(0).projectId}"
                project = "${results.get(0).project}"
                subProjectId = "${results.get(0).subProjectId}"
                subProject = "${results.get(0).subProject}"
                et_visitDate.setText("${results.get(0).visitDate}")
            }
        }

        // Values come only from preferences or the stored row, and the fields are disabled so the
        // user cannot change them.
        et_project.setText(project)
        et_project.isEnabled = false
        et_subProject.setText(subProject)
        et_subProject.isEnabled = false
        et_visitDate.isEnabled = false

        btn_project_comp_save.setOnClickListener { onSaveClick(it) }
    }

    @SuppressLint("NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The search item returns to HomeActivity and closes this screen; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_search) {
            val intent = Intent(applicationContext, HomeActivity::class.java)
            finish()
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
