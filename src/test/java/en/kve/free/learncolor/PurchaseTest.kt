/*
 * Robolectric tests of buying the twelve-colour set from the choose screen, driven through Phone
 * and the billing stub. The stub declines a purchase flow unless BillingClient.payNextFlow was
 * called first. Purchases it records outlive the activities for the rest of the run, and
 * Phone.reset forgets them and clears PurchaseHelper's instance before each test. A purchase must
 * show up as the ALL_COLORS extra, the BOUGHT preference, an acknowledgement and a hidden price.
 */
package en.kve.free.learncolor

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Phone.reset()

    private fun tapTwelve(choose: ChooseActivity) = choose.findViewById<View>(R.id.colors12)!!.performClick()

    @Test
    fun declinedPurchaseStopsTheCountdownAndStaysOnChoose() {
        val choose = Phone.choose(context)
        tapTwelve(choose)
        // Three seconds without a new screen shows that the declined tap stopped the countdown,
        // which would otherwise open four colours within that time.
        assertNull(Phone.nextScreen(choose, 3000))
        assertFalse(choose.isFinishing)
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.price)!!.visibility)
    }

    @Test
    fun purchaseIsAcknowledgedRememberedAndOpensTwelveColoursNowAndAtTheNextLaunch() {
        BillingClient.payNextFlow()
        val choose = Phone.choose(context)
        tapTwelve(choose)
        // This is read right after the tap, because the stub's paid flow calls the listener inside
        // launchBillingFlow and the learn screen is expected to be started already.
        val learn = shadowOf(choose).nextStartedActivity
        assertTrue(learn.getBooleanExtra("ALL_COLORS", false))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BOUGHT", false))
        // A fresh client still sees the purchase, because the stub keeps owned purchases in its
        // companion object.
        val purchases = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
            .queryPurchases(BillingClient.SkuType.INAPP).purchasesList!!
        assertTrue(purchases.single().isAcknowledged)
        assertEquals(12, Phone.open<LearnActivity>(learn).findViewById<ViewGroup>(R.id.buttons)!!.childCount)

        // A second launch in the same run must hide the price and open all colours straight from
        // the twelve button.
        val next = Phone.choose(context)
        assertEquals(View.GONE, next.findViewById<View>(R.id.price)!!.visibility)
        tapTwelve(next)
        assertTrue(shadowOf(next).nextStartedActivity.getBooleanExtra("ALL_COLORS", false))
    }

    @Test
    fun ownedPurchaseFoundAfterReinstallCountsDownToAllColoursOnTheFullBar() {
        BillingClient.payNextFlow()
        val first = Phone.choose(context)
        tapTwelve(first)
        shadowOf(first).nextStartedActivity
        // Clearing the preferences and PurchaseHelper's instance leaves only the stub's owned
        // purchase, as after a reinstall, so the app must find the purchase from billing alone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        Phone.helper.set(null, null)
        val next = Phone.choose(context)
        assertEquals(View.GONE, next.findViewById<View>(R.id.price)!!.visibility)
        assertTrue(Phone.nextScreen(next, 3000)!!.getBooleanExtra("ALL_COLORS", false))
        // After the reinstall, the countdown must fill the full bar, not the free one.
        assertEquals(100, next.findViewById<ProgressBar>(R.id.fullProgress)!!.progress)
    }
}
