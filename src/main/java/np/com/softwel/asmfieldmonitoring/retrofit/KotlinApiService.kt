/*
 * Declares the Retrofit endpoints the app calls, each returning an RxJava Observable of the parsed
 * body, so Retrofit needs an RxJava call adapter and a Gson-capable converter.
 */
package np.com.softwel.asmfieldmonitoring.retrofit

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.Observable

import java.util.ArrayList

import np.com.softwel.asmfieldmonitoring.models.FieldMonitoringModel
import np.com.softwel.asmfieldmonitoring.models.ProjectComponentModel

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

interface KotlinApiService {

    /**
     * Email and password go as form fields in the POST body, and Retrofit omits any field whose
     * value is null.
     */
    @FormUrlEncoded
    @JvmSuppressWildcards
    @POST("ProjectComponentApi")
    fun getLoginAndProjects(@Field("email") email:String?,
            @Field("password") password:String?): Observable<JsonArray>

    @Streaming
    @FormUrlEncoded
    @POST("service/get_details")
    fun get_details(@Field("username") username:String?,
                    @Field("password") password:String?): Observable<JsonObject?>?

    @GET("ProjectComponentApi")
    fun getProjectComponent(): Observable<JsonArray>

    /**
     * Unlike the raw JsonArray calls, this one has the converter map the body straight into model
     * objects.
     */
    @GET("GetProjectComponent")
    fun getProjectComponent2(): Observable<List<ProjectComponentModel>>

    /**
     * The project_id value is URL-encoded into the path, so "7" requests ProjectComponentApi/7.
     */
    @GET("ProjectComponentApi/{project_id}")
    fun getEmp(@Path("project_id") project_id: String): Observable<JsonArray>

    @GET("Question/{sub_cat_id}")
    fun getQuestions(@Path("sub_cat_id") sub_cat_id: String): Observable<ArrayList<FieldMonitoringModel>>

    /**
     * The annotation gives the part no name, so the MultipartBody.Part passed in must carry its
     * own form-data name.
     */
    @Multipart
    @POST("Service")
    fun postFile(@Part file: MultipartBody.Part?):  Observable<JsonObject>

}
