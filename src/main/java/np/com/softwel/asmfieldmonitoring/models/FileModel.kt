/*
 * Pairs a file's raw bytes with its name, note and type, and with the uuid and subUuid of the
 * record it belongs to. It is used for Gson transfer and for building a ContentValues row.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FileModel {

    @Expose
    @SerializedName("dbName")
    var dbName: String? = null

    @Expose
    @SerializedName("fileId")
    var fileId: Int? = null

    /**
     * Gson reads and writes a ByteArray as a JSON array of numbers, and ContentValues.put stores
     * it as a BLOB.
     */
    @Expose
    @SerializedName("media")
    var media: ByteArray? = null

    @Expose
    @SerializedName("subUuid")
    var subUuid: String? = null

    @Expose
    @SerializedName("uuid")
    var uuid: String? = null

    @Expose
    @SerializedName("fileName")
    var fileName: String? = null

    @Expose
    @SerializedName("fileNote")
    var fileNote: String? = null

    @Expose
    @SerializedName("fileType")
    var fileType: String? = null

    /**
     * fileId is not put, so the stored row does not take its id from this model.
     */
    fun toContentValues(cm: FileModel): ContentValues? {
        val values = ContentValues()
        values.put("dbName", cm.dbName)
        values.put("uuid", cm.uuid)
        values.put("subUuid", cm.subUuid)
        values.put("media", cm.media)
        values.put("fileName", cm.fileName)
        values.put("fileNote", cm.fileNote)
        values.put("fileType", cm.fileType)
        return values
    }
}
