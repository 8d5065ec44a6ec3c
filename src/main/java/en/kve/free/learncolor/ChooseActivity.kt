/*
 * Lets the user pick the four-colour or twelve-colour mode before starting LearnActivity, and
 * starts one of them automatically after a short countdown. onPostCreate chooses the default mode
 * from isBoughtFullFast and the saved preference, then starts ProgressWait on that mode's bar. A
 * tap or the countdown ends in play, which saves the choice, stops the countdown and replaces this
 * screen with LearnActivity.
 */
package en.kve.free.learncolor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.preference.PreferenceManager

class ChooseActivity : AppCompatActivity() {
    val TAG = this::class.java.simpleName
    private lateinit var progress:ProgressWait

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        findViewById<AppCompatImageButton>(R.id.colors4).setOnClickListener { play(allColors = false) }
        findViewById<AppCompatImageButton>(R.id.colors12).setOnClickListener {
            // Stops the countdown first so it cannot launch the four-colour mode while checkAndDo
            // is still running.
            progress.stop()
            PurchaseHelper.getInstance(this).checkAndDo(this) { play(allColors = true) }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val allColors:Boolean
        if(PurchaseHelper.getInstance(this).isBoughtFullFast()) {
            findViewById<ImageView>(R.id.price).visibility = View.GONE
            val p = PreferenceManager.getDefaultSharedPreferences(this)
            // Defaults to true, so the first launch after isBoughtFullFast returns true offers all
            // colours; play writes this key later.
            allColors = p.getBoolean("allColors", true)
        } else {
            findViewById<ImageView>(R.id.price).visibility = View.VISIBLE
            // Without isBoughtFullFast the countdown only ever launches the four-colour mode.
            allColors = false
        }
        // The bar that fills marks the mode that will start. For example, a saved false fills
        // freeProgress and ends in play(false).
        progress = ProgressWait(findViewById<ProgressBar>(if(allColors) R.id.fullProgress else R.id.freeProgress), {play(allColors)})
        progress.execute()
    }

    override fun onAttachedToWindow() = window.hideSystemBars()

    internal fun play(allColors:Boolean) {
        // Saved so the next onPostCreate picks the same default.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("allColors", allColors).apply()
        // Stops the countdown so it cannot call play a second time after a tap.
        progress.stop()
        val main = Intent(baseContext, LearnActivity::class.java)
        main.putExtra("ALL_COLORS", allColors)
        startActivity(main)
        // Finishing removes the chooser from the back stack, so Back in LearnActivity does not
        // return here.
        finish()
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
    }
}

/** Full screen with the system bars hidden; the splash and learn screens share it. */
internal fun Window.hideSystemBars() {
    @Suppress("DEPRECATION")
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again.
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LOW_PROFILE
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
}
