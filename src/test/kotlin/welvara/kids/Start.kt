package welvara.kids

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: runs the app under Robolectric, its host here. With no -Dactivity it starts the
 * launcher; otherwise the named activity, with extras given as `am start` takes them
 * (-Dextras="--es key text --ei key 3 --ez key true"). It follows the screens that each one starts,
 * prints the texts visible on the last, and writes its screenshot to target/screen.png. Each screen is
 * shown in the orientation that it asks for, 800×400 dp in landscape or 400×800 dp upright.
 */
fun main() {
    val result = JUnitCore.runClasses(StartRunner::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Android runs the libraries' startup provider (WorkManager's among them) as the app starts;
        // Robolectric leaves that to the host.
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
        val name = System.getProperty("activity").orEmpty()
        var intent = if (name.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        val args = System.getProperty("extras").orEmpty().split(" ").filter { it.isNotBlank() }
        for (i in args.indices step 3) when (args[i]) {
            "--es" -> intent.putExtra(args[i + 1], args[i + 2])
            "--ei" -> intent.putExtra(args[i + 1], args[i + 2].toInt())
            "--ez" -> intent.putExtra(args[i + 1], args[i + 2].toBoolean())
        }
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            turn(app.packageManager.getActivityInfo(intent.component!!, 0).screenOrientation)
            val controller = Robolectric.buildActivity(cls, intent).setup()
            // A screen that asks for its orientation in code is turned as a device turns it.
            if (turn(controller.get().requestedOrientation)) controller.configurationChange().visible()
            activity = controller.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(activity).nextStartedActivity ?: break
            println("started " + intent.component!!.className)
        }
        println("screen: " + activity.javaClass.name)
        val root = activity.window.decorView
        texts(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog:"); texts(it.window!!.decorView) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private var screen = ""

    /** Shows the screen as a phone turned the way [orientation] asks; false if it asks nothing new. */
    private fun turn(orientation: Int): Boolean {
        val next = when {
            ActivityInfo.isFixedOrientationLandscape(orientation) -> "w800dp-h400dp-land"
            ActivityInfo.isFixedOrientationPortrait(orientation) -> "w400dp-h800dp-port"
            else -> return false
        }
        if (next == screen) return false
        screen = next
        RuntimeEnvironment.setQualifiers(next)
        return true
    }

    private fun texts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
