package en.kve.free.learncolor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Field
import java.time.Duration

/** The phone's part, for the tests and StartApp: sounds, the app's clock, and screen after screen. */
object Phone {
    val players = mutableListOf<ShadowMediaPlayer>()

    /** Every sound lasts a second; a player used in a state that Android refuses fails the run. */
    fun reset() {
        players.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT
            players.add(shadow)
        }
        BillingClient.forgetPurchases()
        helper.set(null, null)
    }

    /** PurchaseHelper's single instance, which lives as long as the process. */
    val helper: Field = PurchaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }

    fun launcher(context: Context): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    /** Launches the app and goes on from the splash to the choose screen. */
    fun choose(context: Context): ChooseActivity = open(nextScreen(open(launcher(context)))!!)

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Lets the app run, its clock with real time, until it starts another screen; null if it starts none. */
    fun nextScreen(activity: Activity, millis: Long = 5000): Intent? {
        for (t in 0 until millis step 100) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
        }
        return null
    }

    /** The sounds that play one after the other from now until silence, without the ".mp3". */
    fun heard(context: Context): List<String> {
        val names = context.assets.list("")!!.filter { it.endsWith(".mp3") }
            .associateBy { DataSource.toDataSource(context.assets.openFd(it)) }
        val heard = mutableListOf<String>()
        while (true) {
            val playing = players.filter { it.state == ShadowMediaPlayer.State.STARTED }
            assertTrue("two sounds at once", playing.size <= 1)
            if (playing.isEmpty()) return heard
            heard.add(names.getValue(playing[0].dataSource).removeSuffix(".mp3"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
    }
}
