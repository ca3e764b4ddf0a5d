package com.valrobex.wangzhelibao

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.valrobex.wangzhelibao.bean.NowHaveBean
import com.valrobex.wangzhelibao.ui.dialog.AdVideoDialog
import com.valrobex.wangzhelibao.ui.fragment.MainFragment
import com.valrobex.wangzhelibao.ui.fragment.MainItemFragment
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.feisukj.ad.SplashActivityAD
import com.feisukj.base.util.SPUtil
import com.valrobex.wangzhelibao.ui.activity.HomeActivity
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standin.server.StandInServer
import java.time.Duration

/** Runs the app against the stand-in server; frames move only as the clock is advanced. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServer() {
        StandInServer.start()
        ShadowChoreographer.setPaused(true)
    }

    /** Advances the main looper's clock by [ms], running what falls due. */
    fun advance(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app run (clock and network) until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            advance()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The Home screen's controller, from the last launchHome(), e.g. to leave it. */
    lateinit var homeCtrl: ActivityController<HomeActivity>

    /** Lets replies already asked for come in: half a second of network, and [ms] of clock per step. */
    fun settle(ms: Long = 20) = repeat(10) { Thread.sleep(50); advance(ms) }

    /** Starts the app from its launcher, as Android does, and waits for the visitor login (if [login]). */
    fun launchHome(login: Boolean = true): HomeActivity {
        val splash = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        homeCtrl = Robolectric.buildActivity(HomeActivity::class.java, started).setup()
        val home = homeCtrl.get()
        if (login) waitUntil("visitor login") { userId() != 0 }
        return home
    }

    fun userId() = SPUtil.getInstance().getInt(Constants.USER_ID)

    /** A plain screen to show a dialog on. */
    fun host(): ActivityController<FragmentActivity> = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    /** Re-creates the screen from its saved state, as the system does after a rotation or a process restore. */
    fun <T : Activity> recreate(c: ActivityController<T>): T {
        val saved = Bundle()
        c.pause().stop().saveInstanceState(saved).destroy()
        return Robolectric.buildActivity(c.get().javaClass, c.intent).setup(saved).get().also { advance() }
    }

    /** Shows the dialog [make] builds on a plain screen, re-creates the screen, and waits until the rebuilt dialog has closed. */
    fun rebuiltDialogCloses(make: (FragmentActivity) -> DialogFragment) {
        val host = host()
        val shown = make(host.get()).also { it.show(host.get().supportFragmentManager, "") }
        advance()
        val again = recreate(host)
        waitUntil("rebuilt ${shown.javaClass.simpleName} closed") { dialog(again, shown.javaClass) == null }
    }

    /** Starts the activity that [from] started last. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        require(intent.component?.className == cls.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The shown dialog of [cls] anywhere in the activity's fragment tree, or null. */
    fun <T : DialogFragment> dialog(activity: FragmentActivity, cls: Class<T>): T? =
        find(activity.supportFragmentManager, cls)

    private fun <T : Fragment> find(fm: FragmentManager, cls: Class<T>): T? {
        for (f in fm.fragments) {
            if (cls.isInstance(f) && f.isAdded) return cls.cast(f)
            if (f.isAdded) find(f.childFragmentManager, cls)?.let { return it }
        }
        return null
    }

    fun <T : Fragment> fragment(activity: FragmentActivity, cls: Class<T>): T = find(activity.supportFragmentManager, cls)!!

    fun click(view: View?) {
        view!!.performClick()
        advance()
    }

    /** Plain HTTP to the stand-in server: GET [key] without fields, else POST the form with api=[key]. */
    fun server(key: String, vararg fields: Pair<String, Any>): String {
        val c = URL("${Constants.BaseUrl}/$key").openConnection() as HttpURLConnection
        if (fields.isNotEmpty()) {
            c.doOutput = true
            val form = (listOf("api" to key) + fields).joinToString("&") { "${it.first}=${URLEncoder.encode("${it.second}", "UTF-8")}" }
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        return c.inputStream.use { String(it.readBytes()) }
    }

    fun serverPost(key: String, vararg fields: Pair<String, Any>): JsonObject = JsonParser().parse(server(key, *fields)).asJsonObject

    fun nowHave(userId: Int) = Gson().fromJson(server(Constants.NOWHAVE, "user_id" to userId), NowHaveBean::class.java).data!!

    /** The user's gold on the server. */
    fun serverGold(userId: Int) = nowHave(userId).usable_goldcoin

    /** Pulls the list up to load more (or down to refresh), once it is at rest. */
    fun pull(smart: SmartRefreshLayout, loadMore: Boolean = true) {
        waitUntil("list at rest") { smart.state == RefreshState.None }
        if (loadMore) smart.autoLoadMore() else smart.autoRefresh()
    }

    /** The view of the row at [pos] once the list has laid it out. */
    fun row(list: RecyclerView, pos: Int): android.view.View {
        list.scrollToPosition(pos)
        waitUntil("row $pos") { list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The text of view [id] in dialog [d]. */
    fun text(d: DialogFragment, id: Int) = d.requireView().text(id)

    /** Waits for a shown dialog of [cls] (with its view, meeting [cond]) in [activity]. */
    fun <T : DialogFragment> shown(activity: FragmentActivity, cls: Class<T>, cond: (T) -> Boolean = { true }): T {
        var d: T? = null
        waitUntil(cls.simpleName) { dialog(activity, cls)?.takeIf { it.view != null && cond(it) }.also { d = it } != null }
        return d!!
    }

    /** The goods page of category [id] on the Home tab, once its first page has loaded. */
    fun goodsPage(home: FragmentActivity, id: Int): MainItemFragment {
        val main = fragment(home, MainFragment::class.java)
        lateinit var page: MainItemFragment
        waitUntil("category $id") {
            main.childFragmentManager.fragments.filterIsInstance<MainItemFragment>()
                .find { it.requireArguments().getInt("id_key") == id && it.view != null }?.also { page = it } != null
        }
        waitUntil("goods of category $id") { page.goods().adapter!!.itemCount > 0 }
        return page
    }

    fun MainItemFragment.goods() = requireView().findViewById<RecyclerView>(R.id.recyclerview)

    /** launchHome(), then waits for the bundled video that the ad fallback plays. */
    fun launchReady(): HomeActivity {
        val home = launchHome()
        waitUntil("video copied") { !SPUtil.getInstance().getBoolean("import", true) }
        return home
    }

    /** Ends the fallback video (AdVideoDialog): played to the end, or closed early. */
    fun endVideo(activity: FragmentActivity, watched: Boolean) {
        waitUntil("video dialog") { dialog(activity, AdVideoDialog::class.java)?.view != null }
        val v = dialog(activity, AdVideoDialog::class.java)!!.requireView()
        if (watched) shadowOf(v.findViewById<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(null)
        else v.findViewById<View>(R.id.close).performClick()
        advance()
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The My tab's task rows, each bound by the app's TaskAdapter, once the list has loaded. */
    fun taskRows(my: MyFragment) = rows(my.requireView().findViewById(R.id.recyclerview))

    /** A list's rows, each made and bound by the list's own adapter (pages off screen are not laid out). */
    fun rows(list: RecyclerView): List<View> {
        val a = list.adapter!!
        waitUntil("list filled") { a.itemCount > 0 }
        return (0 until a.itemCount).map { a.createViewHolder(list, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
    }

    fun taskRow(my: MyFragment, name: String) = taskRows(my).single { it.text(R.id.name1) == name }
}
