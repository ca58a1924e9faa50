package br.com.selrotra.abmcontrol

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

/**
 * The README's start command (mvn test -Dtest=AppHost): starts the stub server and broker, then
 * runs the app in its host from the launcher intent and saves a PNG of each screen it reaches in
 * target/screens. With -Dabm.login=user:password it types them into the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {

    private var count = 0

    @Test
    fun run() {
        val server = StubServer(8480, 1883)
        server.start()
        System.setProperty("abm.server", server.urlBase)
        try {
            val splash = AppRobot.start()
            save(splash)
            var screen = AppRobot.next(splash)
            save(screen)
            System.getProperty("abm.login")?.split(":", limit = 2)?.let { (user, password) ->
                screen.findViewById<EditText>(R.id.usernameLogin).setText(user)
                screen.findViewById<EditText>(R.id.passwordLogin).setText(password)
                screen.findViewById<android.view.View>(R.id.loginButton).performClick()
                screen = AppRobot.next(screen)
                repeat(30) { AppRobot.idle(); Thread.sleep(100) }
                save(screen)
            }
        } finally {
            server.stop()
        }
    }

    private fun save(activity: Activity) {
        AppRobot.idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${++count}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
