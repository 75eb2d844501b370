/*
 * Inflates fragment_time and forwards its start/reset and save/next taps to MainActivity. The cast
 * happens at click time, so the fragment must be attached to MainActivity when a button is tapped.
 * A button missing from the layout is skipped by the safe call.
 */
package com.privobex.rdtest.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.privobex.rdtest.MainActivity
import com.privobex.rdtest.R

class TimeFragment: Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.fragment_time, container,false)

        root.findViewById<Button>(R.id.buttonStartReset)?.
            setOnClickListener {
                val main = activity as MainActivity
                main.onStartResetClick()
            }

        root.findViewById<Button>(R.id.buttonSaveNext)?.
                setOnClickListener {
                    val main = activity as MainActivity
                    main.onSaveNextClick()
                }

        return root
    }
}
