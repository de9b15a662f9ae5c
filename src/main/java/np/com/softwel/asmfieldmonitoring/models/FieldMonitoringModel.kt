/*
 * Carries one monitoring answer between Gson JSON and a ContentValues row. It holds ids and names
 * for the project group, project, component, category, subcategory and question, plus the answer,
 * target, achieved value and scoring strings. Every property starts null and is filled by Gson
 * from its @SerializedName key. toContentValues then copies each property into a column of the
 * same name, except that the JSON key "id" goes to qId.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FieldMonitoringModel {
    @Expose
    @SerializedName("achieved")
    var achieved: String? = null

    @Expose
    @SerializedName("answer")
    var answer: String? = null

    @Expose
    @SerializedName("category")
    var category: String? = null

    @Expose
    @SerializedName("component")
    var component: String? = null

    @Expose
    @SerializedName("componentId")
    var componentId: String? = null

    @Expose
    @SerializedName("maxPoint")
    var maxPoint: String? = null

    @Expose
    @SerializedName("pgId")
    var pgId: String? = null

    @Expose
    @SerializedName("pointScored")
    var pointScored: String? = null

    @Expose
    @SerializedName("project")
    var project: String? = null

    @Expose
    @SerializedName("projectGroup")
    var projectGroup: String? = null

    @Expose
    @SerializedName("projectId")
    var projectId: String? = null

    /**
     * Parsed from the JSON key "id" but written to the column "qId".
     */
    @Expose
    @SerializedName("id")
    var qId: String? = null

    @Expose
    @SerializedName("question")
    var question: String? = null

    @Expose
    @SerializedName("subCategory")
    var subCategory: String? = null

    @Expose
    @SerializedName("subcategoryId")
    var subcategoryId: String? = null

    @Expose
    @SerializedName("target")
    var target: String? = null

    @Expose
    @SerializedName("unit")
    var unit: String? = null

    /**
     * Unlike EmpModel, no value is trimmed here, so any leading or trailing spaces in the JSON
     * reach the database. ContentValues keys are unique, so putting the same key again replaces
     * the earlier value rather than adding a column. All values come from cm, not from this
     * instance.
     */
    fun toContentValues(cm: FieldMonitoringModel): ContentValues? {
        val values = ContentValues()
        values.put("pgId", cm.pgId)
        values.put("projectGroup", cm.projectGroup)
        values.put("projectId", cm.projectId)
        values.put("project", cm.project)
        values.put("componentId", cm.componentId)
        values.put("component", cm.component)
        values.put("category", cm.category)
        values.put("subcategoryId", cm.subcategoryId)
        values.put("subCategory", cm.subCategory)
        values.put("subCategory", cm.subCategory)
        values.put("qId", cm.qId)
        values.put("question", cm.question)
        values.put("answer", cm.answer)
        values.put("target", cm.target)
        values.put("achieved", cm.achieved)
        values.put("unit", cm.unit)
        values.put("maxPoint", cm.maxPoint)
        values.put("pointScored", cm.pointScored)
        return values
    }
}
