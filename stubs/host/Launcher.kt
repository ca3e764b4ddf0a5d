// Host stand-in: Robolectric plays Android's part in starting the app. It builds the launcher activity,
// follows the intent it starts to HomeActivity, idles the main looper until the home screen shows the
// goods that the stand-in server served, prints the texts on screen and saves a screenshot.
// Run by the README's start command (`-Dtest=Launcher`); not one of the tests.
package standin.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.ad.SplashActivityAD
import com.valrobex.wangzhelibao.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import standin.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        StandInServer.start()
        // the app runs endless animations (the floating gold balls, the scrolling liveness feed):
        // frames move only as the clock is advanced, a little at a time
        ShadowChoreographer.setPaused(true)
        val splash = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val next = Class.forName(intent.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(next, intent).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val goods = home.window.decorView.findViewById<RecyclerView>(R.id.recyclerview)
            if ((goods?.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val root = home.window.decorView
        println("== ${home.javaClass.simpleName}: texts on screen")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream(File("target/home.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/home.png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
