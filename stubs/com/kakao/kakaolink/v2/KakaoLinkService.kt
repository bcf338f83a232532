// Stand-in for KakaoLink (not served here). KakaoTalk, the host app, is not here either: sendDefault
// hands the feed (title, description, image, link) to Android's share sheet in its place, then
// reports success to the callback, or failure when no app can take it.
package com.kakao.kakaolink.v2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.kakao.message.template.FeedTemplate
import com.kakao.network.ErrorResult
import com.kakao.network.callback.ResponseCallback

class KakaoLinkResponse internal constructor(val template: FeedTemplate)

class KakaoLinkService private constructor() {
    fun sendDefault(context: Context, template: FeedTemplate, callback: ResponseCallback<KakaoLinkResponse>) {
        val content = template.content
        val text = listOfNotNull(content.title, content.description, content.imageUrl, content.link.webUrl)
            .joinToString("\n")
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, content.title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            context.startActivity(Intent.createChooser(share, content.title))
            callback.onSuccess(KakaoLinkResponse(template))
        } catch (e: ActivityNotFoundException) {
            callback.onFailure(ErrorResult(e.message ?: "No app to share with"))
        }
    }

    companion object {
        private val theInstance by lazy { KakaoLinkService() }

        @JvmStatic
        fun getInstance() = theInstance
    }
}
