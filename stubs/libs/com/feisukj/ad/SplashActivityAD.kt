// Stand-in for the ad SDK's splash-ad screen: it shows no ad and goes straight to the home screen.
package com.feisukj.ad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.feisukj.base.ActivityEntrance

class SplashActivityAD : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityEntrance.HomeActivity.getCls()?.let { startActivity(Intent(this, it)) }
        finish()
    }
}
