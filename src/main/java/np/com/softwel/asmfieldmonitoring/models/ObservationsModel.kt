/*
 * Describes one site observation: its note, rating, date, location text and GPS position. uuid and
 * subUuid tie it to its visit, and the project, sub-project, component and subcategory ids tie it
 * to what was observed. Gson fills it by @SerializedName keys, and toContentValues maps it to a
 * row whose columns use the property names.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObservationsModel {

    @Expose
    @SerializedName("dbName")
    var dbName: String? = null

    @Expose
    @SerializedName("uuid")
    var uuid: String? = null

    @Expose
    @SerializedName("subUuid")
    var subUuid: String? = null

    @Expose
    @SerializedName("projectId")
    var projectId: Int? = null

    @Expose
    @SerializedName("subProjectId")
    var subProjectId: Int? = null

    @Expose
    @SerializedName("category")
    var category: String? = null

    @Expose
    @SerializedName("componentId")
    var componentId: Int? = null

    @Expose
    @SerializedName("component")
    var component: String? = null

    @Expose
    @SerializedName("subcategoryId")
    var subcategoryId: Int? = null

    @Expose
    @SerializedName("subCategory")
    var subCategory: String? = null

    /**
     * obsId is parsed but not written by toContentValues, so the stored row does not get it from
     * this model.
     */
    @Expose
    @SerializedName("obsId")
    var obsId: Int? = null

    @Expose
    @SerializedName("observationNote")
    var observationNote: String? = null

    @Expose
    @SerializedName("observationRating")
    var observationRating: String? = null

    /**
     * Coordinates start at 0.0, not null, so a model with no position set writes 0.0 rather than
     * NULL for latitude, longitude and elevation.
     */
    @Expose
    @SerializedName("latitude")
    var latitude: Double? = 0.0

    @Expose
    @SerializedName("longitude")
    var longitude: Double? = 0.0

    @Expose
    @SerializedName("elevation")
    var elevation: Double? = 0.0

    @Expose
    @SerializedName("obsDate")
    var obsDate: String? = null

    @Expose
    var categoryId: String? = null

    @Expose
    @SerializedName("location")
    var location: String? = null

    /**
     * Reads from cm rather than this instance. Int and Double values are stored as numbers, and
     * strings are stored untrimmed.
     */
    fun toContentValues(cm: ObservationsModel): ContentValues? {
        val values = ContentValues()
        values.put("dbName", cm.dbName)
        values.put("uuid", cm.uuid)
        values.put("subUuid", cm.subUuid)
        values.put("projectId", cm.projectId)
        values.put("subProjectId", cm.subProjectId)
        values.put("category", cm.category)
        values.put("componentId", cm.componentId)
        values.put("component", cm.component)
        values.put("subcategoryId", cm.subcategoryId)
        values.put("subCategory", cm.subCategory)
        values.put("observationNote", cm.observationNote)
        values.put("observationRating", cm.observationRating)
        values.put("latitude", cm.latitude)
        values.put("longitude", cm.longitude)
        values.put("elevation", cm.elevation)
        values.put("obsDate", cm.obsDate)
        values.put("location", cm.location)
        values.put("categoryId", cm.categoryId)
        return values
    }
}
