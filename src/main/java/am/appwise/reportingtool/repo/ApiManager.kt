/*
 * Sends a report to serverUrl as one multipart form POST and hands the outcome to a
 * ReportingCallback. OkHttp runs the enqueued call on its own threads, and both outcome paths post
 * back to the main looper, so callbacks may touch views.
 */
package am.appwise.reportingtool.repo

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object ApiManager {

    // The reporting server's address, such as http://<host>:8080/report: the host app sets it.
    var serverUrl = ""

    /**
     * One client serves every report, so its connection pool and dispatcher threads are shared.
     */
    private val client = OkHttpClient()

    // Posts the parts as one multipart request; the callback arrives on the main thread.
    fun report(json: MultipartBody.Part, image: MultipartBody.Part?, callback: ReportingCallback) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(json)
        if (image != null) body.addPart(image)
        val request = Request.Builder().url(serverUrl).post(body.build()).build()
        val mainHandler = Handler(Looper.getMainLooper())

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onErrorResponse(e.toString(), e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed here on OkHttp's thread, before the
                // post; a missing body becomes "".
                val message = response.use { it.body()?.string() ?: "" }
                mainHandler.post {
                    // A non-2xx status goes to onErrorResponse with no Throwable, e.g. a 401 with
                    // body denied becomes "401: denied".
                    if (response.isSuccessful) callback.onSuccessReport(message)
                    else callback.onErrorResponse("${response.code()}: $message", null)
                }
            }
        })
    }

    interface ReportingCallback {
        fun onSuccessReport(message: String)
        fun onErrorResponse(message: String, error: Throwable?)
    }
}
