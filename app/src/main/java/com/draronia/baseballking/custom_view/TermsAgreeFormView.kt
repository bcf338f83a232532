/*
 * Builds a sign-up form section for agreeing to the privacy terms. It inflates a layout whose
 * terms button opens the privacy terms URL string resource in a browser through Anko's browse. All
 * three constructors repeat the same inflate, wire and add steps, so any change to the setup must
 * be made in each of them.
 */
package com.draronia.baseballking.custom_view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.draronia.baseballking.R

import org.jetbrains.anko.browse

/**
 * TermsAgreeFormView
 * 회원가입 양식 개인정보수집 및 이용, 제 3자 정보제공 동의 뷰
 */

class TermsAgreeFormView : LinearLayout {
    constructor(context: Context) : super(context) {
        // The layout is inflated with attachToRoot false and then added on its own, so its root
        // becomes the single child of this LinearLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.view_terms_agree_form, this, false)
        // The chained call needs the layout to contain show_terms_btn; without it, setup fails in
        // the constructor.
        view.findViewById<AppCompatTextView>(R.id.show_terms_btn)
            .setOnClickListener { context.browse(context.getString(R.string.privacy_terms_url)) }
        addView(view)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_terms_agree_form, this, false)
        view.findViewById<AppCompatTextView>(R.id.show_terms_btn)
            .setOnClickListener { context.browse(context.getString(R.string.privacy_terms_url)) }
        addView(view)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_terms_agree_form, this, false)
        view.findViewById<AppCompatTextView>(R.id.show_terms_btn)
            .setOnClickListener { context.browse(context.getString(R.string.privacy_terms_url)) }
        addView(view)
    }
}
