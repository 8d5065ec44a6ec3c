/*
 * Stand-in for AndroidX's PreferenceManager, which no registry here serves: it hands on to the
 * framework's PreferenceManager.
 */
package androidx.preference

import android.content.Context
import android.content.SharedPreferences

object PreferenceManager {
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        android.preference.PreferenceManager.getDefaultSharedPreferences(context)
}
