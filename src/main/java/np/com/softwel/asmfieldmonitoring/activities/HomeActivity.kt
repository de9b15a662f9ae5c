/*
 * Logs a user in against the server, caches their project components in the internal database and
 * offers cascading project and sub project spinners. Login state, selections and a sync flag live
 * in PreferenceDelegate, so they last across restarts, and a saved user_flag of 1 skips the login
 * panel. Fetching the chosen sub project's questions sets sync_flag to 1, which startReport needs
 * before it clears the external tables and opens a new report. Saved reports are listed by folder
 * name; each can be reopened, and one not yet uploaded can be sent, after which its folder gains a
 * leading underscore.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_home.*

import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.Validation
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase
import np.com.softwel.asmfieldmonitoring.models.EmpModel
import np.com.softwel.asmfieldmonitoring.models.ProjectComponentModel
import np.com.softwel.asmfieldmonitoring.models.ReportListviewModel
import np.com.softwel.asmfieldmonitoring.models.ResultModel
import np.com.softwel.asmfieldmonitoring.retrofit.KotlinApiService

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HomeActivity : CommonActivity() {

    /**
     * Both databases are lazy because applicationContext is only usable once the activity is
     * attached.
     */
    private val sqltIn by lazy { InternalDatabase(applicationContext) }
    private val sqlt by lazy { ExternalDatabase(applicationContext) }
    private val pref = PreferenceDelegate
    /**
     * Holds the rows shown in lv_reports in the same order, so a click position indexes straight
     * into it; loadReports rebuilds it.
     */
    var reportList = ArrayList<ReportListviewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Runs before any listener or the user_flag check below touches a pref property.
        pref.init(applicationContext)
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)

        btn_login.setOnClickListener { login() }
        btn_fetch.setOnClickListener { showFetchDialog() }
        btn_new_monitoring.setOnClickListener { startReport(InitialDetailsActivity::class.java) }
        btn_event.setOnClickListener { startReport(EventActivity::class.java) }
        lv_reports.setOnItemClickListener { _, _, position, _ -> showReportOptions(reportList[position]) }

        sp_project.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The value is split into id then name; limit = 2 keeps later separators in the
                // name, e.g. "12--A--B" gives ["12", "A--B"].
                val item = getSpinnerValue(sp_project).split("--", limit = 2)
                // Position 0 counts as no selection and clears both the stored id and name.
                pref.project_id = if (position == 0) "" else item[0]
                pref.project = if (position == 0) "" else item[1]
                // Sub project choices are the projectId/project pairs of component rows whose pgId
                // equals the stored project id.
                val subProjects = sqltIn.getIdAndData("project", "projectId", "tbl_project_component",
                    "WHERE pgId='${pref.project_id}'")
                setSpinnerSress(applicationContext, sp_sub_project, subProjects, "--Select--")
                setSpinnerContain(sp_sub_project, pref.sub_project_id)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        sp_sub_project.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val item = getSpinnerValue(sp_sub_project).split("--", limit = 2)
                // As with projects, position 0 stores an empty sub project id.
                val subProjectId = if (position == 0) "" else item[0]
                // the fetched question set belongs to the sub project it was fetched for
                if (subProjectId != pref.sub_project_id) pref.sync_flag = 0
                pref.sub_project_id = subProjectId
                pref.sub_project = if (position == 0) "" else item[1]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // user_flag is set to 1 only after a successful login, so a returning user goes straight
        // to the home panel.
        if (pref.user_flag == 1) {
            showHome()
        }
    }

    private fun login() {
        val userValid = Validation.hasText(et_username)
        val passwordValid = Validation.hasText(et_password)
        // Both fields are validated before this check, so neither call is skipped when the other
        // fails.
        if (!userValid || !passwordValid) {
            return
        }
        val username = getEditTextValue(et_username)
        val password = getEditTextValue(et_password)

        // The request runs on the io scheduler and its result is handled on the main thread,
        // because the handlers touch views and dialogs.
        api(this).getLoginAndProjects(username, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An empty response array is treated as rejected credentials.
                if (it.size() == 0) {
                    alertMessage(this, "Invalid username or password")
                } else {
                    val rows = Gson().fromJson(it, Array<ProjectComponentModel>::class.java)
                    // The cached component table is replaced as a whole, so the spinners only list
                    // groups from this login.
                    sqltIn.emptyTable(InternalDatabase.TABLE_PROJECT_COMPONENT)
                    sqltIn.insertData(rows.map { row -> row.toContentValues(row) }.toTypedArray(),
                        InternalDatabase.TABLE_PROJECT_COMPONENT,
                        arrayOf("pgId", "projectGroup", "projectId", "project", "componentId", "component"))
                    // Credentials and user_flag are saved only after the rows are cached, so a
                    // later start with user_flag 1 finds data for showHome.
                    pref.username = username
                    pref.password = password
                    pref.user_flag = 1
                    showHome()
                }
            }, { alertMessage(this, "Could not connect to the server") })
    }

    private fun showHome() {
        ll_login.visibility = View.GONE
        ll_home.visibility = View.VISIBLE
        // Project groups come from the whole cached table, each entry pairing projectGroup with
        // pgId.
        val projects = sqltIn.getIdAndData("projectGroup", "pgId", InternalDatabase.TABLE_PROJECT_COMPONENT, "")
        setSpinnerSress(applicationContext, sp_project, projects, "--Select--")
        // Restoring the saved project lets sp_project's listener rebuild the sub project spinner
        // for it.
        setSpinnerContain(sp_project, pref.project_id)
        loadReports()
    }

    private fun showFetchDialog() {
        // An empty sub_project_id is what the spinner stores for no selection.
        if (pref.sub_project_id == "") {
            alertMessage(this, "Please select the sub project")
            return
        }
        // The positive button gets a null listener here and is replaced after show(), because
        // getButton works only once the dialog is shown; the replacement stops a tap from closing
        // the dialog by itself.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Fetch Questions")
            .setMessage("Fetch the question set of ${pref.sub_project}?")
            .setPositiveButton("Fetch", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ActionClickListener(this, dialog))
    }

    private fun startReport(activityClass: Class<*>) {
        // sync_flag goes back to 0 whenever the sub project changes, so a report can't start with
        // questions fetched for another one.
        if (pref.sync_flag == 0) {
            alertMessage(this, "Please fetch the questions of the sub project first")
            return
        }
        // Every working table of the external database is emptied so the new report starts with no
        // rows.
        arrayOf(ExternalDatabase.TABLE_INITIAL_DETAILS, ExternalDatabase.TABLE_OBSERVATIONS,
            ExternalDatabase.TABLE_QUESTION_ANSWER, ExternalDatabase.TABLE_FILE, ExternalDatabase.TABLE_EVENT
        ).forEach { sqlt.emptyTable(it) }
        pref.uploaded = 0
        pref.edited = 0
        val intent = Intent(this, activityClass)
        // edit = 0 marks a new report; openReport passes 1 for an existing one.
        intent.putExtra("edit", 0)
        // Finishing first takes this screen off the back stack, so Back from the report leaves the
        // app instead of returning here.
        finish()
        startActivity(intent)
    }

    private fun loadReports() {
        reportList.clear()
        for (name in listOfFolders()) {
            val model = ReportListviewModel()
            model.report_name = name
            // A leading underscore on a folder name marks an uploaded report; uploadReport adds it
            // after a successful upload.
            model.update_status = if (name.startsWith("_")) "Uploaded" else "Not uploaded"
            reportList.add(model)
        }
        // Each row shows the report name above its status.
        lv_reports.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            reportList.map { "${it.report_name}\n${it.update_status}" })
    }

    private fun showReportOptions(report: ReportListviewModel) {
        val builder = AlertDialog.Builder(this)
            .setTitle(report.report_name)
            .setMessage(report.update_status)
            .setPositiveButton("Open") { _, _ -> openReport(report.report_name) }
            .setNeutralButton("Cancel", null)
        // Only reports not yet uploaded are offered the Upload button.
        if (report.update_status != "Uploaded") {
            builder.setNegativeButton("Upload") { _, _ -> uploadReport(report.report_name) }
        }
        builder.show()
    }

    private fun openReport(name: String) {
        // If importDBFromSdCard reports failure, nothing is changed and the screen stays open.
        if (!importDBFromSdCard(name)) {
            alertMessage(this, "Could not open the report")
            return
        }
        // For "_site1", dbName and substringed_db_name become "site1" and uploaded becomes 1; for
        // "site1" the names are the same and uploaded is 0.
        pref.dbName = name.removePrefix("_")
        pref.substringed_db_name = name.removePrefix("_")
        pref.uploaded = if (name.startsWith("_")) 1 else 0
        val intent = Intent(this, InitialDetailsActivity::class.java)
        intent.putExtra("edit", 1)
        intent.putExtra("substringed_db_name", pref.substringed_db_name)
        finish()
        startActivity(intent)
    }

    private fun uploadReport(name: String) {
        // For report site1 this asks getFile for "site1/" and "site1.db".
        val file = getFile("$name/", "$name.db")
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)

        api(this).postFile(MultipartBody.Part.createFormData("file", file.name, body))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val result = Gson().fromJson(it, ResultModel::class.java)
                if (result.result) {
                    // On success folder site1 becomes _site1 in the same parent, and reloading
                    // shows it as Uploaded.
                    getFileFolder(name).renameTo(File(getFileFolder(""), "_$name"))
                    loadReports()
                }
                // The server's message is shown whether or not it accepted the file.
                alertMessage(this, result.message)
            }, { alertMessage(this, "Could not connect to the server") })
    }

    companion object {
        /**
         * One client is cached in the companion, so every HomeActivity instance reuses it for all
         * requests.
         */
        private var api: KotlinApiService? = null

        /** The server's client, built once; its address is the base_url setting. */
        fun api(context: Context): KotlinApiService {
            return api ?: Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(KotlinApiService::class.java)
                .also { api = it }
        }

        /**
         * Downloads the question set for the stored sub project, replaces the cached question
         * table with it and sets sync_flag to 1 so startReport will allow new reports. On success
         * it closes the fetch dialog and shows the count. On failure it only shows a toast, and
         * the dialog stays open for another try.
         */
        fun onFetchEmpClick(activity: HomeActivity, dialog: AlertDialog, view: View) {
            api(activity).getEmp(PreferenceDelegate.sub_project_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val rows = Gson().fromJson(it, Array<EmpModel>::class.java)
                    activity.sqltIn.emptyTable(InternalDatabase.TABLE_EMP)
                    activity.sqltIn.insertData(rows.map { row -> row.toContentValues(row) }.toTypedArray(),
                        InternalDatabase.TABLE_EMP,
                        arrayOf("projectId", "category", "componentId", "component", "subcategoryId", "subCategory",
                            "qId", "question", "target", "unit", "maxPoint", "inputType", "marking", "remaining"))
                    PreferenceDelegate.sync_flag = 1
                    dialog.dismiss()
                    Toast.makeText(activity, "${rows.size} questions fetched", Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(activity, "Could not connect to the server", Toast.LENGTH_SHORT).show()
                })
        }
    }
}
