/*
 * Robolectric tests of the screens that come before the quiz. The splash connects billing and
 * after about 1.5 s starts ChooseActivity. The choose screen's countdown opens the four-colour
 * quiz unless a button is tapped first. Phone.nextScreen steps the main looper in 100 ms steps
 * alongside real time, so the windows passed to it limit when a screen may start.
 */
package en.kve.free.learncolor

import android.view.View
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Phone.reset()

    @Test
    fun splashStartsBillingAndFadesIntoChooseAfterOneAndAHalfSeconds() {
        val splash: SplashActivity = Phone.open(Phone.launcher(context))
        // The billing stub offers every product asked for, so details for SKU_ID must be held once
        // the splash is set up.
        assertEquals(PurchaseHelper.SKU_ID, (Phone.helper.get(null) as PurchaseHelper).skuDetail!!.sku)
        // No screen by 1.4 s and one within the next 0.2 s places the switch between 1.4 s and 1.6
        // s.
        assertNull(Phone.nextScreen(splash, 1400))
        assertEquals(ChooseActivity::class.java.name, Phone.nextScreen(splash, 200)!!.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(R.anim.fadein, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun countdownFillsTheFreeBarAndOpensFourColoursOnce() {
        val choose = Phone.choose(context)
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.price)!!.visibility)
        val learn = Phone.nextScreen(choose, 3000)!!
        assertEquals(LearnActivity::class.java.name, learn.component!!.className)
        assertFalse(learn.getBooleanExtra("ALL_COLORS", true))
        // Without a purchase, only the free bar fills and the full bar stays at 0.
        assertEquals(100, choose.findViewById<ProgressBar>(R.id.freeProgress)!!.progress)
        assertEquals(0, choose.findViewById<ProgressBar>(R.id.fullProgress)!!.progress)
        // A further second with no screen started shows that the countdown opens the quiz only
        // once.
        assertNull(Phone.nextScreen(choose, 1000))
    }

    @Test
    fun tapOnFourOpensFourColoursAtOnceAndStopsTheCountdown() {
        val choose = Phone.choose(context)
        choose.findViewById<View>(R.id.colors4)!!.performClick()
        val learn = shadowOf(choose).nextStartedActivity
        assertFalse(learn.getBooleanExtra("ALL_COLORS", true))
        // Reading with a default of true and getting false shows that tapping four stored
        // allColors as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allColors", true))
        assertTrue(choose.isFinishing)
        // The tap also stopped the countdown, so no second screen starts.
        assertNull(Phone.nextScreen(choose, 3000))
    }
}
