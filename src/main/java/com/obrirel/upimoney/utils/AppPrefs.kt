/*
 * Both readers open the default shared preferences on every call. A missing key gives null for
 * strings and 0 for ints.
 */
package com.obrirel.upimoney.utils

import android.content.Context
import android.preference.PreferenceManager

/** The app's preferences: the signed-in user ("userModel", "user_type") and the "theme". */
object AppPrefs {
    fun getStringPref(key: String, context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

    fun getIntPref(key: String, context: Context): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0)
}
