// Host stand-in: Robolectric plays Android's part in starting the app. It builds the launcher activity,
// follows the intent it starts to HomeActivity, idles the main looper until the home screen shows the
// goods that the stand-in server served, prints the texts on screen and saves a screenshot.
// Run by the README's start command (`-Dtest=Launcher`); not one of the tests.
package standin.host

import android.graphics.Bitmap
import android.graphics.Canvas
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
import standin.server.StandInServer
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        StandInServer.start()
        val splash = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
        val intent = shadowOf(splash).nextStartedActivity
        val home = Robolectric.buildActivity(Class.forName(intent.component!!.className), intent)
            .setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val goods = home.window.decorView.findViewById<RecyclerView>(R.id.recyclerview)
            if ((goods?.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = home.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.width, root.height)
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
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
