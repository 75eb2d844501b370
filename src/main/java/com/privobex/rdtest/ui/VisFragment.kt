/*
 * Inflates fragment_vis and wires the same two buttons as the time screen to the same MainActivity
 * handlers. A button missing from the layout is skipped by the safe call. Each tap needs the
 * fragment attached to MainActivity, because the cast is done at click time.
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

class VisFragment: Fragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.fragment_vis, container,false)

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
