/*
 * Shows a user's profile, decoded from JSON passed in the launching intent, and lets the user
 * change the nickname, bind a phone or WeChat account, or upload an image. initView does all the
 * setup: it registers with WeChat first, fills the labels from the parsed bean, may open the phone
 * dialog at once, and then wires the click listeners. The bean and the WeChat api are fields
 * because those listeners use them after initView returns. The nickname dialog reports back
 * through ReNickSuccess, and the upload runs uploadImage on a worker thread.
 */
package com.valrobex.wangzhelibao.ui.activity

import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.feisukj.base.baseclass.BaseActivity
import com.feisukj.base.util.GsonUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valrobex.wangzhelibao.Constants
import com.valrobex.wangzhelibao.R
import com.valrobex.wangzhelibao.bean.UserBean
import com.valrobex.wangzhelibao.ui.dialog.BindingMobileDialog
import com.valrobex.wangzhelibao.ui.dialog.ReNickDialog
import com.valrobex.wangzhelibao.view.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException

/**
 * Implements ReNickCallback so a ReNickDialog opened here can hand the new nickname back to this
 * activity.
 */
class UserInfoActivity : BaseActivity(), ReNickDialog.ReNickCallback {

    /**
     * Stays null when the intent has no BEAN_KEY extra; in that case the phone row's click
     * listener never opens a dialog.
     */
    private var bean: UserBean? = null
    /**
     * Assigned by regToWx; the WeChat click listener dereferences it with !!, so regToWx must run
     * before any click can happen.
     */
    private var api: IWXAPI? = null

    /**
     * BEAN_KEY carries the user JSON; EVENT_KEY carries EVENT_PHONE or EVENT_WECHAT to pick an
     * action to run on open.
     */
    companion object {
        val BEAN_KEY = "bean_key"
        val EVENT_KEY = "event_key"
        val EVENT_PHONE = "phone"
        val EVENT_WECHAT = "wechat"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_info
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()
        // Runs before any listener is attached, so api is set by the time the WeChat row can be
        // tapped.
        regToWx()

        val stringExtra = intent.getStringExtra(BEAN_KEY)
        val action = intent.getStringExtra(EVENT_KEY)
        if (stringExtra != null) {
            // Every label below reads from this parsed bean, so they are only filled when the
            // extra was present.
            bean = GsonUtils.parseObject(stringExtra, UserBean::class.java)
            val avatar_uri: String? = bean?.data?.user_avatar
            val headImg: CircleImageView = findViewById(R.id.avatars)
            Glide.with(this).load(avatar_uri).into(headImg)

            val nick: TextView = findViewById(R.id.user_id)
            nick.setText(bean?.data?.user_nick)

            val phoneNum = bean?.data?.user_mobile
            // An empty string counts as unbound and shows the placeholder text; any other value is
            // shown, and the row's arrow is hidden.
            if (phoneNum == "") {
                val phoneText: TextView = findViewById(R.id.phone_num)
                phoneText.setText("未绑定")
            } else {
                val phoneText: TextView = findViewById(R.id.phone_num)
                phoneText.setText(bean?.data?.user_mobile.toString())
                val phoneArrow: ImageView = findViewById(R.id.arrow_phone)
                phoneArrow.visibility = View.INVISIBLE
            }

            val wxID = bean?.data?.user_open_id
            // Same rule as the phone row: empty means unbound, otherwise the id is shown and the
            // arrow is hidden.
            if (wxID == "") {
                val wxText: TextView = findViewById(R.id.wx_id)
                wxText.setText("未绑定")
            } else {
                val wxText: TextView = findViewById(R.id.wx_id)
                wxText.setText(bean?.data?.user_open_id.toString())
                val wxArrow: ImageView = findViewById(R.id.arrow_wx)
                wxArrow.visibility = View.INVISIBLE
            }

            if (action != null) {
                if (action == EVENT_PHONE) {
                    // The safe call makes a null mobile give a null length, which is not 0, so the
                    // dialog opens only for code 200 with an empty mobile. The same check guards
                    // the phone row's click listener below.
                    if (bean?.code == 200 && bean?.data?.user_mobile?.length == 0) {
                        val dialog = BindingMobileDialog()
                        dialog.show(supportFragmentManager, "")
                    }
                } else if (action == EVENT_WECHAT) {
                }
            }
        }

        val mWx = findViewById<RelativeLayout>(R.id.wx)
        mWx.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 判断是否安装了微信客户端
                if (!api!!.isWXAppInstalled) {
                    Toast.makeText(this@UserInfoActivity, "您的设备未安装微信客户端", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // 发送授权登录信息
                    val req: SendAuth.Req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "wechat_sdk_demo_test"
                    // Hands the authorization request to the installed WeChat client; this method
                    // does not wait for a reply.
                    api!!.sendReq(req)
                }
            }
        })

        val upBtn: Button = findViewById(R.id.btn_up)
        upBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val path: String =
                    Environment.getExternalStorageDirectory().toString() + "/Pictures/Turing/0e29e9010fFmRs7.jpg"
                // OkHttp's execute() blocks, and network calls on the main thread throw
                // NetworkOnMainThreadException, so the upload runs on its own thread. A missing file
                // or a failed request is caught there, as nothing else would catch it.
                var thread: Thread = Thread {
                    try {
                        uploadImage(Constants.BaseUrl + "/customer/person/uploadImg", path)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                thread.start()
            }

        })

        val back_button: ImageView = findViewById(R.id.barBack)
        back_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        val changeNick = findViewById<RelativeLayout>(R.id.nick)
        changeNick.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = ReNickDialog()
                dialog.setReNickCallback(this@UserInfoActivity)
                dialog.show(supportFragmentManager, "")
            }
        })

        val changePhone = findViewById<RelativeLayout>(R.id.phone)
        changePhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the phone row does nothing once a number is bound or when no bean was
                // parsed.
                if (bean?.code == 200 && bean?.data?.user_mobile?.length == 0) {
                    val dialog = BindingMobileDialog()
                    dialog.show(supportFragmentManager, "")
                }
            }
        })
    }

    /**
     * Creates the WeChat API client for the app id and registers that id with WeChat.
     */
    private fun regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false)
        // 将应用的appId注册到微信
        api?.registerApp(Constants.WX_APP_ID)
    }

    /**
     * 将图片转换成base64字符串
     */
    fun imageToBase64(path: String?): String? {
        // Returns null for a null or empty path without opening anything.
        if (TextUtils.isEmpty(path)) {
            return null
        }
        var inputStream: InputStream? = null
        var data: ByteArray? = null
        var result: String? = null
        try {
            inputStream = FileInputStream(path)
            //create a byte array of file size for storing file data
            data = ByteArray(inputStream.available())
            inputStream.read(data)
            // Base64.DEFAULT adds line breaks to long output.
            result = Base64.encodeToString(data, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Closing happens in finally so the stream is released even when reading or
                // encoding throws.
                if (inputStream != null) inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    @Throws(IOException::class, JSONException::class)
    fun uploadImage(url: String, imagePath: String?) {
        val client = OkHttpClient()
        // imagePath must be non-null, since the !! throws before any request is built.
        Log.d("imagePath", imagePath!!);
        val file: File = File(imagePath)
        val body =
            RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val build = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("thumb", imagePath, body).build()
        val requestBody: RequestBody = build
        val request: Request = Request.Builder().url(url).post(requestBody).build()
        val response: Response = client.newCall(request).execute()
        // Reading the body consumes it; the server reply is only logged and not shown to the user.
        Log.e("uploadImage", response.body()?.string().toString())
    }

    /**
     * Only the on-screen label changes; the nickname stored in bean keeps its old value.
     */
    override fun ReNickSuccess(newNick: String) {
        val nick: TextView = findViewById(R.id.user_id)
        nick.setText(newNick)
    }
}
