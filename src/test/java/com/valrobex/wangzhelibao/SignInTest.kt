package com.valrobex.wangzhelibao

import com.feisukj.base.util.SPUtil
import com.valrobex.wangzhelibao.ui.dialog.Gold_RewardDialog
import com.valrobex.wangzhelibao.ui.dialog.SignDialog
import com.valrobex.wangzhelibao.ui.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {
    @Test
    fun nextLaunchOffersSignInAndSigningPaysTheDaysAward() {
        // The dialog is checked only on the second launch.
        launchHome()  // the first launch registers the visitor
        val home = launchHome()
        waitUntil("sign dialog") { dialog(home, SignDialog::class.java)?.view != null }
        val sign = dialog(home, SignDialog::class.java)!!.requireView()
        // Before signing, the streak is shown as 0 days.
        assertEquals("已连续签到0天", sign.text(R.id.tv_sign_day))
        click(sign.findViewById(R.id.sign))
        waitUntil("award") { dialog(home, Gold_RewardDialog::class.java)?.view != null }
        assertEquals("50", dialog(home, Gold_RewardDialog::class.java)!!.requireView().text(R.id.gold_num))
        assertEquals("已连续签到1天", sign.text(R.id.tv_sign_day))
        assertEquals("已签到", sign.text(R.id.sign))
        // 1000 starting gold plus the 50 award gives 1050.
        assertEquals(1050, serverGold(userId()))
    }

    @Test
    fun signedTodayIsNotOfferedOnRelaunchAndSecondSignInIsRefused() {
        val home = launchHome()
        val my = fragment(home, MyFragment::class.java)
        click(my.requireView().findViewById(R.id.sign))
        waitUntil("sign dialog") { dialog(home, SignDialog::class.java)?.view != null }
        click(dialog(home, SignDialog::class.java)!!.requireView().findViewById(R.id.sign))
        waitUntil("signed") { dialog(home, Gold_RewardDialog::class.java) != null }

        // Clears the local signed flag, so the relaunch has to learn from the server that today is
        // already signed.
        SPUtil.getInstance().putBoolean(Constants.USER_IS_SIGN, false)
        val again = launchHome()
        // The flag turning true again shows that the relaunch has loaded the sign-in state, and
        // only then is the dialog's absence checked.
        waitUntil("sign-in state") { SPUtil.getInstance().getBoolean(Constants.USER_IS_SIGN) }
        assertNull(dialog(again, SignDialog::class.java))

        // Opens the dialog again from the first home screen's My tab.
        click(my.requireView().findViewById(R.id.sign))
        waitUntil("sign dialog") { dialog(home, SignDialog::class.java)?.view != null }
        val sign = dialog(home, SignDialog::class.java)!!.requireView()
        assertEquals("已签到", sign.text(R.id.sign))
        click(sign.findViewById(R.id.sign))
        assertEquals("你今天已经签过到了", ShadowToast.getTextOfLatestToast())
        // The refused second sign-in leaves the gold at 1050.
        assertEquals(1050, serverGold(userId()))
    }
}
