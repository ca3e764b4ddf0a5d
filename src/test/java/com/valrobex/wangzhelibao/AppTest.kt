package com.valrobex.wangzhelibao

import android.app.Activity
import android.os.Looper
import android.view.View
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

    /** Starts the app from its launcher, as Android does, and waits for the visitor login. */
    fun launchHome(): HomeActivity {
        val splash = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
        val started = shadowOf(splash).nextStartedActivity
        val home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        waitUntil("visitor login") { userId() != 0 }
        return home
    }

    fun userId() = SPUtil.getInstance().getInt(Constants.USER_ID)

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
}
