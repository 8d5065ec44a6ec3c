package en.kve.free.learncolor

import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.media.MediaPlayer
import android.util.Log

import java.util.concurrent.LinkedBlockingDeque

/**
 * Speaks a phrase by queuing asset sound descriptors in toPlay and playing them back to back on
 * two MediaPlayers: one plays while the other prepares the following sound, and the two swap roles
 * after each sound ends.
 */
class Talker {

    private val TAG = "TALKER"

    private lateinit var soundWhereIs: AssetFileDescriptor
    private lateinit var soundItIs: AssetFileDescriptor
    private lateinit var soundCrash: AssetFileDescriptor
    private lateinit var soundYes: AssetFileDescriptor
    private lateinit var soundNo: AssetFileDescriptor
    private val colors = mutableMapOf<ColorEnum, AssetFileDescriptor>()
    /**
     * True while nextPlayer has been given the next queued sound.
     */
    private var nextToPlay = false
    // Whether nextPlayer has finished preparing, and whether mainPlayer is to start once it has.
    private var nextPrepared = false
    private var startWhenPrepared = false
    // The following sound is prepared on a second player while the current one plays
    private var mainPlayer = MediaPlayer()
    private var nextPlayer = MediaPlayer()

    /**
     * Each phrase method clears this queue before filling it, so a new phrase replaces whatever
     * part of an earlier phrase has not yet been handed to a player.
     */
    val toPlay = LinkedBlockingDeque<AssetFileDescriptor?>()

    fun whereIs(color: ColorEnum) {
        toPlay.clear()
        toPlay.add(soundWhereIs)
        toPlay.add(colors[color])
        play()
    }

    /**
     * Plays the crash sound, then the sound for the "it is" phrase with the bad color, then the
     * sound for the "no" phrase with the right color.
     */
    fun no(bad: ColorEnum, right: ColorEnum) {
        toPlay.clear()
        toPlay.add(soundCrash)
        toPlay.add(soundItIs)
        toPlay.add(colors[bad])
        toPlay.add(soundNo)
        toPlay.add(colors[right])
        play()
    }

    fun yes(color: ColorEnum) {
        toPlay.clear()
        toPlay.add(soundYes)
        toPlay.add(colors[color])
        play()
    }

    /**
     * Must run before any phrase method or release, because the sound fields are lateinit. Both
     * players get the same listeners because they swap roles during playback.
     */
    fun loadSounds(allColors: Boolean, assets: AssetManager) {
        soundWhereIs = assets.openFd("whereis.mp3")
        soundItIs = assets.openFd("itis.mp3")
        soundCrash = assets.openFd("crash.mp3")
        soundYes = assets.openFd("yes.mp3")
        soundNo = assets.openFd("no.mp3")
        addSound(ColorEnum.RED, assets.openFd("color_red.mp3"))
        addSound(ColorEnum.BLUE, assets.openFd("color_blue.mp3"))
        addSound(ColorEnum.GREEN, assets.openFd("color_green.mp3"))
        addSound(ColorEnum.YELLOW, assets.openFd("color_yellow.mp3"))
        if (allColors) {
            addSound(ColorEnum.ORANGE, assets.openFd("color_orange.mp3"))
            addSound(ColorEnum.BROWN, assets.openFd("color_brown.mp3"))
            addSound(ColorEnum.WHITE, assets.openFd("color_white.mp3"))
            addSound(ColorEnum.BLACK, assets.openFd("color_black.mp3"))
            addSound(ColorEnum.GREY, assets.openFd("color_grey.mp3"))
            addSound(ColorEnum.PINK, assets.openFd("color_pink.mp3"))
            addSound(ColorEnum.VIOLET, assets.openFd("color_violet.mp3"))
            addSound(ColorEnum.TURQUOISE, assets.openFd("color_turquoise.mp3"))
        }
        mainPlayer.setOnCompletionListener {
            nextSound()
        }
        nextPlayer.setOnCompletionListener {
            nextSound()
        }
        mainPlayer.setOnPreparedListener { prepared(it) }
        nextPlayer.setOnPreparedListener { prepared(it) }
    }

    /**
     * Prepares the first sound synchronously so it can start at once. The second sound is prepared
     * asynchronously on nextPlayer, so preparing it does not hold up the first. Does nothing when
     * the queue is empty.
     */
    private fun play() {
        if (toPlay.isEmpty()) {
            return
        }
        if (mainPlayer.isPlaying) {
            mainPlayer.stop()
        }
        mainPlayer.reset()
        mainPlayer.setDataSource(toPlay.poll()!!)
        mainPlayer.prepare()
        // Clears the flags left over from any phrase that was cut off.
        nextToPlay = false
        startWhenPrepared = false
        if (!toPlay.isEmpty()) {
            nextToPlay = true
            nextPrepared = false
            if (nextPlayer.isPlaying) {
                nextPlayer.stop()
            }
            nextPlayer.reset()
            nextPlayer.setDataSource(toPlay.poll()!!)
            nextPlayer.prepareAsync()
        }
        mainPlayer.start()
    }

    /**
     * Runs when the current sound completes. For a five-sound phrase, play takes sounds 1 and 2,
     * and each completion then swaps the players and hands one more sound (3, 4, then 5) to the
     * idle player.
     */
    private fun nextSound() {
        mainPlayer.stop()
        mainPlayer.reset()
        // After the swap, the player that just finished is reset and becomes nextPlayer, ready for
        // the following sound.
        if (nextToPlay) {
            // If the sound is still preparing, prepared() starts it once it is ready.
            if (nextPrepared) nextPlayer.start() else startWhenPrepared = true
            val temp = mainPlayer
            mainPlayer = nextPlayer
            nextPlayer = temp
        }
        nextToPlay = false
        if (!toPlay.isEmpty()) {
            nextToPlay = true
            nextPrepared = false
            nextPlayer.setDataSource(toPlay.poll()!!)
            nextPlayer.prepareAsync()
        }
    }

    /** The next sound may finish preparing after the current one has ended; then it starts here. */
    private fun prepared(player: MediaPlayer) {
        // The player still awaited after a swap is now mainPlayer, so preparation finishing there
        // falls to the else branch.
        if (player === nextPlayer) {
            nextPrepared = true
        } else if (startWhenPrepared) {
            startWhenPrepared = false
            player.start()
        }
    }

    private fun addSound(color: ColorEnum, sound: AssetFileDescriptor) {
        colors[color] = sound
    }

    /**
     * Closes every descriptor and releases both players, logging any exception.
     */
    fun release() {
        try {
            soundWhereIs.close()
            soundItIs.close()
            soundNo.close()
            soundYes.close()
            soundCrash.close()
            for (descriptor in colors.values) {
                descriptor.close()
            }
            mainPlayer.release()
            nextPlayer.release()
        } catch (e : Exception) {
            Log.e(TAG, "Cannot release mediaPlayer")
        }
    }

}
