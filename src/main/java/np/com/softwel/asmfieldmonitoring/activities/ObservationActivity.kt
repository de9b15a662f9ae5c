/*
 * Records one field observation: cascading spinners pick a category, component and subcategory
 * from the internal database, and that choice loads a question list; GPS or manual mode fills
 * location and date; up to four photos and one video are attached; saving writes answers and the
 * observation row into the external database. Observation rows, answer rows and attached files are
 * all keyed by subUuid. onCreate either builds subUuid from uuid plus the next number or takes it
 * from the intent when editing. Photos pass through a location dialog, the camera app and
 * onActivityResult, which stamps them and stores them as blobs. locationFlag sends each GPS fix
 * either to the main location fields or to the photo dialog, and the companion helpers reach into
 * the activity's private state through an explicit activity parameter.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.ceil

import np.com.softwel.asmfieldmonitoring.GPS
import np.com.softwel.asmfieldmonitoring.IGPSActivity
import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.Validation
import np.com.softwel.asmfieldmonitoring.adapter.QuestionAdapter
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase
import np.com.softwel.asmfieldmonitoring.models.FileModel
import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel

/**
 * locationChanged is the IGPSActivity callback that receives Location updates; what each update
 * does depends on locationFlag.
 */
class ObservationActivity : CommonActivity(), IGPSActivity {
    /**
     * Rebuilt each time a location is requested. onResume resumes it when it is not running and
     * onStop stops it.
     */
    private var gps: GPS? = null
    /**
     * 0 ignores fixes, 1 sends the next fix to the main latitude, longitude, elevation, accuracy
     * and date fields, and 2 sends it to the photo dialog. locationChanged resets it to 0, so each
     * request consumes only one fix.
     */
    private var locationFlag: Int = 0
    lateinit var gpsTime: Date
    var gps_time: Date? = null
    private lateinit var et_latitude: EditText
    private lateinit var et_longitude: EditText
    private lateinit var et_accuracy: EditText
    private lateinit var et_elevation: EditText
    private lateinit var imagesFolder: File
    /**
     * Set to 1 once a photo has been stored and to 0 when the camera returns without RESULT_OK.
     */
    var cameraDone = 0
    /**
     * Alternates between 0 and 1 so that only every second back press leaves the screen.
     */
    private var back_flag = 0
    /**
     * Questions shown in rv_questions; loadQuestions and setItemValues replace the whole list, not
     * its contents.
     */
    var report_model = java.util.ArrayList<QuestionAnswerModel>()
    /**
     * Image rows for this subUuid, which back ImageAdapter.getCount; getImageData appends, so
     * refreshImageGrid clears the list first.
     */
    var list_model = java.util.ArrayList<FileModel>()
    /**
     * Video rows for this subUuid, which back VideoAdapter.getCount; they are cleared and reloaded
     * by refreshVideoGrid.
     */
    var list_model2 = java.util.ArrayList<FileModel>()
    private lateinit var reportAdapter: QuestionAdapter
    var imageAdapter: ImageAdapter? = null
    var videoAdapter: VideoAdapter? = null
    var fm: FileModel? = null
    /**
     * Name of the JPEG the camera writes to. open() sets it to a timestamp name and
     * onActivityResult reads it back; ImageAdapter does not decode rows whose name is this
     * placeholder.
     */
    private var fileName = "no_image.jpg"
    private var projectId = ""
    private var subProjectId = ""

    private var uuid = ""
    private var dbName = ""

    /**
     * tbl_file row id whose media is replaced when img_edit is 1, set by the Edit choice in the
     * image dialog.
     */
    private var img_file_id = ""
    private var vid_file_id = ""
    var _location_type: String? = null

    /**
     * Request code that onActivityResult matches to recognise a camera result.
     */
    var CAMERA_RESULT = 1
    private lateinit var lat:String
    private lateinit var lon:String
    private lateinit var ele:String

    /**
     * Output location handed to the camera. onActivityResult decodes the photo from this same Uri,
     * so open() must run before the result arrives.
     */
    var uriSavedImage: Uri? = null
    /**
     * Key of the observation being edited or created; every tbl_question_answer, tbl_observations
     * and tbl_file query here filters on it.
     */
    private var subUuid = ""
    var status = ""
    var compId = ""
    var catg = ""
    /**
     * _catg, compnt and _subcat hold the values restored by setItemValues. The spinner listeners
     * compare the user's new selection against them to decide whether to clear the matching flag.
     */
    var _catg = ""
    var compnt = ""
    var _subcat = ""
    private var catId = ""
    private var subCatId = ""
    /**
     * Rows in the image grid, equal to ceil(count / numColumns); for example, 3 images in 2
     * columns gives ceil(1.5) = 2. The grid's touch listener reads it.
     */
    var num_of_rows: Double = 0.0

    /**
     * 1 means the spinner was filled from a saved record, so its listener does not reload the
     * dependent spinner. The listener sets it back to 0 once the selection differs from the
     * restored value.
     */
    var cat_flag = 0
    var comp_flag = 0
    var subcat_flag = 0
    var img_run: Runnable? = null
    var vid_run: Runnable? = null
    /**
     * 1 means the next camera or video result replaces an existing tbl_file row instead of adding
     * one.
     */
    private var img_edit = 0
    private var vid_edit = 0
    /**
     * Intent extra "edit". At 1, the saved record is restored, location changes are refused and
     * saveDetails keeps the stored location and date.
     */
    private var edit = 0
    private var edited = 0
    /**
     * Read from preferences. At 0 the grids offer Delete; otherwise they offer Edit, which
     * replaces the media in place.
     */
    private var uploaded = 0
    var dateTime = ""
    var dateTime2 = ""

    private var videoName = ""
    private var v_name = ""

    /**
     * Fields of the photo location dialog, bound again each time forPhoto inflates it. Mode 2 of
     * locationChanged writes latitude, longitude, elevation and accuracy into them, and
     * onActivityResult reads them to stamp the photo.
     */
    private lateinit var editText : TextView
    private lateinit var editText1 : TextView
    private lateinit var editText2 : TextView
    private lateinit var editText3 : TextView

    /**
     * Both databases open lazily on first use. sqlt_in supplies lookup data (spinners, questions)
     * and sqlt holds the observation, answer and file records.
     */
    private val sqlt_in : InternalDatabase by lazy { InternalDatabase(applicationContext) }
    private val sqlt : ExternalDatabase by lazy { ExternalDatabase(applicationContext) }
    private val pref = PreferenceDelegate

    /**
     * Starts a fresh GPS and shows a non-cancelable dialog that waits for a fix. The "Take Photo"
     * button checks that coordinates have arrived before it opens the camera.
     */
    @SuppressLint("InflateParams")
    private fun forPhoto(){
        gps = GPS(this, this)
        val getData = LayoutInflater.from(this).inflate(R.layout.activity_location_service, null)
        val alertDialog: android.app.AlertDialog.Builder =
            android.app.AlertDialog.Builder(this)
        alertDialog.setView(getData)

        val tv_warning: TextView = getData.findViewById(R.id.tv_warning)

        editText = getData.findViewById(R.id.editText)
        editText1 = getData.findViewById(R.id.editText1)
        editText2 = getData.findViewById(R.id.editText2)
        editText3 = getData.findViewById(R.id.editText3)

        // The builder's listener does nothing, because a builder button always dismisses the
        // dialog; the real handler is attached after show() so a failed check can keep the dialog
        // open.
        alertDialog.setCancelable(false)
            .setPositiveButton("Take Photo") { dialogInterface, i -> noOpDialogClick(dialogInterface, i) }
            .setNegativeButton("Cancel") { dialogInterface, i -> cancelDialog(dialogInterface, i) }

        val alert: android.app.AlertDialog = alertDialog.create()
        alert.show()

        // getButton returns the button only after show(). Replacing its click listener stops the
        // automatic dismiss, so only validateLocationForPhoto closes the dialog.
        val b: Button = alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        b.setOnClickListener { validateLocationForPhoto(this, alert, tv_warning, it) }
    }

    /**
     * Loads the Image rows of tbl_file for subUuid and appends them to list_model. The grid is
     * made visible, given a new ImageAdapter and its row count recomputed on each pass of the
     * loop, so with no rows the grid keeps its earlier adapter.
     */
    private fun getImageData(){
        val data = sqlt.getFile(subUuid, "Image")

        val count = data.size
        for (i in 0 until count) {
            val fileId = data[i].fileId
            val subUuid = data[i].subUuid.toString()
            val file = data[i].fileName.toString()
            val fileNote = data[i].fileNote.toString()
            val fileType = data[i].fileType.toString()
            val uuid = data[i].uuid.toString()
            val media = data[i].media

            // Only rows whose subUuid equals this observation's key are kept, in addition to the
            // query filter.
            if(subUuid == this@ObservationActivity.subUuid) {
                val model = FileModel().apply {
                    this.fileId = fileId
                    this.subUuid = subUuid
                    this.fileName = file
                    this.fileNote = fileNote
                    this.fileType = fileType
                    this.uuid = uuid
                    this.media = media
                }
                list_model.add(model)
            }

            // This only shows the grid and sets the down-arrow icon; nothing here hides it again.
            if(list_model.size > 0){
                findViewById<GridView>(R.id.gv_image).visibility = View.VISIBLE

                val tv_image = findViewById<TextView>(R.id.tv_image)
                tv_image.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    android.R.drawable.arrow_down_float,
                    0
                )
            }

            imageAdapter = ImageAdapter(this)

            findViewById<GridView>(R.id.gv_image).adapter = imageAdapter

            // For example, 5 images in a 2-column grid give ceil(2.5) = 3 rows.
            num_of_rows = ceil((findViewById<GridView>(R.id.gv_image).count.toDouble() / findViewById<GridView>(R.id.gv_image).numColumns))
        }
    }

    /**
     * Loads the Video rows of tbl_file for subUuid into list_model2 and attaches the adapter
     * created in onCreate. The grid becomes visible only when at least one video exists.
     */
    private fun getVideoData(){
        val data = sqlt.getFile(subUuid, "Video")

        val count = data.size
        for (i in 0 until count) {
            val fileId = data[i].fileId
            val subUuid = data[i].subUuid.toString()
            val file = data[i].fileName.toString()
            val fileNote = data[i].fileNote.toString()
            val fileType = data[i].fileType.toString()
            val uuid = data[i].uuid.toString()
            val media = data[i].media

            if(subUuid == this@ObservationActivity.subUuid) {
                val model = FileModel().apply {
                    this.fileId = fileId
                    this.subUuid = subUuid
                    this.fileName = file
                    this.fileNote = fileNote
                    this.fileType = fileType
                    this.uuid = uuid
                    this.media = media
                }
                list_model2.add(model)
            }
        }

        if(list_model2.size > 0){
            findViewById<GridView>(R.id.gv_video).visibility = View.VISIBLE
        }

        findViewById<GridView>(R.id.gv_video).adapter = videoAdapter
    }

    /**
     * Merges the full question list with saved answers. A main question without a saved answer is
     * kept as it is; one with a saved answer is replaced by the saved model, which takes over the
     * main model's remaining value. For example, main ids 1,2,3 and saved id 2 give 1 and 3 from
     * main, then saved 2, sorted by QuestionIdComparator.
     */
    private fun getQuestionAnswerForEdit(
        mainQuestion: ArrayList<QuestionAnswerModel>,
        subQuestion: ArrayList<QuestionAnswerModel>
    ): ArrayList<QuestionAnswerModel>{
        val finalList = ArrayList<QuestionAnswerModel>()
        val subQuestionIds = ArrayList<String>()

        subQuestion.forEach{
            // Ids are compared as text through the template, so a null id becomes "null".
            subQuestionIds.add("${it.questionId}")
        }

        mainQuestion.forEach{
            if(!subQuestionIds.contains("${it.questionId}"))
                finalList.add(it)
            else if(subQuestionIds.contains("${it.questionId}")){
                // Finds the saved model whose questionId equals the main one, falling back to the
                // model's own index when the main id is null, and copies remaining onto it.
                subQuestion[subQuestion.indexOf(subQuestion.find {model ->
                    model.questionId == (it.questionId ?: subQuestion.indexOf(model))
                })].remaining = it.remaining
            }
        }

        // All saved answers are appended, including any whose id does not appear in the main list.
        finalList.addAll(subQuestion)

        /*Sort the merged list before returning it*/
        if(finalList.size > 1){
            finalList.sortWith(QuestionIdComparator())
        }


        return finalList
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false. All
     * three spinners must be off the "--Select--" placeholder and the date must be filled.
     */
    private fun checkValidation(): Boolean{
        val category_valid = Validation.checkValidSelectedItem(findViewById<Spinner>(R.id.sp_category), "--Select--")
        val component_valid = Validation.checkValidSelectedItem(findViewById<Spinner>(R.id.sp_component), "--Select--")
        val subcategory_valid = Validation.checkValidSelectedItem(findViewById<Spinner>(R.id.sp_subCategory), "--Select--")

        Log.d("Validation", "Category valid: $category_valid, Component valid: $component_valid, SubCategory valid: $subcategory_valid" )

        if(!category_valid){
            Snackbar.make(findViewById<Spinner>(R.id.sp_category),"Please select Category", Snackbar.LENGTH_SHORT).show()
            return false
        }

        if(!component_valid){
            Snackbar.make(findViewById<Spinner>(R.id.sp_component),"Please select Component", Snackbar.LENGTH_SHORT).show()
            return false
        }

        if(!subcategory_valid){
            Snackbar.make(findViewById<Spinner>(R.id.sp_subCategory),"Please select Sub Category", Snackbar.LENGTH_SHORT).show()
            return false
        }

        if(findViewById<EditText>(R.id.et_obsDate).text.toString().isEmpty()){
            alertMessage(this, "Observation date and time cannot be empty. Please set the date and time.")
            return false
        }

        // With GPS, latitude must be present and non-zero. If neither radio button is checked, no
        // location check runs and validation passes.
        val radioId = findViewById<RadioGroup>(R.id.radio_group_gps).checkedRadioButtonId

        when(radioId){
            R.id.radio_with_gps -> {
                val lat_valid = Validation.hasTextAndNonZero(et_latitude)
                if(!lat_valid){
                    alertMessage(this, "Location cannot be empty or zero (0)")
                    return false
                }
            }

            R.id.radio_without_gps -> {
                val date_valid = !findViewById<EditText>(R.id.et_obsDate).text.toString().isEmpty()
                if(!date_valid){
                    alertMessage(this, "Observation date and time cannot be empty. Please set the date and time.")
                    return false
                }
            }
        }

        return true
    }

    /**
     * Fills component_field with the components for category. post defers setSpinnerValue until
     * the queued message runs, after the new adapter has been set.
     */
    private fun loadComponent(category: String, component_field: Spinner){
        val compArray = sqlt_in.getComponentFromCategory(category)
        setSpinner(applicationContext, component_field, compArray)
        component_field.post { setSpinnerValue(component_field, category)}
    }

    /**
     * where_condn is passed straight to getDataWhere as a query fragment; callers give either an
     * ORDER BY clause or a WHERE clause with an ORDER BY.
     */
    private fun loadData(table_name: String, return_column: String, where_condn: String, subcat_field: Spinner){
        val dataArray = sqlt_in.getDataWhere(return_column, table_name, where_condn)
        setSpinner(applicationContext, subcat_field, dataArray)
    }

    /**
     * Fetches id and data pairs and fills the spinner with "--Select--" as its placeholder entry.
     */
    private fun loadDataSress(
        table_name: String,
        return_column: String,
        return_column_id: String,
        where_condn: String,
        spinner: Spinner
    ) {
        val spinnerData = sqlt_in.getIdAndData(return_column, return_column_id, table_name, where_condn)
        Log.d("LoadDataSress", "Data Loaded: $spinnerData")
        setSpinnerSress(applicationContext, spinner, spinnerData, "--Select--")
    }

    /**
     * getQuestions receives the arguments as category, subcategory_name, component_name. Callers
     * pass compId, the category text and subCatId. A new adapter replaces the old one, so answers
     * typed into the previous list are not kept.
     */
    private fun loadQuestions(component_name: String, category: String, subcategory_name: String){
        report_model = sqlt_in.getQuestions(category, subcategory_name, component_name)

        if(report_model.isEmpty()){
            findViewById<TextView>(R.id.tv_no_quest_hint).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tv_no_quest_hint).visibility = View.GONE
        }

        reportAdapter = QuestionAdapter(
            this, report_model, subUuid, component_name
        )

        findViewById<RecyclerView>(R.id.rv_questions).adapter = reportAdapter
        findViewById<RecyclerView>(R.id.rv_questions).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.rv_questions).setHasFixedSize(true)
    }

    /**
     * Returns true only if the answer rows and then the observation row are both written. Answers
     * go first; if they fail, tbl_observations is not touched.
     */
    private fun saveDetails(): Boolean{
        var result: Boolean

        /*Observation question record save*/
        val data =  reportAdapter.model
        // One ContentValues per adapter model, placed at that model's index in the list, with
        // remarks set to "None".
        val bulkData = arrayOfNulls<ContentValues>(data.size)
        data.forEach{

            val returnValues = QuestionAnswerModel().toContentValues(it)!!

            returnValues.put("remarks", "None")
            bulkData[data.indexOf(it)] = returnValues
        }

        /*Observation details save*/
        val obsValues = ContentValues()

        // Identity, location and date are written only for a new observation. In edit mode the
        // stored values stay, matching onLocationModeClick refusing changes.
        if(edit == 0) {
            obsValues.apply {
                put("dbName", dbName)
                put("uuid", uuid)
                put("subUuid", subUuid)
                put("projectId", projectId)
                put("subProjectId", subProjectId)
                put("latitude", getEditTextValue(et_latitude))
                put("longitude", getEditTextValue(et_longitude))
                put("elevation", getEditTextValue(et_elevation))
                put("obsDate", getEditTextValue(findViewById(R.id.et_obsDate)))
            }
        }

        // Category, component, subcategory and location text are written in both modes;
        // observationNote and observationRating are always written as empty strings.
        obsValues.apply{
            put("category", getSpinnerValue(findViewById<Spinner>(R.id.sp_category)))
            put("componentId", compId)
            put("component", getSpinnerValue(findViewById<Spinner>(R.id.sp_component)))
            put("subcategoryId",subCatId)
            put("subCategory", getSpinnerValue(findViewById<Spinner>(R.id.sp_subCategory)))
            put("observationNote", "")
            put("observationRating", "")
            put("location", getEditTextValue(findViewById(R.id.et_location)))
        }

        /*Save the questions*/
        result = if(sqlt.getRowCountWhere("tbl_question_answer", " WHERE subUuid='$subUuid'")){
            sqlt.deleteData("subUuid", subUuid, "tbl_question_answer") &&
            sqlt.insertBulkData(bulkData, "tbl_question_answer", arrayOf("dbName","uuid","subUuid",
                "subcategoryId","questionId","question","answer","target","achieved","unit","maxPoint",
                "pointScored","remarks","inputType","marking","rating"))
        }else{
            sqlt.insertBulkData(bulkData, "tbl_question_answer", arrayOf("dbName","uuid", "subUuid", "subcategoryId","questionId",
                "question","answer", "target", "achieved", "unit", "maxPoint", "pointScored",
                "remarks", "inputType", "marking", "rating"))
        }

        /*Save observation record*/
        if(result && sqlt.getRowCountWhere("tbl_observations", " WHERE subUuid='$subUuid'")){
            result = sqlt.updateDataTableWhere(obsValues, "subUuid='$subUuid'", "tbl_observations")
        }else if(result){
            result = sqlt.insertDataInTable(obsValues, "tbl_observations")
        }

        return result
    }

    /**
     * Restores a saved observation into the form in edit mode. Each spinner is set from the record
     * and its flag is set to 1, so the listeners that fire for these selections do not reload the
     * dependent spinners over the restored values.
     */
    private fun setItemValues(){
        val data = sqlt.getObservationDetails(subUuid)

        if (data.size > 0) {

            setSpinnerValue(findViewById<Spinner>(R.id.sp_component), data[0].component.toString())
            catId = data[0].categoryId.toString()
            _catg = data[0].component.toString()
            setSpinnerContain(findViewById<Spinner>(R.id.sp_component), _catg)
            cat_flag = 1

            // sp_component holds the stored component value, and loadComponent fills sp_category
            // from it before the stored category is selected.
            loadComponent(_catg, findViewById(R.id.sp_category))
            setSpinnerValue(findViewById<Spinner>(R.id.sp_category), data[0].category.toString())
            compnt = data[0].category.toString()
            compId = data[0].componentId.toString()
            setSpinnerContain(findViewById<Spinner>(R.id.sp_category), compId)
            comp_flag = 1

            // Subcategories are loaded for the restored compId before the saved subcategory is
            // selected.
            val where = "WHERE componentId='$compId' ORDER BY subcategoryId ASC"
            loadData("tbl_emp", "subCategory", where, findViewById(R.id.sp_subCategory))
            comp_flag = 1
            setSpinnerValue(findViewById<Spinner>(R.id.sp_subCategory), data[0].subCategory.toString())
            _subcat = data[0].subCategory.toString()
            subCatId = data[0].subcategoryId.toString()
            Log.d("Edit", "SubCategory ID: $subCatId")
            setSpinnerContain(findViewById<Spinner>(R.id.sp_subCategory), subCatId)
            subcat_flag = 1

            // Loads the question list first; it is replaced below if saved answers exist.
            loadQuestions(compId, _catg, subCatId)

            setEditTextValue(findViewById(R.id.et_observationNotes), data[0].observationNote.toString())
            setEditTextValue(et_latitude, data[0].latitude.toString())
            setEditTextValue(et_longitude, data[0].longitude.toString())
            setEditTextValue(et_elevation, data[0].elevation.toString())
            setEditTextValue(findViewById(R.id.et_obsDate),data[0].obsDate.toString())
            setEditTextValue(findViewById(R.id.et_location),data[0].location.toString())

            /*ReLoad the Answers of Questions*/
            val answers = sqlt.getQuestionAnswers(subUuid)

            // When answers exist, questions are fetched again with the stored component,
            // subcategoryId and componentId, then merged with the answers through
            // getQuestionAnswerForEdit.
            if(answers.size > 0) {
                report_model = sqlt_in.getQuestions(
                    data[0].component.toString(),
                    data[0].subcategoryId.toString(),
                    data[0].componentId.toString()
                )

                if(report_model.size == 0){
                    findViewById<TextView>(R.id.tv_no_quest_hint).visibility = View.VISIBLE
                }else {
                    report_model = getQuestionAnswerForEdit(report_model, answers)
                    findViewById<TextView>(R.id.tv_no_quest_hint).visibility = View.GONE
                }

                subcat_flag = 1
                reportAdapter = QuestionAdapter(this,
                    report_model,
                    subUuid,
                    data[0].componentId.toString())

                findViewById<RecyclerView>(R.id.rv_questions).adapter = reportAdapter
                findViewById<RecyclerView>(R.id.rv_questions).layoutManager = LinearLayoutManager(applicationContext)
                findViewById<RecyclerView>(R.id.rv_questions).setHasFixedSize(true)
            }
        }
    }

    /**
     * Order matters here: preferences and subUuid are read first, the edit fields are bound before
     * setItemValues writes to them, and the listeners exist before setItemValues makes its
     * selections.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_observation)

        pref.init(applicationContext)
        projectId = pref.project_id
        subProjectId = pref.sub_project_id
        uuid = pref.uuid
        dbName = pref.dbName
        edited = pref.edited
        uploaded = pref.uploaded

        gps = GPS(this, this)

        // Missing extra defaults to 0, which means a new observation.
        edit = intent.getIntExtra("edit", 0)

        when (edit) {
            0 -> {
                // A new key is uuid plus one more than the last id for uuid in tbl_observations;
                // with uuid "abc" and a last id of 3 this gives "abc_4".
                val subUuidOrder = sqlt.fetchLastId("tbl_observations", uuid)
                subUuid = "${uuid}_${subUuidOrder + 1}"

            }
            else -> {
                // If the extra is missing, toString on null gives the text "null" as the key.
                subUuid = intent?.getStringExtra("subUuid").toString()
            }
        }

        et_latitude = findViewById(R.id.et_latitude)
        et_longitude = findViewById(R.id.et_longitude)
        et_elevation = findViewById(R.id.et_elevation)
        et_accuracy = findViewById(R.id.et_accuracy)

        imageAdapter = ImageAdapter(this)
        videoAdapter = VideoAdapter(this)

        /*Load items in the spinners*/
        loadData("tbl_emp", "category", "ORDER BY category ASC", findViewById(R.id.sp_component))

        // Picking a value here reloads sp_category, unless it still equals the value restored for
        // editing.
        findViewById<Spinner>(R.id.sp_component).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    catg = getSpinnerValue(findViewById<Spinner>(R.id.sp_component))
                    if (catg != _catg)
                        cat_flag = 0

                    if (cat_flag == 0) {
                        loadComponent(catg, findViewById<Spinner>(R.id.sp_category))
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // compId is looked up on every selection so it is current for saving; subcategories reload
        // only while comp_flag is 0.
        findViewById<Spinner>(R.id.sp_category).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    val selectedComponent = getSpinnerValue(findViewById(R.id.sp_category))
                    if (selectedComponent != compnt)
                        comp_flag = 0

                    compId = sqlt_in.getIdWhere("tbl_emp", "component", selectedComponent, "componentId")
                    if (comp_flag == 0) {
                        val where = "WHERE componentId='$compId' ORDER BY subCategory ASC"
                        loadData("tbl_emp", "subCategory", where, findViewById(R.id.sp_subCategory));
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // subCatId is looked up on every selection; the questions reload only when the choice
        // differs from the restored one or the flag is already 0.
        findViewById<Spinner>(R.id.sp_subCategory).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    val selectedSubCategory = getSpinnerValue(findViewById(R.id.sp_subCategory))
                    if (selectedSubCategory != _subcat)
                        subcat_flag = 0

                    subCatId = sqlt_in.getIdWhere("tbl_emp", "subCategory", selectedSubCategory, "subcategoryId")
                    if (subcat_flag == 0){
                        loadQuestions(compId, catg, subCatId)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener {
                onLocationModeClick(this, it)
            }

        // If the layout starts with GPS selected, a GPS is created and the spinner shown.
        // locationFlag stays 0 here, so fixes are ignored until fab_location sets it to 1.
        if (findViewById<RadioButton>(R.id.radio_with_gps).isChecked) {
            gps = GPS(this, this)
            findViewById<ProgressBar>(R.id.gps_progress_bar).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.iv_image).setOnClickListener {
            startPhotoCapture(this, it)
        }

        findViewById<ImageView>(R.id.iv_video).setOnClickListener {
            launchVideoRecorder(this, it)
        }

        // With more than one row, the touch listener asks the parent not to intercept touches so
        // the grid itself scrolls. Returning false lets the grid still handle the event.
        findViewById<GridView>(R.id.gv_image).setOnTouchListener { v, _ ->
            if (num_of_rows > 1)
                v.parent.requestDisallowInterceptTouchEvent(true)
            else
                v.parent.requestDisallowInterceptTouchEvent(false)

            false
        }

        // Images load once here. Videos load in onResume through vid_run, which also runs after
        // returning from Video_Record.
        getImageData()

        // Runnables used by the camera result, the delete dialogs and onResume to clear and reload
        // a grid.
        img_run = Runnable { refreshImageGrid(this) }
        vid_run = Runnable { refreshVideoGrid(this) }

        findViewById<Button>(R.id.btn_obs_save).setOnClickListener { saveObservation(this, it) }

        findViewById<Button>(R.id.btn_obs_cancel).setOnClickListener { confirmLeavePage(this, it) }

        // Once uploaded, the Save button is hidden, so the record can only be left or have its
        // media replaced.
        if (pref.uploaded == 1) {
            findViewById<Button>(R.id.btn_obs_save).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btn_obs_save).visibility = View.VISIBLE
        }

        if (edit == 1) {
            setItemValues()
        }
    }

    /**
     * Processing order for a camera result: decode the file at uriSavedImage, scale it, fix its
     * orientation, stamp the date and dialog coordinates on it, compress it to JPEG at quality 78,
     * store the bytes in tbl_file, then delete the file. Only the two I/O exceptions are caught;
     * the caption is cleared in every branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == CAMERA_RESULT) {
            try {
                var bitmap = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, uriSavedImage)
                bitmap = scalePhoto(bitmap)

                val baos = ByteArrayOutputStream()

                // This is the same path that open() gave the camera, built from dbName and
                // fileName.
                val file = getFile(dbName, fileName)
                bitmap = setImageOrientation(file, bitmap)
                val dateText = " Date:$dateTime2"
                val FONT_SIZE=0
                // The coordinates come from the photo dialog fields that locationChanged filled in
                // mode 2, and the date comes from dateTime2.
                val locationText = " Lat:${editText.text}  Lon:${editText1.text}  Ele:${editText2.text}"
                bitmap = writeTextOnDrawable(bitmap, FONT_SIZE, dateText, locationText, applicationContext)!!

                bitmap.compress(Bitmap.CompressFormat.JPEG, 78, baos)
                cameraDone = 1
                val imgNote = findViewById<EditText>(R.id.et_img_caption).text.toString().trim { it <= ' ' }

                // A new capture inserts a row; an edit replaces only the media of the row
                // img_file_id names.
                if (img_edit == 0) {
                    val imgValues = ContentValues()
                    imgValues.apply {
                        put("dbName", dbName)
                        put("uuid", uuid)
                        put("subUuid", subUuid)
                        put("fileName", fileName)
                        put("fileNote", imgNote)
                        put("fileType", "Image")
                        put("media", baos.toByteArray())
                    }

                    sqlt.insertDataInTable(imgValues, "tbl_file")
                } else {
                    val updateValues = ContentValues()
                    updateValues.put("media", baos.toByteArray())
                    sqlt.updateDataTableWhere(updateValues, "fileId=$img_file_id", "tbl_file")
                }

                // The file on disk is only temporary, because the photo now lives as a blob in the
                // database.
                if (file.exists())
                    file.delete()

                runOnUiThread(img_run)

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            findViewById<EditText>(R.id.et_img_caption).setText("")
        } else
        {
            cameraDone = 0
            findViewById<EditText>(R.id.et_img_caption).setText("")
        }
    }

    /**
     * Grid adapter over list_model that decodes each stored image blob. getItem returns the
     * position itself rather than the model.
     */
    inner class ImageAdapter(context: Context?) : BaseAdapter() {
        var inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * A single holder field, reassigned on every getView from the recycled view's tag.
         */
        var viewHolder: ViewHolder? = null

        override fun getCount(): Int {
            return list_model.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView: View? = convertView

            // A fresh view gets a new holder stored in its tag; a recycled view reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null)

                viewHolder = ViewHolder()
                viewHolder!!.photo = convertView.findViewById(R.id.photo)
                viewHolder!!.tv_caption = convertView.findViewById(R.id.tv_caption)

                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            val caption = list_model[position].fileNote.toString().trim { it <= ' ' }
            val filename = list_model[position].fileName.toString().trim { it <= ' ' }
            val fileArray = list_model[position].media
            // Rows named with the placeholder are not decoded. A row with null media throws at the
            // !! on its size.
            if (filename != "no_image.jpg") {
                val file = getFile(dbName, filename).toString()

                val bitmap = BitmapFactory.decodeByteArray(fileArray, 0, fileArray?.size!!);
                if (bitmap != null) {

                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, baos)
                    val drawable = BitmapDrawable(resources, bitmap)
                    viewHolder!!.photo!!.setImageDrawable(drawable)
                }
            }

            if (caption != "") {
                viewHolder!!.tv_caption!!.text = caption
            } else {
                viewHolder!!.tv_caption!!.text = ""
            }
            // Tapping a thumbnail opens it full size. The dialog offers Delete when uploaded is 0
            // and Edit otherwise.
            viewHolder!!.photo!!.setOnClickListener {
                val inflater = LayoutInflater.from(applicationContext)
                val viewDialog = inflater.inflate(R.layout.view_full_image, null)
                val alertDialog = AlertDialog.Builder(this@ObservationActivity)

                alertDialog.setView(viewDialog)

                val imageView = viewDialog.findViewById<ImageView>(R.id.iv_view_image)
                val textView = viewDialog.findViewById<TextView>(R.id.tv_image_desc)

                val file = getFile(dbName + "/", filename).toString()

                val fileArray = list_model[position].media!!

                val bm = BitmapFactory.decodeByteArray(fileArray, 0 , fileArray.size)
                if (bm != null) {
                    val baos = ByteArrayOutputStream()
                    bm.compress(Bitmap.CompressFormat.JPEG, 40, baos)
                    val drawable = BitmapDrawable(resources, bm)
                    Log.i("TakeImage", "SizeInImageVideo: ${bm.byteCount}")

                    imageView.setImageDrawable(drawable)
                }

                textView.text = caption
                alertDialog.setCancelable(true)
                if (uploaded == 0) {
                    alertDialog.setTitle("Delete Record")
                    alertDialog.setMessage("Are you sure you want to Delete Record?")
                    // Deletes the tbl_file row and any file of that name on disk, then reloads the
                    // grid.
                    alertDialog.setNegativeButton("Delete",
                        DialogInterface.OnClickListener { dialog, which ->
                            val fileId = list_model[position].fileId.toString()
                            val fileName = list_model[position].fileName.toString()

                            sqlt.deleteData("fileId",fileId,"tbl_file")
                            val file: File = getFile(dbName, fileName)
                            if(file.exists()) {
                                file.delete()
                            }
                            runOnUiThread(img_run)
                            Toast.makeText(applicationContext, "Image Deleted", Toast.LENGTH_SHORT)
                                .show()
                        })
                } else {
                    alertDialog.setTitle("Edit Record")
                    alertDialog.setMessage("Are you sure you want to Edit Record?")
                    // Marks the next camera result as a replacement of this row and opens the
                    // camera directly, without going through the location dialog.
                    alertDialog.setNegativeButton("Edit",
                        DialogInterface.OnClickListener { dialog, which ->
                            img_edit = 1
                            img_file_id = list_model[position].fileId.toString()
                            open()
                        })
                }
                alertDialog.setPositiveButton("Cancel") { dialogInterface, i -> dismissDialog(dialogInterface, i) }
                alertDialog.show()
            }
            return convertView
        }

        inner class ViewHolder {
            var photo: ImageView? = null
            var tv_caption: TextView? = null
        }

    }

    /**
     * Grid adapter over list_model2. Each cell shows a fixed video icon and the caption, and a tap
     * opens showVideoOptions.
     */
    inner class VideoAdapter(context: Context?) : BaseAdapter() {
        private var inflater: LayoutInflater = LayoutInflater.from(context)
        private var viewHolder: ViewHolder? = null
        override fun getCount(): Int {
            return list_model2.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null)

                viewHolder = ViewHolder()
                viewHolder!!.photo = convertView.findViewById(R.id.photo)
                viewHolder!!.tv_caption = convertView.findViewById(R.id.tv_caption)

                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            val caption = list_model2[position].fileNote.toString().trim { it <= ' ' }
            val filename = list_model2[position].fileName.toString().trim { it <= ' ' }

            viewHolder!!.photo!!.setImageDrawable(resources.getDrawable(R.drawable.video2))
            viewHolder!!.photo!!.scaleType = ImageView.ScaleType.CENTER

            viewHolder!!.tv_caption!!.text = caption

            viewHolder!!.photo!!.setOnClickListener { showVideoOptions(this@ObservationActivity, position, it) }
            return convertView
        }



        inner class ViewHolder {
            var photo: ImageView? = null
            var tv_caption: TextView? = null
        }
    }

    companion object{
        /**
         * In edit mode location and date cannot change. With GPS it requests one fix into the main
         * fields by setting locationFlag to 1. Without GPS it writes zeros and the current time at
         * a fixed GMT+5:45 offset, so 06:15 UTC shows as 12:00.
         */
        private fun onLocationModeClick(activity: ObservationActivity, view: View) {
            if(activity.edit == 1){
                Toast.makeText(activity.applicationContext, "Cannot edit the location and date", Toast.LENGTH_SHORT).show()
                return
            }

            when (
                activity.findViewById<RadioGroup>(R.id.radio_group_gps).checkedRadioButtonId
            ) {
                R.id.radio_with_gps -> {
                    Toast.makeText(
                        activity.applicationContext,
                        "Continuing with GPS",
                        Toast.LENGTH_SHORT
                    ).show()

                    activity.gps = GPS(activity, activity)

                    activity.findViewById<ProgressBar>(R.id.gps_progress_bar).visibility =
                        View.VISIBLE

                    activity.locationFlag = 1
                }
                R.id.radio_without_gps -> {

                    Toast.makeText(
                        activity.applicationContext,
                        "Continuing without GPS",
                        Toast.LENGTH_SHORT
                    ).show()

                    activity.findViewById<ProgressBar>(R.id.gps_progress_bar).visibility =
                        View.GONE

                    activity.locationFlag = 0

                    // Zero coordinates pass validation only in without-GPS mode, because the
                    // with-GPS check rejects a zero latitude.
                    activity.et_latitude.setText("0.0")
                    activity.et_longitude.setText("0.0")

                    activity.et_elevation.setText("0.0")
                    activity.et_accuracy.setText("0.0 m")

                    val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    val timeZone: TimeZone = TimeZone.getTimeZone("GMT+5:45")
                    df.timeZone = timeZone
                    val gpsTime: Date = Date()
                    val etDate = df.format(gpsTime)
                    activity.findViewById<EditText>(R.id.et_obsDate).setText(etDate)
                }
                else -> {
                    Toast.makeText(
                        activity.applicationContext,
                        "Please select an option",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        private fun noOpDialogClick(dialogInterface: DialogInterface, i: Int) {

        }

        /**
         * Allows at most 4 images. It clears img_edit and sets locationFlag to 2 before forPhoto,
         * so the next fix fills the photo dialog.
         */
        private fun startPhotoCapture(activity: ObservationActivity, view: View) {
            if (activity.list_model.size == 4) {
                Toast.makeText(activity, "The maximum limit has reached.", Toast.LENGTH_SHORT)
                    .show()
            } else {
                activity.apply {
                    img_edit = 0
                    locationFlag = 2
                    forPhoto()
                }
            }
        }

        /**
         * Allows at most 1 video. It builds a timestamped .mp4 path under the dbName folder and
         * passes it, the keys and the current vid_edit and vid_file_id values to Video_Record.
         */
        private fun launchVideoRecorder(activity: ObservationActivity, view: View) {
            if (activity.list_model2.size == 1) {
                Toast.makeText(activity, "The maximum limit has reached.", Toast.LENGTH_SHORT)
                    .show()
            } else {
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val file = activity.getFileFolder(activity.dbName)

                if (!file.exists()) {
                    file.mkdirs()
                }

                activity.videoName = activity.getFile(activity.dbName, "$timeStamp.mp4").toString()
                activity.v_name = timeStamp + ".mp4"

                val i = Intent(activity, Video_Record::class.java)
                i.apply {
                    putExtra("videoName", activity.videoName)
                    putExtra("v_name", activity.v_name)
                    putExtra("subUuid", activity.subUuid)
                    putExtra("uuid", activity.uuid)
                    putExtra("vid_edit", activity.vid_edit)
                    putExtra(
                        "vid_file_id",
                        activity.vid_file_id
                    )
                }
                activity.startActivity(i)
            }
        }

        private fun cancelDialog(dialogInterface: DialogInterface, i: Int){
            dialogInterface.cancel()
        }

        /**
         * Clearing first is needed because getImageData appends to list_model.
         */
        private fun refreshImageGrid(activity: ObservationActivity){
            activity.list_model.clear()

            activity.getImageData()

            activity.imageAdapter!!.notifyDataSetChanged()

            activity.findViewById<GridView>(R.id.gv_image).invalidateViews()
            activity.findViewById<GridView>(R.id.gv_image).refreshDrawableState()
        }

        /**
         * Accepts coordinates only when latitude and longitude are both non-empty and not "0". On
         * success it dismisses the dialog and opens the camera; otherwise it shows the warning and
         * keeps the dialog open.
         */
        private fun validateLocationForPhoto(activity: ObservationActivity,
            alert: android.app.AlertDialog,
            tv_warning: TextView,
            view: View
        ){
            activity.lat = activity.editText.text.toString()
            activity.lon = activity.editText1.text.toString()
            activity.ele = activity.editText3.text.toString()

            if (activity.lat != "0" && activity.lon != "0" && activity.lat != "" && activity.lon != "") {
                alert.dismiss()
                activity.open()
            } else {
                tv_warning.visibility = View.VISIBLE
            }
        }

        private fun dismissDialog(dialogInterface: DialogInterface, i: Int){
            dialogInterface.dismiss()
        }

        /**
         * Validation must pass before anything is written. After a successful save, the database
         * is exported and the screen is replaced by the observation list; a failed save stays on
         * the screen with a Snackbar.
         */
        private fun saveObservation(activity: ObservationActivity, view: View) {
            if(!activity.checkValidation()){
                return
            }

            val result = activity.saveDetails();

            if(result) {
                activity.exportDB(activity.dbName)

                Toast
                    .makeText(activity.applicationContext, "Saved Successfully", Toast.LENGTH_SHORT)
                    .show()

                val intent = Intent(activity, ObservationListActivity::class.java)
                activity.finish()
                activity.startActivity(intent)
            }else{
                Snackbar.make(
                    activity.findViewById<Button>(R.id.btn_obs_save),
                    "Not saved",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Clears list_model2, reloads it and notifies the adapter so the video grid matches
         * tbl_file.
         */
        private fun refreshVideoGrid(activity: ObservationActivity) {
            activity.list_model2.clear()

            activity.getVideoData()

            activity.videoAdapter!!.notifyDataSetChanged()

            activity.findViewById<GridView>(R.id.gv_video).invalidateViews()
            activity.findViewById<GridView>(R.id.gv_video).refreshDrawableState()

        }

        /**
         * Asks for confirmation before leaving, because unsaved spinner and answer changes are not
         * kept.
         */
        private fun confirmLeavePage(activity: ObservationActivity, view: View){
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Alert!!")
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setMessage("Are you sure you want to leave this page\nNote: Any changes done will be discarded. Press Cancel and Save to continue and save changes")

            builder.setPositiveButton("OK") { di, i -> finishToObservationList(activity, di, i) }

            builder.setNegativeButton("Cancel") { dialogInterface, i -> dismissDialog(dialogInterface, i) }


            builder.show()
        }

        /**
         * Starts the observation list and finishes this screen.
         */
        private fun finishToObservationList(activity: ObservationActivity, di: DialogInterface, i: Int) {
            val intent = Intent(activity, ObservationListActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Sends the camera app a file to write the photo into. On API levels up to LOLLIPOP a file Uri
     * is used. Newer levels need a FileProvider content Uri with authority packageName +
     * ".provider", and the read and write grants let the camera app write through it.
     */
    @SuppressLint("SimpleDateFormat")
    fun open() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Makes sure the base folder exists before a path under dbName is built.
        imagesFolder = getFileFolder("")

        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs()
        }

        fileName = "$timeStamp.jpg"
        val f = getFile(dbName, fileName)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            uriSavedImage = Uri.fromFile(f)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
        } else {
            uriSavedImage = FileProvider.getUriForFile(applicationContext,applicationContext.packageName +".provider", f)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        startActivityForResult(takePictureIntent, CAMERA_RESULT)
        //To actually save the image we need to wait for Activity Result in onActivityResult Method
    }

    /**
     * Formats the fix time as yyyy-MM-dd HH:mm at GMT+5:45. Elevation and accuracy are rounded to
     * three decimals using US symbols, so the decimal point parses back in any locale; an altitude
     * of 1234.56789 becomes 1234.568. Each branch resets locationFlag to 0, so later fixes are
     * ignored until the next request.
     */
    override fun locationChanged(location: Location) {
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val timeZone: TimeZone = TimeZone.getTimeZone("GMT+5:45")
        df.timeZone = timeZone
        gpsTime = Date(location.time)

        when (locationFlag) {
            1 -> {
                et_latitude.setText(location.latitude.toString())
                et_longitude.setText(location.longitude.toString())
                var ev = location.altitude
                var val1 = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US)).format(ev)
                ev = val1.toDouble()
                et_elevation.setText(ev.toString())
                var acc = location.accuracy
                var val2 = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US)).format(acc)
                acc = val2.toFloat()
                et_accuracy.setText(acc.toString() + " m")
                dateTime = df.format(gpsTime)
                findViewById<EditText>(R.id.et_obsDate).setText(dateTime)
                locationFlag = 0
                findViewById<ProgressBar>(R.id.gps_progress_bar).visibility = View.GONE
            }
            // Photo mode fills the dialog fields and dateTime2, which onActivityResult stamps onto
            // the image; the main form fields are not changed.
            2-> {
                editText.text = "${location.latitude}"
                editText1.text = "${location.longitude}"
                var ev = location.altitude
                var val1 = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US)).format(ev)
                ev = val1.toDouble()
                editText2.text = ev.toString()
                var acc = location.accuracy
                var val2 = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US)).format(acc)
                acc = val2.toFloat()
                editText3.text= acc.toString() + " m"
                dateTime2 = df.format(gpsTime)
                locationFlag = 0
            }
        }
    }

    /**
     * The first press only warns. The second press moves the task to the background rather than
     * finishing the activity, and the counter has no time limit.
     */
    override fun onBackPressed() {
        if (back_flag == 0) {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG).show()
            back_flag = 1
        } else if (back_flag == 1) {
            moveTaskToBack(true)
            back_flag = 0
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads the video grid on every resume, which picks up a video saved by Video_Record.
        runOnUiThread(vid_run)

        if (gps != null && !gps!!.isRunning) {
            gps?.resumeGPS()
        }
    }

    override fun onStop() {
        super.onStop()
        if (gps != null)
            gps?.stopGPS()
    }

    /**
     * When uploaded is 0 it deletes the video row and any file on disk. Otherwise it sets vid_edit
     * to 1 with this row's id and relaunches Video_Record with a new timestamped path, so the
     * recording replaces that row.
     */
    private fun showVideoOptions(
        activity: ObservationActivity,
        position: Int,
        view: View
    ) {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setCancelable(true)

        if (activity.uploaded == 0) {
            alertDialog.setTitle("Delete Record")
            alertDialog.setMessage("Are you sure you want to Delete Record?")
            alertDialog.setNegativeButton("Delete") { dialog, which ->
                val fileId = activity.list_model2[position].fileId.toString()
                val fileName = activity.list_model2[position].fileName.toString()

                activity.sqlt.deleteData("fileId", fileId, "tbl_file")
                val file: File = activity.getFile(activity.dbName, fileName)
                if (file.exists()) {
                    file.delete()
                }
                activity.runOnUiThread(activity.vid_run)
                Toast.makeText(activity.applicationContext, "Image Deleted", Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            alertDialog.setTitle("Edit Video")
            alertDialog.setMessage("Are you sure you want to Edit Video?")
            alertDialog.setNegativeButton("Edit") { dialog, which ->
                activity.vid_edit = 1
                activity.vid_file_id = activity.list_model2[position].fileId.toString()

                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val folder = activity.getFileFolder(activity.dbName)

                if (!folder.exists()) {
                    folder.mkdirs()
                }

                activity.videoName = activity.getFile(activity.dbName, "$timeStamp.mp4").toString()
                activity.v_name = timeStamp + ".mp4"

                val i = Intent(activity, Video_Record::class.java)
                i.apply {
                    putExtra("videoName", activity.videoName)
                    putExtra("v_name", activity.v_name)
                    putExtra("subUuid", activity.subUuid)
                    putExtra("uuid", activity.uuid)
                    putExtra("vid_edit", activity.vid_edit)
                    putExtra("vid_file_id", activity.vid_file_id)
                }
                activity.startActivity(i)
            }
        }
        alertDialog.setPositiveButton("Cancel") { dialogInterface, i -> dismissDialog(dialogInterface, i) }
        alertDialog.show()
    }
}
