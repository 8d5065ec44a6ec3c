/*
 * Runs the colour quiz. onCreate loads the sounds for four or all colours, puts one ColorButton
 * per colour into the grid and asks for a random colour. onClick takes the tapped ColorButton: a
 * right tap has Talker say yes and schedules the next question on the handler, and a wrong tap has
 * it say no. onDestroy clears any pending question before Talker releases its sounds.
 */
package en.kve.free.learncolor

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.app.AppCompatActivity

class LearnActivity : AppCompatActivity(), View.OnClickListener {
    private val talker = Talker()
    private val handler = Handler()
    private lateinit var colors: List<ColorEnum>
    private lateinit var right: ColorEnum

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn)
        // A missing ALL_COLORS extra counts as false, so only four colours are used.
        val allColors = intent.getBooleanExtra("ALL_COLORS", false)
        talker.loadSounds(allColors, assets)
        // The same colours that Talker loaded: the first four, or all of them.
        colors = if (allColors) ColorEnum.values().toList() else ColorEnum.values().take(4)
        val buttons = findViewById<GridLayout>(R.id.buttons)
        for (c in colors) {
            val button = ColorButton(this)
            button.color = c
            // Weight 1 on both row and column with a zero width and height makes the grid share
            // its space equally among the buttons, whether there are 4 or 12.
            val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            params.width = 0
            params.height = 0
            buttons.addView(button, params)
        }
        ask()
    }

    override fun onAttachedToWindow() = window.hideSystemBars()

    private fun ask() {
        // random may pick the same colour as the last question.
        right = colors.random()
        talker.whereIs(right)
    }

    override fun onClick(v: View) {
        val tapped = (v as ColorButton).color
        if (tapped == right) {
            talker.yes(right)
            // The next question comes once "yes" and the colour are heard.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ ask() }, 2500)
        } else {
            talker.no(tapped, right)
        }
    }

    override fun onDestroy() {
        // Without this, a question pending from a right tap could run after Talker has been
        // released.
        handler.removeCallbacksAndMessages(null)
        talker.release()
        super.onDestroy()
    }
}
