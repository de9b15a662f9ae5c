/*
 * Holds the header of one field visit: the user, project, sub-project and visit date, keyed by
 * uuid and dbName. Gson reads it from JSON, and toContentValues writes it to a database row.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class InitialDetailsModel {
    @Expose
    @SerializedName("dbName")
    var dbName: String? = null

    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("project")
    var project: String? = null

    @Expose
    @SerializedName("projectId")
    var projectId: Int? = null

    @Expose
    @SerializedName("subProject")
    var subProject: String? = null

    @Expose
    @SerializedName("subProjectId")
    var subProjectId: Int? = null

    @Expose
    @SerializedName("username")
    var username: String? = null

    @Expose
    @SerializedName("uuid")
    var uuid: String? = null

    /**
     * The JSON key is "visit_date", but the column written is "visitDate".
     */
    @Expose
    @SerializedName("visit_date")
    var visitDate: String? = null

    /**
     * id is left out of the row. The Int? ids are stored as integers, and a null id is stored as
     * NULL.
     */
    fun toContentValues(cm: InitialDetailsModel): ContentValues? {
        val values = ContentValues()
        values.put("dbName", cm.dbName)
        values.put("uuid", cm.uuid)
        values.put("username", cm.username)
        values.put("projectId", cm.projectId)
        values.put("project", cm.project)
        values.put("subProjectId", cm.subProjectId)
        values.put("subProject", cm.subProject)
        values.put("visitDate", cm.visitDate)
        return values
    }
}
