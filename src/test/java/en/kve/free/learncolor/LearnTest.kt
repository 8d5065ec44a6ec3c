/*
 * Robolectric tests of the quiz screen with four colours, each building LearnActivity through the
 * lazy controller after Phone.reset has made every sound last a second. Phone.heard steps the main
 * looper one second per sound and returns the sound names. A question therefore shows up as
 * "whereis" followed by the asked colour's sound name, and the tests use that name to find the
 * right and wrong buttons.
 */
package en.kve.free.learncolor

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LearnTest {
    private val context = RuntimeEnvironment.getApplication()
    private val controller by lazy {
        Robolectric.buildActivity(LearnActivity::class.java, Intent(context, LearnActivity::class.java).putExtra("ALL_COLORS", false))
    }

    @Before
    fun reset() = Phone.reset()

    private fun buttons(): List<ColorButton> {
        val grid = controller.get().findViewById<ViewGroup>(R.id.buttons)!!
        return (0 until grid.childCount).map { grid.getChildAt(it) as ColorButton }
    }

    /**
     * Gives the asset name without ".mp3" for a colour; for example, a constant named BLUE would
     * give "color_blue".
     */
    private fun sound(color: ColorEnum) = "color_" + color.name.lowercase()

    @Test
    fun rightTapSaysYesAndAsksAgain() {
        controller.setup()
        assertEquals(ColorEnum.values().take(4), buttons().map { it.color })
        val asked = Phone.heard(context)
        assertEquals("whereis", asked[0])
        buttons().first { sound(it.color) == asked[1] }.performClick()
        assertEquals(listOf("yes", asked[1]), Phone.heard(context))
        // heard has already stepped 2000 ms past the tap, one second each for "yes" and the
        // colour, so 500 ms more reaches the 2500 ms delay and the next question plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("whereis", Phone.heard(context)[0])
    }

    @Test
    fun wrongTapSaysNoAndCutsOffTheEarlierPhraseThenPlayersAreReleased() {
        controller.setup()
        val right = Phone.heard(context)[1]
        val wrong = buttons().filter { sound(it.color) != right }
        wrong[0].performClick()
        // The first wrong tap's sounds are half a second in when the second tap comes, so the
        // second tap must cut them off; heard also fails if two players are started at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        wrong[1].performClick()
        assertEquals(listOf("crash", "itis", sound(wrong[1].color), "no", right), Phone.heard(context))
        controller.destroy()
        // END is the state of a released MediaPlayer, so every player created during the test must
        // have been released by onDestroy.
        assertTrue(Phone.players.all { it.state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun shortSoundWaitsForTheNextToPrepare() {
        val whereIs = DataSource.toDataSource(context.assets.openFd("whereis.mp3"))
        // whereis lasts 100 ms, while every other sound takes 500 ms to prepare, so the colour's
        // player is not ready when whereis ends; the colour must still follow it.
        ShadowMediaPlayer.setMediaInfoProvider {
            if (it == whereIs) ShadowMediaPlayer.MediaInfo(100, 0) else ShadowMediaPlayer.MediaInfo(1000, 500)
        }
        controller.setup()
        val asked = Phone.heard(context)
        assertEquals("whereis", asked[0])
        assertTrue(asked[1] in buttons().map { sound(it.color) })
    }
}
