// Stand-in for KakaoLink's message templates (not served here): the builders keep what they are
// given, for KakaoLinkService to share.
package com.kakao.message.template

class LinkObject private constructor(
    val webUrl: String?,
    val mobileWebUrl: String?,
    val androidExecutionParams: String?
) {
    class Builder internal constructor() {
        private var webUrl: String? = null
        private var mobileWebUrl: String? = null
        private var androidExecutionParams: String? = null
        fun setWebUrl(url: String): Builder = apply { webUrl = url }
        fun setMobileWebUrl(url: String): Builder = apply { mobileWebUrl = url }
        fun setAndroidExecutionParams(params: String): Builder = apply { androidExecutionParams = params }
        fun build() = LinkObject(webUrl, mobileWebUrl, androidExecutionParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ContentObject private constructor(
    val title: String,
    val imageUrl: String,
    val link: LinkObject,
    val description: String?
) {
    class Builder internal constructor(private val title: String, private val imageUrl: String, private val link: LinkObject) {
        private var description: String? = null
        fun setDescrption(description: String): Builder = apply { this.description = description }
        fun build() = ContentObject(title, imageUrl, link, description)
    }

    companion object {
        @JvmStatic
        fun newBuilder(title: String, imageUrl: String, link: LinkObject) = Builder(title, imageUrl, link)
    }
}

class ButtonObject(val title: String, val link: LinkObject)

class FeedTemplate private constructor(val content: ContentObject, val buttons: List<ButtonObject>) {
    class Builder internal constructor(private val content: ContentObject) {
        private val buttons = mutableListOf<ButtonObject>()
        fun addButton(button: ButtonObject): Builder = apply { buttons.add(button) }
        fun build() = FeedTemplate(content, buttons.toList())
    }

    companion object {
        @JvmStatic
        fun newBuilder(content: ContentObject) = Builder(content)
    }
}
