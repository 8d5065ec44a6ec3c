/*
 * Stand-in for AndroidX's AppCompatActivity, which no registry here serves: the framework's
 * Activity does all that this app calls.
 */
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
