/*
 * Exercises the lucky-draw wheel opened from the main fragment's lucky button, and the flows
 * around it. It covers drawing, the offer of extra draws through an ad video, gold checks on
 * multiplied draws, and loading prize images. Tests compare what the dialogs show with the
 * server's own balance, read through serverGold. openDraw comes before any draw: it waits for all
 * eight prizes and their images, taps the button and returns the LuckyDialog view that later
 * clicks read. prizeShown then moves the clock past the spin and reads the prize dialog.
 */
package com.valrobex.wangzhelibao

import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.feisukj.base.BaseApplication
import com.feisukj.base.util.SPUtil
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.dialog.LuckyDialog
import com.valrobex.wangzhelibao.ui.dialog.Lucky_Add_Dialog
import com.valrobex.wangzhelibao.ui.dialog.Lucky_jiangli_Dialog
import com.valrobex.wangzhelibao.ui.dialog.RushDialog
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import com.valrobex.wangzhelibao.view.luckydraw.RotatePan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import kotlinx.android.synthetic.main.activity_home.*
import java.io.File
import java.net.HttpURLConnection
import java.net.URL


class LuckyDrawTest : AppTest() {
    private fun openDraw(home: HomeActivity): View {
        val main = fragment(home, MainFragment::class.java)
        // The wheel is opened only once there are exactly eight names and no null image, so every
        // sector can be drawn.
        waitUntil("prizes") { main.nameList.size == 8 && main.imageList.all { it != null } }
        click(main.requireView().findViewById(R.id.lucky))
        waitUntil("draw dialog") { dialog(home, LuckyDialog::class.java)?.view != null }
        return dialog(home, LuckyDialog::class.java)!!.requireView()
    }

    /** Spins to the end and answers the prize dialog's body. */
    private fun prizeShown(home: HomeActivity): String {
        // 5000 ms of simulated clock is taken as enough for the spin to stop and the prize dialog
        // to open.
        advance(5000)
        waitUntil("prize dialog") { dialog(home, Lucky_jiangli_Dialog::class.java)?.view != null }
        return dialog(home, Lucky_jiangli_Dialog::class.java)!!.requireView().text(R.id.body_text)
    }

    @Test
    fun noDrawsLeftOffersVideoThenDrawSpinsToServersPrize() {
        val home = launchReady()
        val lucky = openDraw(home)
        assertEquals("当前金币：1000", lucky.text(R.id.gold_num))
        click(lucky.findViewById(R.id.btn))  // no draws yet: the offer opens
        click(dialog(home, Lucky_Add_Dialog::class.java)!!.requireView().findViewById(R.id.yes))
        endVideo(home, true)
        // The video reward grants three draws.
        assertEquals("剩余次数：3", lucky.text(R.id.lucky_num))

        click(lucky.findViewById(R.id.btn))
        // A draw uses one count, so 3 becomes 2 once the server has answered.
        waitUntil("draw answered") { lucky.text(R.id.lucky_num) == "剩余次数：2" }
        val body = prizeShown(home)
        // The draw cost 100 of the starting 1000 gold, so whatever is above 900 is the prize, and
        // 0 means the "谢谢参与" sector.
        val win = serverGold(userId()) - 900
        val name = if (win == 0) "谢谢参与" else "${win}金币"
        assertEquals("\"$name\"", body)
        val sector = fragment(home, MainFragment::class.java).nameList.indexOf(name)
        val rotation = lucky.findViewById<RotatePan>(R.id.rotatePan).rotation
        // Sectors are 45 degrees apart, and the rotation folded into 0..360 must be (8 - sector) %
        // 8 * 45: sector 3 gives 225, sector 0 gives 0. Adding 360 before the second modulo brings
        // a negative rotation back into range.
        assertEquals((8 - sector) % 8 * 45f, (rotation % 360f + 360f) % 360f, 0.5f)
        assertEquals("当前金币：${900 + win}", lucky.text(R.id.gold_num))
    }

    @Test
    fun shortGoldIsRefusedAndKeepsCountDrawDebitsHundredTimesMultiple() {
        val home = launchReady()
        // After this exchange only 400 gold is left, so a 500-gold draw must be refused.
        server(Constants.EXCHANGE, "user_id" to userId(), "commodity_id" to 101)  // 1000 - 600
        // One stored draw makes the draw buttons draw instead of opening the offer.
        SPUtil.getInstance().putInt(Constants.LUCKY_NUM, 1)
        val lucky = openDraw(home)

        click(lucky.findViewById(R.id.moreLucky))  // 5x costs 500
        waitUntil("refusal") { dialog(home, RushDialog::class.java) != null }
        assertEquals("剩余次数：1", lucky.text(R.id.lucky_num))
        assertEquals(400, serverGold(userId()))

        // Three taps bring the multiplier to 3x, so the draw costs 300 of the 400 and leaves 100.
        repeat(3) { click(lucky.findViewById(R.id.beishu)) }
        assertEquals("3x", lucky.text(R.id.beishu))
        click(lucky.findViewById(R.id.moreLucky))
        waitUntil("draw answered") { lucky.text(R.id.lucky_num) == "剩余次数：0" }
        assertEquals("当前金币：100", lucky.text(R.id.gold_num))
        prizeShown(home)
        val after = serverGold(userId())

        // With the count at 0 this tap opens the offer and debits nothing on the server.
        click(lucky.findViewById(R.id.btn))  // the day's draws are used up
        assertNotNull(dialog(home, Lucky_Add_Dialog::class.java))
        assertEquals(after, serverGold(userId()))
    }

    // rebuilt without its caller, the offer would have nowhere to grant the draws
    @Test
    fun addDrawsOfferRebuiltBySystemCloses() = rebuiltDialogCloses {
        // Empty callbacks are enough because only the closing of the rebuilt dialog is checked.
        Lucky_Add_Dialog(object : Lucky_Add_Dialog.AddCallback {
            override fun addCallback() {}
            override fun noWatch() {}
            override fun adError() {}
        })
    }

    @Test
    fun drawTappedBeforeThePrizesCameOpensOnceTheyHave() {
        // Launching while the server is stopped makes the first prize load fail with the "无法连接服务器"
        // toast.
        StandInServer.stop()
        val home = launchHome(login = false)
        waitUntil("offline") { ShadowToast.getTextOfLatestToast() == "无法连接服务器" }
        StandInServer.start()
        val lucky = fragment(home, MainFragment::class.java).requireView().findViewById<View>(R.id.lucky)
        // openDraw below then shows that the dialog does open once the prizes have arrived.
        repeat(2) { click(lucky) } // not loaded yet: each tap asks for the prizes again
        home.viewpager.currentItem = 2 // the My tab logs the visitor in
        waitUntil("visitor login") { userId() != 0 }
        openDraw(home)
    }

    @Test
    fun prizeImageSentWithoutALengthLoads() {
        // The image bytes are fetched from the app's server so the local server can send them
        // again.
        val png = URL("${Constants.BaseUrl}/img/prize.png").readBytes()
        // Port 0 lets the system choose a free loopback port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A response length of 0 makes the JDK server send a chunked body with no Content-Length,
        // and getBitmap must still decode it.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(png) } } // chunked
        server.start()
        try {
            assertNotNull(MainFragment().getBitmap("http://localhost:${server.address.port}/prize.png"))
        } finally {
            // A stop delay of 0 frees the port at once, even when the assertion fails.
            server.stop(0)
        }
    }
}
