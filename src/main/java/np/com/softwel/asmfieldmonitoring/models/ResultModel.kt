/*
 * Gson target for a result flag and message, false and empty by default.
 */
package np.com.softwel.asmfieldmonitoring.models

import com.google.gson.annotations.SerializedName

class ResultModel {
    @SerializedName("result")
    var result:Boolean = false

    @SerializedName("message")
    var message = ""
}
