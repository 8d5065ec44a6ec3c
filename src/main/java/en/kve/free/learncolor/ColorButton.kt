/*
 * Builds a square image button that shows one ColorEnum as its background and reports clicks to
 * its LearnActivity.
 */
package en.kve.free.learncolor

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton

class ColorButton(context:LearnActivity) : AppCompatImageButton(context) {
    private lateinit var colorValue:ColorEnum
    init {
        scaleType = ImageView.ScaleType.FIT_XY
        // The activity is the click listener for every button it creates.
        setOnClickListener(context)
    }

    var color:ColorEnum
        get() = colorValue
        set(c) {
            setBackgroundColor(c.color)
            colorValue=c
        }

    fun refreshColor() {
        // Reassigning runs the setter and reapplies the background. This throws if color was never
        // set.
        color = color
    }
}
