/*
 * Hands recording to the camera app, which writes straight into the file named by the videoName
 * extra through the app's FileProvider. The caller passes file names and ids as extras: vid_edit 0
 * adds a new tbl_file row for the observation given by uuid and subUuid, and any other value
 * updates the row whose fileId is vid_file_id. The screen has no layout of its own and finishes as
 * soon as the camera returns, whatever the outcome.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase

/** Records an observation's video through the camera app and keeps it in tbl_file. */
class Video_Record : CommonActivity() {

    private val sqlt by lazy { ExternalDatabase(applicationContext) }
    private val pref = PreferenceDelegate
    private var videoName = ""
    private var v_name = ""
    private var subUuid = ""
    private var uuid = ""
    private var vid_edit = 0
    private var vid_file_id = ""
    var VIDEO_RESULT = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pref.init(applicationContext)

        // A missing extra gives null, and toString() turns it into the text "null" instead of
        // failing.
        videoName = intent.getStringExtra("videoName").toString()
        v_name = intent.getStringExtra("v_name").toString()
        subUuid = intent.getStringExtra("subUuid").toString()
        uuid = intent.getStringExtra("uuid").toString()
        vid_edit = intent.getIntExtra("vid_edit", 0)
        vid_file_id = intent.getStringExtra("vid_file_id").toString()

        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // The authority must match the app's FileProvider declaration of packageName +
        // ".provider", and the file must lie under one of its configured paths, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", File(videoName))
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The grant flags let the camera app write into the URI it was handed.
        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(videoIntent, VIDEO_RESULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled recording, another request code or a missing output file stores nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == VIDEO_RESULT && File(videoName).exists()) {
            val values = ContentValues()
            // The media column holds what convertVideo makes from the file, on both insert and
            // update.
            values.put("media", convertVideo(videoName))
            if (vid_edit == 0) {
                values.apply {
                    put("dbName", pref.dbName)
                    put("uuid", uuid)
                    put("subUuid", subUuid)
                    put("fileName", v_name)
                    put("fileNote", "")
                    put("fileType", "Video")
                }
                sqlt.insertDataInTable(values, "tbl_file")
            } else {
                // An edit replaces only media and keeps the row's name, note and type.
                sqlt.updateDataTableWhere(values, "fileId=$vid_file_id", "tbl_file")
            }
        }
        // Finishes in every case, so the caller's screen shows again after the camera.
        finish()
    }
}
