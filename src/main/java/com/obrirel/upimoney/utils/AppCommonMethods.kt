/*
 * Shared helpers: whether the active network reports itself connected, and showing a long Snackbar
 * message.
 */
package com.obrirel.upimoney.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.google.android.material.snackbar.Snackbar

class AppCommonMethods(private val context: Context) {
    /**
     * With no active network activeNetworkInfo is null, which the comparison with true turns into
     * false.
     */
    fun isNetworkAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    companion object {
        fun onSNACK(view: View, message: String) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
        }
    }
}
