/*
 * Lists twelve named colours, each with an opaque ARGB int from Color.rgb, which ColorButton uses
 * as its background.
 */
package en.kve.free.learncolor

import android.graphics.Color

enum class ColorEnum(val color:Int) {
    RED(Color.rgb(255,0,0)),
    BLUE(Color.rgb(0,0,255)),
    GREEN(Color.rgb(0,255,0)),
    YELLOW(Color.rgb(255,255,0)),
    ORANGE(Color.rgb(255,140,0)),
    BROWN(Color.rgb(139, 69, 19)),
    WHITE(Color.rgb(255,255,255)),
    BLACK(Color.rgb(0,0,0)),
    GREY(Color.rgb(150, 150, 150)),
    PINK(Color.rgb(255, 20, 147)),
    VIOLET(Color.rgb(148, 0, 211)),
    TURQUOISE(Color.rgb(0, 255, 255)),
}
