/*
 * Holds one question record parsed from JSON by Gson and turns it into a ContentValues row for a
 * SQLite insert or update. Each property takes its value from the JSON key named in
 * @SerializedName. toContentValues copies each property into a column with the same name. The one
 * exception is the JSON key "id", which becomes qId.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EmpModel {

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
    @SerializedName("projectId")
    var projectId: String? = null

    /**
     * The JSON key "id" lands here, and toContentValues writes it to the column "qId", not "id".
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

    /**
     * Numeric values such as target, maxPoint and remaining are kept as strings. "0" and "" are
     * only starting values, and a parsed JSON value replaces them.
     */
    @Expose
    @SerializedName("target")
    var target: String? = "0"

    @Expose
    @SerializedName("unit")
    var unit : String? = ""

    @Expose
    @SerializedName("maxPoint")
    var maxPoint :String? = "0"

    @Expose
    @SerializedName("inputType")
    var inputType :String? = ""

    @Expose
    @SerializedName("marking")
    var marking :String? = ""

    @Expose
    @SerializedName("remaining")
    var remaining : String? = "0"

    /**
     * Reads from cm, not from this instance. The six descriptive text fields are trimmed, while
     * ids, target, unit, maxPoint and remaining are copied as they are. A null passes through
     * ?.trim() unchanged and is stored as a NULL column. Always returns a new, non-null
     * ContentValues.
     */
    fun toContentValues(cm: EmpModel): ContentValues? {
        val values = ContentValues()
        values.put("projectId",cm.projectId)
        values.put("category",cm.category?.trim()?.toString())
        values.put("subcategoryId",cm.subcategoryId)
        values.put("subCategory",cm.subCategory?.trim()?.toString())
        values.put("componentId",cm.componentId)
        values.put("component",cm.component?.trim()?.toString())
        values.put("qId",cm.qId)
        values.put("question",cm.question?.trim()?.toString())
        values.put("target",cm.target)
        values.put("unit",cm.unit)
        values.put("maxPoint",cm.maxPoint)
        values.put("inputType",cm.inputType?.trim()?.toString())
        values.put("marking",cm.marking?.trim()?.toString())
        values.put("remaining",cm.remaining)
        return values
    }
}
