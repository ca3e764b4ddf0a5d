/*
 * Plays an ad video stored under the app's files directory in a dialog that back and outside
 * touches cannot cancel, then tells AdVideoCallback whether the video was watched to the end. The
 * typeCode flag starts false and only the completion listener sets it true, so a close click sends
 * true only after completion has run. If the file is missing, a toast appears and the dialog
 * closes without playing.
 */
package com.valrobex.wangzhelibao.ui.dialog

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView

import androidx.fragment.app.DialogFragment

import com.feisukj.base.BaseApplication
import com.feisukj.base.util.ToastUtil
import com.valrobex.wangzhelibao.R

import java.io.File

class AdVideoDialog() : DialogFragment() {
    var callback: AdVideoCallback? = null
    private var typeCode = false
    var mMediaPlayer: MediaPlayer? = null
    var surface: Surface? = null

    //传回的状态信息
    interface AdVideoCallback {
        fun typeCode(typeCode: Boolean)
    }

    /**
     * The framework needs the no-argument constructor to recreate the fragment; a dialog built
     * that way has a null callback and reports nothing.
     */
    constructor(callback: AdVideoCallback) : this() {
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, R.style.ShareDialog) // 设置Dialog应用自定义dialog样式
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_ad_video, container, false)
        val videoPlayer = view.findViewById<VideoView>(R.id.videoView)
        val videoPath =
            BaseApplication.application.filesDir.absolutePath + "/video" + "/AdVideo.mov"

        // Playback starts only once the file exists; until then the user gets the retry toast and
        // the dialog closes at once.
        if (File(videoPath).exists()) {
            videoPlayer.setVideoPath(BaseApplication.application.filesDir.absolutePath + "/video" + "/AdVideo.mov") //设置视频的路径
            videoPlayer.start() //开始播放
        } else {
            ToastUtil.showToast("视频未加载完毕，请稍后重试")
            dismiss()
        }

        videoPlayer.setOnCompletionListener { mp ->
            typeCode = true
            if (callback != null) {
                callback!!.typeCode(typeCode)
            }
            dismiss()
        }
        // With cancelling off, only the close button and the end of the video tell the callback
        // the result.
        isCancelable = false;
        // 关闭按钮
        val closeBtn = view.findViewById<ImageView>(R.id.close)
        closeBtn.setOnClickListener {
            if (callback != null) callback!!.typeCode(typeCode)
            dismiss()
        }
        return view
    }

}
