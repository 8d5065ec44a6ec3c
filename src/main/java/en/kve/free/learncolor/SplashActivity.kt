/*
 * Shows the splash layout and starts the purchase helper, so the billing state begins loading
 * early. About 1500 ms later it opens the choose screen with a fade and finishes itself.
 */
package en.kve.free.learncolor

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        // getInstance may already run init while the state is unknown; this explicit call builds
        // the client and connects once more.
        PurchaseHelper.getInstance(this).init(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // finish after startActivity removes the splash from the back stack, and the transition
        // call then applies the fade animations.
        handler.postDelayed({
            startActivity(Intent(baseContext, ChooseActivity::class.java))
            finish()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        }, 1500)
    }

    override fun onDestroy() {
        // Leaving the splash early cancels the move to the choose screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onAttachedToWindow() = window.hideSystemBars()


}
