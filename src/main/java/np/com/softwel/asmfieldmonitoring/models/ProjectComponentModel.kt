/*
 * Holds one project group, project and component record that Gson fills from JSON. toContentValues
 * copies it into ContentValues under the same key names.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class ProjectComponentModel {
    @SerializedName("pgId")
    @Expose
    var pgId: String? = null

    @SerializedName("projectGroup")
    @Expose
    var projectGroup: String? = null

    @SerializedName("projectId")
    @Expose
    var projectId: String? = null

    @SerializedName("project")
    @Expose
    var project: String? = null

    @SerializedName("componentId")
    @Expose
    var componentId: String? = null

    @SerializedName("component")
    @Expose
    var component: String? = null

    /**
     * Reads from the cm argument, not from this instance. Every field but pgId is trimmed, and
     * null fields are stored as null.
     */
    fun toContentValues(cm: ProjectComponentModel): ContentValues? {
        val values = ContentValues()
        values.put("pgId", cm.pgId)
        values.put("projectGroup", cm.projectGroup?.trim())
        values.put("projectId", cm.projectId?.trim())
        values.put("project", cm.project?.trim())
        values.put("componentId", cm.componentId?.trim())
        values.put("component", cm.component?.trim() )
        return values
    }
}
