// Stand-in for the text_animation library's TextCounter (not served here): the TextView counts from
// the `from` value to the `to` value, rounded to setRound decimals, over setDuration milliseconds.
// Type and mode are kept as given.
package ru.bullyboo.text_animation

import android.animation.ValueAnimator
import android.widget.TextView

class TextCounter private constructor(
    private val textView: TextView,
    private val from: Double,
    private val to: Double,
    private val round: Int,
    private val duration: Long,
    val type: Int,
    val mode: Int
) {
    fun start() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = this@TextCounter.duration
            addUpdateListener {
                val value = from + (to - from) * it.animatedFraction
                textView.text = String.format("%.${round}f", value)
            }
            start()
        }
    }

    class Builder internal constructor() {
        private var textView: TextView? = null
        private var from = 0.0
        private var to = 0.0
        private var round = 0
        private var duration = 1000L
        private var type = 0
        private var mode = 0

        fun setTextView(textView: TextView): Builder = apply { this.textView = textView }
        fun setType(type: Int): Builder = apply { this.type = type }
        fun setMode(mode: Int): Builder = apply { this.mode = mode }
        fun from(from: Double): Builder = apply { this.from = from }
        fun from(from: String): Builder = apply { this.from = from.replace(',', '.').toDouble() }
        fun to(to: String): Builder = apply { this.to = to.replace(',', '.').toDouble() }
        fun setRound(round: Int): Builder = apply { this.round = round }
        fun setDuration(duration: Long): Builder = apply { this.duration = duration }
        fun build() = TextCounter(textView!!, from, to, round, duration, type, mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
