/*
 * A LinearLayout that, when constructed, inflates R.layout.brand_logo as its own children and,
 * when XML attributes are present, obtains the BrandLogo styled attributes and recycles them.
 */
package com.solnerix.crispylib

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.solnerix.wordmasterpro.R

class BrandLogo(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs, 0, 0) {

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the inflated views directly to this layout.
        inflater.inflate(R.layout.brand_logo, this)
        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.BrandLogo, 0, 0)
            a.recycle()
        }

    }
}
