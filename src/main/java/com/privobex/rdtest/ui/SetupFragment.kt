/*
 * Builds the settings screen, whose controls write straight into the activity's shared
 * preferences. Each field is first filled from its stored value and then given a listener that
 * stores every change, so the stored value follows the text keystroke by keystroke. The offset
 * buttons shift the shared timeOffset through modTimeOffset and persist the result, while the
 * other two buttons call into MainActivity. Controls missing from the layout are skipped by the
 * safe calls.
 */
package com.privobex.rdtest.ui

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.privobex.rdtest.MainActivity
import com.privobex.rdtest.R
import com.privobex.rdtest.modTimeOffset
import com.privobex.rdtest.timeOffset
import java.util.Locale

class SetupFragment: Fragment() {
    /**
     * The delta is applied first and timeOffset saved afterwards, so the stored value already
     * includes this step; each button press is its own modify-and-save round.
     */
    private fun updOffset(delta: Long) {
        modTimeOffset(delta)
        val main = activity as MainActivity
        val edit = main.getPrefs().edit()
        edit.putLong("time_offset", timeOffset)
        edit.apply()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.fragment_setup, container,false)

        // Each listener casts activity at click time, so the fragment must be attached to
        // MainActivity when the button is tapped.
        root.findViewById<Button>(R.id.buttonMarkLocation)?.
                setOnClickListener {
                    val main = activity as MainActivity
                    main.setCurrentRefPoint()
                }

        root.findViewById<Button>(R.id.buttonTimeBlink)?.
                setOnClickListener {
                    val main = activity as MainActivity
                    // Each tap flips the flag, so two taps restore its earlier state.
                    main.blinkTime = !main.blinkTime
                }

        // Three step sizes in each direction: 100, 1000 and 10000.
        root.findViewById<Button>(R.id.buttonTimeM100)?.
                setOnClickListener { updOffset(-100) }
        root.findViewById<Button>(R.id.buttonTimeM1000)?.
                setOnClickListener { updOffset(-1000) }
        root.findViewById<Button>(R.id.buttonTimeM10000)?.
                setOnClickListener { updOffset(-10000) }
        root.findViewById<Button>(R.id.buttonTimeP100)?.
                setOnClickListener { updOffset(100) }
        root.findViewById<Button>(R.id.buttonTimeP1000)?.
                setOnClickListener { updOffset(1000) }
        root.findViewById<Button>(R.id.buttonTimeP10000)?.
                setOnClickListener { updOffset(10000) }

        // Initialize fields

        val main = activity as MainActivity
        val prefs = main.getPrefs()

        root.findViewById<EditText>(R.id.inputSoundThreshold)?.apply {
            // Locale.US keeps the decimal separator as a period, which toFloat parses back; the
            // default 5 shows as "5.00".
            setText(String.format(Locale.US, "%.2f", prefs.getFloat("sound_threshold", 5f)))
            // The listener is attached after setText, so filling the field does not write the same
            // value back.
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val edit = prefs.edit()
                    // Text that does not parse, such as an empty field while retyping, stores the
                    // default 5 while the field keeps showing what was typed.
                    try {
                        edit.putFloat("sound_threshold", s.toString().toFloat())
                    }
                    catch (e: NumberFormatException) {
                        edit.putFloat("sound_threshold", 5f)
                    }
                    edit.apply()
                }
            })
        }

        root.findViewById<EditText>(R.id.inputLowPassValue)?.apply {
            setText(prefs.getInt("low_pass_value", 800).toString())
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val edit = prefs.edit()
                    // Non-numbers and values beyond Int range, such as "99999999999", throw
                    // NumberFormatException and store 800 instead.
                    try {
                        edit.putInt("low_pass_value", s.toString().toInt())
                    }
                    catch (e: NumberFormatException) {
                        edit.putInt("low_pass_value", 800)
                    }
                    edit.apply()
                }
            })
        }

        root.findViewById<EditText>(R.id.inputHighPassValue)?.apply {
            setText(prefs.getInt("high_pass_value", 3500).toString())
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val edit = prefs.edit()
                    // Same fallback rule as the low-pass field, with 3500 as the default.
                    try {
                        edit.putInt("high_pass_value", s.toString().toInt())
                    }
                    catch (e: NumberFormatException) {
                        edit.putInt("high_pass_value", 3500)
                    }
                    edit.apply()
                }
            })
        }

        root.findViewById<EditText>(R.id.inputTestName)?.apply {
            // PlanFragment writes "#n" to this same key; the field shows whatever is stored when
            // the view is built and is not refreshed by this code afterwards.
            setText(prefs.getString("test_name", ""))
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val edit = prefs.edit()
                    // Stored verbatim, including an empty string.
                    edit.putString("test_name", s.toString())
                    edit.apply()
                }
            })
        }

        root.findViewById<Switch>(R.id.switchUseUnprocessedAudio)?.apply {
            // Shown only on API 24 and above; on older versions the switch is hidden but its
            // checked state is still set from the stored value.
            visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) View.VISIBLE else View.GONE
            isChecked = prefs.getBoolean("use_unprocessed_audio", true)
            // Registered after isChecked is set, so the initial state neither stores a value nor
            // shows the toast.
            setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    val edit = prefs.edit()
                    edit.putBoolean("use_unprocessed_audio", isChecked)
                    edit.apply()
                    Toast.makeText(context, "Restart the application by swiping it off the task manager for changes to take effect", Toast.LENGTH_SHORT).show()
                }
            })
        }

        return root
    }
}
