/*
 * Shows one distance in three text fields of the view_distance layout: converted by mToFt,
 * converted by mToMi, and as given. Callers push each update through setValue, which also colors
 * all three fields by an activated flag.
 */
package com.privobex.rdtest.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.privobex.rdtest.R
import com.privobex.rdtest.mToFt
import com.privobex.rdtest.mToMi

import kotlin.math.roundToInt

/**
 * The first two constructors delegate down to the three-argument one, so every path ends in a
 * super call.
 */
class DistanceView : LinearLayout
{
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes)

    // Runs for each constructor and attaches the layout's children to this view, so the
    // findViewById lookups in setValue search them.
    init {
        inflate(context, R.layout.view_distance, this)
    }

    fun setValue(distM: Double?, isActivated: Boolean) {
        if (distM == null) {
            findViewById<TextView?>(R.id.textDistanceFt)?.text = "--"
            findViewById<TextView?>(R.id.textDistanceMi)?.text = "--"
            findViewById<TextView?>(R.id.textDistanceM)?.text = "--"
        } else {
            findViewById<TextView?>(R.id.textDistanceFt)?.text = mToFt(distM).roundToInt().toString()
            // Uses the default locale, so the decimal separator may be a comma; e.g. a mToMi
            // result of 0.3107 shows as 0.31.
            findViewById<TextView?>(R.id.textDistanceMi)?.text = String.format("%.2f", mToMi(distM))
            // Rounds to the nearest whole number, e.g. 100.6 shows as 101.
            findViewById<TextView?>(R.id.textDistanceM)?.text = distM.roundToInt().toString()
        }
        // The color is set after both branches, so the "--" placeholders also turn red when
        // activated.
        val color = if (isActivated) Color.RED else Color.BLACK
        findViewById<TextView?>(R.id.textDistanceFt)?.setTextColor(color)
        findViewById<TextView?>(R.id.textDistanceMi)?.setTextColor(color)
        findViewById<TextView?>(R.id.textDistanceM)?.setTextColor(color)
    }
}
