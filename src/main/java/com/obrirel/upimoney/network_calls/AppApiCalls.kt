/*
 * Every public method builds a URL-encoded form and hands it to post, which appends the path to
 * the base_url string. The flag given at construction comes back with each reply, so one listener
 * can tell calls apart. The item argument is always null. A failed call is only logged, and the
 * listener then hears nothing.
 */
package com.obrirel.upimoney.network_calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obrirel.upimoney.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Posts each call's form to the funds server off the main thread; the reply goes to the listener on it. */
class AppApiCalls(
    private val context: Context,
    private val flag: String,
    private val listener: OnAPICallCompleteListener
) {
    interface OnAPICallCompleteListener {
        fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?)
    }

    fun getWalletBalance(cus_id: String) = post("getWalletBalance", "cus_id" to cus_id)

    fun fundRequestApi(cus_id: String, req_to: String, amount: String, bank: String, ref: String, image: String) =
        post("fundRequest", "cus_id" to cus_id, "req_to" to req_to, "amount" to amount, "bank" to bank,
            "ref_number" to ref, "image" to image)

    fun checkIfSameFundTransfer(cus_id: String, to_id: String, amount: String) =
        post("checkSameFundRequest", "cus_id" to cus_id, "to_id" to to_id, "amount" to amount)

    private fun post(path: String, vararg fields: Pair<String, String>) {
        // The URL is built on the calling thread, so a malformed base_url throws in the caller,
        // not on the worker.
        val url = URL(context.getString(R.string.base_url) + path)
        // Only values are encoded, since the names are fixed; for example an amount of "1 00" is
        // sent as "amount=1+00".
        val form = fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        Thread {
            try {
                val connection = url.openConnection() as HttpURLConnection
                // Writing to the output of a connection with doOutput set sends a POST with the
                // form as its body.
                connection.doOutput = true
                connection.outputStream.use { it.write(form.toByteArray()) }
                // For HTTP error codes inputStream throws, so such replies also end in the catch.
                val result = connection.inputStream.bufferedReader().use { it.readText() }
                Handler(Looper.getMainLooper()).post {
                    listener.onAPICallCompleteListner(null, flag, result)
                }
            } catch (e: Exception) {
                Log.e(flag, "No reply from $url", e)
            }
        }.start()
    }
}
