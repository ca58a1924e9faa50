package br.com.selrotra.abmcontrol

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the host's part for tests: starts the app from the manifest's launcher intent, runs the
 * main looper while the app works, and starts each activity the app asks for.
 */
object AppRobot {

    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    fun start(intent: Intent = launcherIntent()): Activity {
        installProviders()
        return startActivity(intent)
    }

    /** Android creates the manifest's content providers as the app starts (Picasso's among them); Robolectric does not. */
    @Suppress("UNCHECKED_CAST")
    private fun installProviders() {
        val context = RuntimeEnvironment.getApplication()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** The controller of each activity started here, to drive its later lifecycle (pause, stop, restart). */
    val controllers = java.util.WeakHashMap<Activity, ActivityController<Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun startActivity(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        return controller.get().also { controllers[it] = controller }
    }

    /** Recreates the activity as Android does on a configuration change: its state saved, then restored. */
    fun recreate(activity: Activity): Activity {
        val controller = controllers.remove(activity)!!.recreate()
        return controller.get().also { controllers[it] = controller }
    }

    /**
     * Pauses the activities still in front, as when the user leaves the app: their MQTT clients
     * disconnect instead of reconnecting later to another test's broker.
     */
    fun leaveApp() {
        controllers.toList().forEach { (activity, controller) ->
            if ((activity as? LifecycleOwner)?.lifecycle?.currentState == Lifecycle.State.RESUMED) controller.pause()
        }
        controllers.clear()
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or time runs out. */
    fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /** Waits for the activity to start another one, then creates that one as Android would. */
    fun next(from: Activity, seconds: Int = 60): Activity {
        var intent: Intent? = null
        waitUntil(seconds) { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertNotNull(intent)
        return startActivity(intent!!)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
