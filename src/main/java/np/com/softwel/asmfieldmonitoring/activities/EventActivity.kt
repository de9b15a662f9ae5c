/*
 * Records one field event. The user picks an event type, takes a GPS fix, attaches up to four
 * camera photos and saves the record to tbl_event in ExternalDatabase. onCreate reads the user and
 * project from preferences and generates a uuid, which keys both the event row and its tbl_file
 * image rows. The location button sets locationFlag, so the next locationChanged call fills the
 * coordinates, the event date and dbName. The image button refuses to open the camera while the
 * event date is empty. onActivityResult stores each photo's bytes, then img_run reloads list_model
 * and the grid. Save validates, inserts, exports dbName and returns to HomeActivity.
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
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.android.synthetic.main.activity_event.*
import np.com.softwel.asmfieldmonitoring.GPS
import np.com.softwel.asmfieldmonitoring.IGPSActivity
import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.Validation
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.models.FileModel

class EventActivity:CommonActivity(), IGPSActivity {
    /**
     * Created on first use, with the application context, so it does not hold the activity.
     */
    private val sqlt:ExternalDatabase by lazy {
        ExternalDatabase(applicationContext)
    }
    private val pref = PreferenceDelegate
    private var username:String = ""
    private var projectId:String = ""
    private var project:String = ""
    private var subProjectId:String = ""
    private var subProject:String = ""
    /**
     * Generated once in onCreate and reused for the event row and every image row it owns, both as
     * uuid and as subUuid.
     */
    private var uuid:String = ""
    private var gps: GPS? = null
    /**
     * Reassigned on every GPS callback. saveDetails and the dbName naming read it, and reading it
     * before any locationChanged call throws UninitializedPropertyAccessException.
     */
    lateinit var gpsTime: Date
    /**
     * Backs the image grid. img_run clears and refills it from the database, and a size of 4
     * blocks further captures.
     */
    var list_model = arrayListOf<FileModel> ()
    /**
     * Two-state toggle for onBackPressed: 0 shows the hint, 1 sends the task to the background.
     */
    private var back_flag = 0
    /**
     * When 1, the location button refuses to refetch position and date.
     */
    private var edit:Int = 0
    /**
     * Set to 1 by the location button so that only the next fix fills the form. locationChanged
     * resets it to 0.
     */
    private var locationFlag:Int = 0
    var cameraDone:Int = 0
    private lateinit var et_latitude:EditText
    private lateinit var et_longitude:EditText
    private lateinit var et_elevation:EditText
    private lateinit var et_accuracy:EditText
    private lateinit var dateTime: String
    var CAMERA_RESULT = 1
    var img_run: Runnable?=null
    private lateinit var imagesFolder: File
    var imageAdapter: ImageAdapter?=null
    /**
     * Grid rows as ceil(items / columns). For example, 3 images in 2 columns gives 1.5, rounded up
     * to 2.
     */
    var num_of_rows=0.0
    var fm:FileModel?=null
    var uriSavedImage: Uri?=null
    private var substringed_db_name:String?=""
    /**
     * Name of the photo being captured, set by open() to a timestamp plus ".jpg". The default
     * "no_image.jpg" is the name getView treats as having no picture.
     */
    private var fileName="no_image.jpg"
    /**
     * Empty until the first fix or save. It is then set once to "E_" + projectId + "_" +
     * subProjectId + "_" + gpsTime in yyyy-MM-dd-HHmm, and it names both the export and the photo
     * location given to getFile.
     */
    private var dbName=""
    private var img_file_id:String=""
    /**
     * 0 makes onActivityResult insert a new tbl_file row. Any other value replaces the media of
     * the row whose fileId is img_file_id.
     */
    private var img_edit:Int=0

    //validators...
    private fun check_validation(): Boolean {
        if (!Validation.checkValidSelectedItem(sp_event,"Select")){
            Snackbar.make(sp_event,"Please select Event",Snackbar.LENGTH_SHORT).show()
            return false
        }
        if(getSpinnerValue(sp_event) == "Other"){
            if (!Validation.hasText(et_otherEvent)){
                Snackbar.make(et_otherEvent,"Please type the Other Event",Snackbar.LENGTH_SHORT).show()
                return false
            }
        }
        if (!Validation.hasTextAndNonZero(et_latitude)){
            alertMessage(this,"Location cannot be empty or zero (0).\nPlease wait till GPS location is fetched.")
            return false
        }

        return true
    }
    private fun generateUUID() : String?{
        // A random UUID in upper case, for example "3F2A…" rather than "3f2a…".
        return UUID.randomUUID().toString().toUpperCase()
    }

    /**
     * Writes every form field as text into one tbl_event row and returns the insert result, which
     * the save button uses to decide between the error snackbar and leaving.
     */
    private fun saveDetails():Boolean{

        val  contentValues = ContentValues()
        if(dbName==""){
            // Uses the device's default time zone, while the displayed event date in
            // locationChanged is formatted in GMT+5:45, so the two times can differ.
            val simpleDateFormat   = SimpleDateFormat("yyyy-MM-dd-HHmm")
            dbName="E_"+projectId+"_"+subProjectId+"_"+simpleDateFormat.format(gpsTime)
        }
        contentValues.put("dbName",dbName)
        contentValues.put("uuid", uuid)
        contentValues.put("username", username)
        contentValues.put("projectId", projectId)
        contentValues.put("project", project)
        contentValues.put("subProjectId", subProjectId)
        contentValues.put("subProject", subProject)
        contentValues.put("event", getSpinnerValue(sp_event))
        contentValues.put("otherEvent", getEditTextValue(et_otherEvent))
        contentValues.put("observationNote", getEditTextValue(et_observationNotes))
        contentValues.put("latitude", getEditTextValue(et_latitude))
        contentValues.put("longitude", getEditTextValue(et_longitude))
        contentValues.put("elevation", getEditTextValue(et_elevation))
        contentValues.put("eventDate", getEditTextValue(et_eventDate))

        return  sqlt.insertDataInTable(contentValues, "tbl_event")
    }

    /**
     * Appends one FileModel per "Image" row stored for the current uuid. It does not clear
     * list_model itself, so callers that reload must clear it first, as img_run does.
     */
    fun getImageData() {
        val db_data = sqlt.getEventFile(uuid, "Image")
        for (i in 0..db_data.size-1) {
            val fileId = db_data.get(i).fileId
            val subUuid = db_data.get(i).subUuid.toString()
            val fileName = db_data.get(i).fileName.toString()
            val fileNote = db_data.get(i).fileNote.toString()
            val fileType = db_data.get(i).fileType.toString()
            val uuid = db_data.get(i).uuid.toString()
            val media = db_data.get(i).media
            //put data into Arraylist
            if (this.uuid == this.uuid) {
                val fileModel = FileModel()
                fileModel.fileId=fileId
                fileModel.subUuid=subUuid
                fileModel.fileName=fileName
                fileModel.fileNote=fileNote
                fileModel.fileType=fileType
                fileModel.uuid=uuid
                fileModel.media=media
                list_model.add(fileModel)
            }
            // Once at least one image exists, the grid is revealed and the header arrow switches
            // to the down icon.
            if(list_model.size>0) {
                gv_image.visibility=View.VISIBLE
                tv_image.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0)
            }
            imageAdapter = ImageAdapter(this)
            gv_image.setAdapter(imageAdapter)
            // With 5 images and 2 columns this gives 2.5, which becomes 3 rows.
            val fnum_of_rows = gv_image.count.toDouble()/gv_image.numColumns.toDouble()
            num_of_rows = Math.ceil(fnum_of_rows)
        }
    }

    /**
     * Presents list_model in gv_image. Positions map directly to list indices, so getItem and
     * getItemId both just return the position.
     */
    inner class ImageAdapter(context: Context?) : BaseAdapter() {
        var inflater: LayoutInflater
        var viewHolder: ViewHolder? = null
        init {
            inflater=LayoutInflater.from(context)
        }
        override fun getCount(): Int {
            return list_model.size
        }
        override fun getItem(position: Int): Any {
            return position
        }
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycles row views through a ViewHolder stored in the view's tag. The picture is decoded
         * from the media bytes saved in the database, not from a file on disk.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val view: View
            if (convertView == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null)
                viewHolder = ViewHolder()
                viewHolder!!.photo = view.findViewById(R.id.photo)
                viewHolder!!.tv_caption = view.findViewById(R.id.tv_caption)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }
            val caption= list_model.get(position).fileNote.toString().trim()
            val filename= list_model.get(position).fileName.toString().trim()
            val media= list_model.get(position).media
            if(filename!="no_image.jpg"){
                val filePath = getFile(dbName,filename).toString()
                // The non-null assertion throws if a row has a real file name but no media bytes.
                val bitmap = BitmapFactory.decodeByteArray(media, 0, media!!.size)
                if (bitmap != null) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream)
                    val d = BitmapDrawable(resources, bitmap)
                    viewHolder!!.photo!!.setImageDrawable(d)
                }
            }
            if(caption!="")
                viewHolder!!.tv_caption!!.text=caption
            else
                viewHolder!!.tv_caption!!.text=""
            // Tapping a photo asks for confirmation. Delete is wired to the negative button and
            // Cancel to the positive one.
            viewHolder!!.photo!!.setOnClickListener {
                val deleteDialog = AlertDialog.Builder(this@EventActivity)
                deleteDialog.setCancelable(true)
                deleteDialog.setTitle("Delete Record")
                deleteDialog.setMessage("Are you sure you want to Delete Record?")
                deleteDialog.setNegativeButton("Delete",
                    DialogInterface.OnClickListener { dialog, which ->
                        val img_id= list_model.get(position).fileId.toString()
                        val filename= list_model.get(position).fileName.toString()
                        sqlt.deleteData("fileId",img_id,"tbl_file")
                        val file = getFile(dbName,filename)
                        if (file.exists()) file.delete()
                        runOnUiThread(img_run)
                        Toast.makeText(applicationContext, "Image Deleted", Toast.LENGTH_SHORT).show()
                    }
                )
                deleteDialog.setPositiveButton("Cancel",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                deleteDialog.show()
            }
            return view
        }

        inner class ViewHolder {
            var photo: ImageView? = null
            var tv_caption: TextView? = null
        }
    }

    /**
     * Each fix updates gpsTime, but the form is filled only while locationFlag is 1. The flag is
     * then cleared so later fixes do not overwrite the recorded position and date.
     */
    override fun locationChanged(location: Location){
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+5:45")
        gpsTime = Date(location.time)

        if (locationFlag==1){
            val latitude=location.latitude
            et_latitude.setText(latitude.toString())
            val longitude=location.longitude
            et_longitude.setText(longitude.toString())
            val elevation = location.altitude
            val df = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))
            val Text = df.format(elevation)
            et_elevation.setText(Text.toDouble().toString())
            val accuracy = location.accuracy
            // Accuracy is rounded to three decimals and suffixed with " m". For example, 4.5 is
            // shown as "4.5 m".
            val fdf = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))
            val flText = fdf.format(accuracy)
            et_accuracy.setText(flText.toFloat().toString()+ " m")

            dateTime= simpleDateFormat.format(gpsTime)
            et_eventDate.setText(dateTime)
            // dbName is fixed by the first fix only, so later refetches keep the same database
            // name and photo location.
            if(dbName==""){
                val simpleDateFormat   = SimpleDateFormat("yyyy-MM-dd-HHmm")
                dbName="E_"+projectId+"_"+subProjectId+"_"+simpleDateFormat.format(gpsTime)
            }
            locationFlag=0
            gps_progress_bar.visibility = View.GONE
        }
    }

   /**
    * Handles only a successful camera result. The photo is read from the Uri given in open(),
    * scaled and orientation-corrected, then held in memory as a JPEG at quality 78.
    */
   public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK && requestCode == CAMERA_RESULT){
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(
                    applicationContext.contentResolver,
                    uriSavedImage)
                val mutableBitmap=scalePhoto(bitmap)
                val stream = ByteArrayOutputStream()
                // Same arguments as in open(), so this is the file the camera wrote to. It is
                // deleted after its bytes are stored.
                val file = getFile(dbName,fileName)
                setImageOrientation(file, mutableBitmap).compress(
                    Bitmap.CompressFormat.JPEG, 78, stream)
                cameraDone=1
                val edittext_value = et_img_caption.text.toString()
                val captionText = edittext_value.trim { it <= ' ' }
                // A new capture becomes a tbl_file row tied to this event through uuid and
                // subUuid, carrying the trimmed caption.
                if (img_edit==0){
                    val cv=ContentValues()
                    cv.put("dbName",dbName)
                    cv.put("uuid",uuid)
                    cv.put("subUuid",uuid)
                    cv.put("fileName",fileName)
                    cv.put("fileNote",captionText)
                    cv.put("fileType","Image")
                    cv.put("media", stream.toByteArray())
                    sqlt.insertDataInTable(cv,"tbl_file")
                }
                else{
                    val cv=ContentValues()
                    cv.put("media", stream.toByteArray())
                    sqlt.updateDataTableWhere(cv,"fileId="+img_file_id,"tbl_file")
                }

                // Only the database copy of the photo is kept. img_run then reloads the grid to
                // include it.
                if (file.exists()) file.delete()
                runOnUiThread(img_run)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            et_img_caption.setText("")
        }
        else{
            // Cancelled or failed captures store nothing, but the caption box is still cleared.
            cameraDone=0
            et_img_caption.setText("")
        }
    }

    override fun onBackPressed()
    {
        // The first press only warns. The second moves the task to the background instead of
        // finishing the activity, and resets the toggle.
        if (back_flag == 0) {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG).show()
            back_flag = 1
        } else if (back_flag == 1) {
            moveTaskToBack(true)
            back_flag = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        // Preferences must be initialised before the user and project values are read.
        pref.init(applicationContext)
        username = pref.username
        projectId = pref.project_id
        project = pref.project
        subProjectId = pref.sub_project_id
        subProject = pref.sub_project

        gps = GPS(this,this)

        try{
             uuid = generateUUID().toString()
        }catch (e:Exception){
            e.printStackTrace()
        }

        et_latitude = findViewById(R.id.et_latitude)
        et_longitude = findViewById(R.id.et_longitude)
        et_elevation = findViewById(R.id.et_elevation)
        et_accuracy = findViewById(R.id.et_accuracy)

        tv_project.text = project
        tv_sub_project.text = subProject

        // Starts a fresh GPS instance, shows the progress bar and arms locationFlag so that the
        // next fix fills the form.
        fab_location.setOnClickListener {
            if (edit == 1){
                Toast.makeText(applicationContext,"Cannot edit the location and date",Toast.LENGTH_SHORT).show()
            }else{
                gps = GPS(this,this)
                gps_progress_bar.visibility = View.VISIBLE
                locationFlag=1
            }
        }

        iv_image.setOnClickListener {
            // At most four images per event. Capture also needs an event date, which the GPS fix
            // provides.
            if (list_model.size == 4){
                Toast.makeText(this,"The maximum limit has reached.",Toast.LENGTH_SHORT).show()
            }else{
                val dtTxt = getEditTextValue(et_eventDate)
                if (dtTxt==""){
                    alertMessage(this,"Please take your gps data first")
                    return@setOnClickListener
                }
                open()
            }
        }
        getImageData()
        // Reloads the image list from the database and refreshes the grid
        img_run= Runnable {
            // Cleared first because getImageData appends to the list.
            list_model.clear()
            getImageData()
            imageAdapter!!.notifyDataSetChanged()
            gv_image.invalidateViews()
            gv_image.refreshDrawableState()
        }

        // "Other" reveals the free-text field. Any other choice hides it and clears its text, so
        // stale text is not saved.
        sp_event.onItemSelectedListener=object :AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if(getSpinnerValue(sp_event) == "Other"){
                    et_otherEvent.visibility = View.VISIBLE
                } else{
                    et_otherEvent.visibility = View.GONE
                    et_otherEvent.setText("")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // On a successful insert the database named dbName is exported, then this screen finishes
        // and HomeActivity starts.
        save.setOnClickListener {
            if (!check_validation()){
                return@setOnClickListener
            }
            val saved = saveDetails()
            if (!saved){
                Snackbar.make(save,"Not saved",Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            } else{
                exportDB(dbName)
                Toast.makeText(applicationContext,"Saved Successfully",Toast.LENGTH_SHORT).show()
                val home = Intent(this@EventActivity, HomeActivity::class.java)
                finish()
                startActivity(home)
            }
        }
    }

    @SuppressLint("NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.getItemId()) {
            // The action_search item leaves this screen for HomeActivity without saving.
            R.id.action_search -> {
                val intent = Intent(applicationContext, HomeActivity::class.java)
                finish()
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts GPS on return to the screen, but only when it is not already running.
        if (gps != null && !gps!!.isRunning) {
            gps!!.resumeGPS()
        }
    }

    public override fun onStop() {
        super.onStop()
        // GPS is stopped whenever the activity is no longer visible.
        if (gps != null) {
            gps!!.stopGPS()
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun open() {
        val mIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        imagesFolder = getFileFolder("")
        if (!imagesFolder.exists()) imagesFolder.mkdirs()
        fileName = timeStamp + ".jpg"
        val photo = getFile(dbName,fileName)
        // Up to Lollipop a plain file Uri is passed. Later versions use a FileProvider Uri under
        // packageName + ".provider" with read and write grants, so the camera app can write to it.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
            uriSavedImage = Uri.fromFile(photo)
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
        }else{
            uriSavedImage = FileProvider.getUriForFile(applicationContext,applicationContext.packageName+".provider", photo)
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage)
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivityForResult(mIntent, CAMERA_RESULT)
    }
}
