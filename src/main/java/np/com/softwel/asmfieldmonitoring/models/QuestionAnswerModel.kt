/*
 * Holds one answered question as a Gson-mappable record and turns it into a ContentValues row
 * whose pointScored is computed from the other fields. Only the fields with @SerializedName and
 * @Expose carry JSON names. The four validation flags have no annotations and are only set through
 * plain setters. toContentValues reads every value from its argument, not from this instance, and
 * does not write qaId.
 */
package np.com.softwel.asmfieldmonitoring.models

import android.content.ContentValues
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class QuestionAnswerModel {
    /*QuestionAnswerModel class variables*/

    @SerializedName("qaId")
    @Expose
    var qaId: Int? = null

    @SerializedName("uuid")
    @Expose
    var uuid:String?=null

    @SerializedName("dbName")
    @Expose
    var dbName:String?=null

    @SerializedName("subUuid")
    @Expose
    var subUuid:String?=null

    @SerializedName("subcategoryId")
    @Expose
    var subcategoryId:Int?=null

    @SerializedName("questionId")
    @Expose
    var questionId:Int?=null


    @SerializedName("question")
    @Expose
    var question:String?=null

    @SerializedName("answer")
    @Expose
    var answer:String?=null

    /**
     * Numeric-looking fields are kept as strings and default to "0", so the scoring in
     * toContentValues has a number to parse when they are left unset.
     */
    @SerializedName("target")
    @Expose
    var target:String? = "0"

    @SerializedName("achieved")
    @Expose
    var achieved:String? = "0"

    @SerializedName("unit")
    @Expose
    var unit:String? = ""

    @SerializedName("maxPoint")
    @Expose
    var maxPoint:String? = "0"

    @SerializedName("pointScored")
    @Expose
    var pointScored:String? = "0"

    @SerializedName("remarks")
    @Expose
    var remarks:String? = ""

    @SerializedName("inputType")
    @Expose
    var inputType:String? = ""

    @SerializedName("marking")
    @Expose
    var marking:String? = ""

    @SerializedName("remaining")
    @Expose
    var remaining:String? = "0"

    @SerializedName("rating")
    @Expose
    var rating:String? = ""

    /**
     * All four validation flags start as true and change only through the setters at the end of
     * the class.
     */
    var remarkValidateStatus:Boolean? = true
    var achievedValidateStatus:Boolean? = true
    var answerValidateStatus:Boolean? = true
    var ratingStatus:Boolean? = true

    fun toContentValues(cm: QuestionAnswerModel): ContentValues? {
        val values = ContentValues()
        values.put("dbName",cm.dbName)
        values.put("uuid", cm.uuid)
        values.put("subUuid",cm.subUuid)
        values.put("subcategoryId",cm.subcategoryId)
        values.put("questionId", cm.questionId)
        values.put("question", cm.question)
        values.put("answer", cm.answer)

        values.put("target",cm.target)
        values.put("achieved",cm.achieved)
        values.put("unit", cm.unit)
        values.put("maxPoint", cm.maxPoint)

        /*Calculation for the point scored*/
        var target = getCorrectValue(cm.target).toDouble()
        var rating = getCorrectValue(cm.rating)

        // A positive target scores in proportion, e.g. target "10", achieved "5", maxPoint "4"
        // gives 5/10 = 0.5, then 4 × 0.5 = 2.0, stored as a Double. A zero or negative target uses
        // the rating instead.
        if (target>0) {
            val achieved = getCorrectValue(cm.achieved).toDouble() / target
            val maxPoint = getCorrectValue(cm.maxPoint).toDouble() * achieved
            values.put("pointScored", maxPoint)
        }else{


            val maxPoint = getCorrectValue(cm.maxPoint).toDouble()
            // The rating match is exact and case-sensitive. For example, maxPoint "4" with "Good"
            // stores "2.0", while "Excellent" stores cm.maxPoint unchanged, even when it is null.
            when (rating){

                "Excellent"->{
                    //Total point on occurrence of excellent
                    values.put("pointScored",cm.maxPoint)
                }

                "Good"->{
                    //Half point on occurrence of good
                    val maxPoint = maxPoint * 0.5
                    values.put("pointScored",maxPoint.toString())
                }

                "Poor"->{
                    //No point
                    values.put("pointScored","0")
                }

                else ->{
                    //No point in any other case
                    values.put("pointScored","0")
                }
            }
        }

        values.put("remarks", cm.remarks)
        values.put("inputType",cm.inputType)
        values.put("marking",cm.marking)
        values.put("remaining",cm.remaining)
        values.put("rating",cm.rating)

        return values
    }

    /**
     * Maps only null and the empty string to "0". Whitespace or other text is returned unchanged.
     */
    private fun getCorrectValue(value:String?) : String{
        var correctValue = "0"

        if(value==null||value==""){
            correctValue = "0"
        }else{
            correctValue = value
        }

        return correctValue
    }

    /**
     * These setters take a non-null Boolean, unlike the nullable properties they assign.
     */
    fun setAchievedValidateStatus(validate_status:Boolean){
        this.achievedValidateStatus = validate_status
    }

    fun setAnswerValidateStatus(validate_status: Boolean){
        this.answerValidateStatus = validate_status
    }

    fun setRatingStatus(validate_status:Boolean){
        this.ratingStatus = validate_status
    }

    fun setRemarkValidateStatus(validate_status:Boolean){
        this.remarkValidateStatus = validate_status
    }
}
