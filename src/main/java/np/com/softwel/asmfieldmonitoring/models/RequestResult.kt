/*
 * Turns a Retrofit response into an Rx type: the body and status code on success, or plain
 * completion.
 */
package np.com.softwel.asmfieldmonitoring.models

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.HttpException
import retrofit2.Response

data class RequestResult<T>(val data: T, val code: Int)

fun <T> transformResponse(response: Response<T>): Single<RequestResult<T>> =
        if (response.isSuccessful) {
            /**
             * A successful response with no body throws here.
             */
            Single.just(RequestResult(response.body()!!, response.code()))
        } else {
            // Thrown at call time rather than emitted as an error.
            throw HttpException(response)
        }

fun <T> transformEmptyResponse(response: Response<T>): Completable =
        if (response.isSuccessful) {
            Completable.complete()
        } else {
            throw HttpException(response)
        }
