package en.kve.free.learncolor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app from its launcher on Robolectric's phone and lets it run by itself: for each
 * screen it prints the activity's name and saves a picture of it in target/. Run it alone with
 * `mvn test -Dtest=StartApp`; a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Phone.reset()
        var intent = Phone.launcher(RuntimeEnvironment.getApplication())
        while (true) {
            val activity: Activity = Phone.open(intent)
            val name = activity.javaClass.simpleName
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $name (picture in target/$name.png)")
            intent = Phone.nextScreen(activity) ?: break
        }
    }
}
