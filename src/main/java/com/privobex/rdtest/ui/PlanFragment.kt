/*
 * Shows the planned tests as a numbered list and lets the user edit the plan text in an input
 * window that belongs to the activity. onCreateView builds an empty adapter, fills it through
 * reloadAdapter and wires the buttons. The edit button calls startEditing, which loads the stored
 * "plan" into the window. Save and discard call stopEditing, which hides the window and, on save,
 * stores the text and refills the list.
 */
package com.privobex.rdtest.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privobex.rdtest.MainActivity
import com.privobex.rdtest.R

class PlanFragment: Fragment()
{
    /**
     * Display labels built from getPlannedTests, numbered from one; for example ["a", "b"] becomes
     * ["1. a", "2. b"].
     */
    lateinit var dataKeys: List<String>
    lateinit var adapter: ArrayAdapter<String>

    /**
     * Call this only after onCreateView has assigned adapter, or the lateinit access throws;
     * clearing before addAll replaces the rows instead of appending to them.
     */
    fun reloadAdapter()
    {
        val main = activity as MainActivity
        dataKeys = main.getPlannedTests().mapIndexed { i, o -> "${i + 1}. $o" }
        adapter.clear()
        adapter.addAll(dataKeys)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.fragment_plan, container,false)

        val main = activity as MainActivity

        val listView = root.findViewById<ListView>(R.id.listViewPlan)!!

        adapter = ArrayAdapter<String>(main,
                R.layout.plan_item, R.id.textPlannedTestName,
                ArrayList<String>())
        reloadAdapter()

        listView.adapter = adapter

        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val edit = main.getPrefs().edit()
                // Stores "#" plus the 1-based row, so tapping the third row (position 2) stores "#3",
                // matching the number shown in the list. It replaces any name typed in the setup
                // screen.
                edit.putString("test_name", "#${position + 1}")
                edit.apply()
                Toast.makeText(main, "Current test updated", Toast.LENGTH_SHORT).show()
            }
        }

        root.findViewById<Button>(R.id.buttonSaveTestPlan)!!.setOnClickListener {
            stopEditing(true)
        }

        root.findViewById<Button>(R.id.buttonDiscardTestPlan)!!.setOnClickListener {
            stopEditing(false)
        }

        root.findViewById<FloatingActionButton>(R.id.buttonEditPlan)!!.setOnClickListener {
            startEditing()
        }

        return root
    }

    fun startEditing() {
        val main = activity as MainActivity
        // The window is looked up in the activity layout, not in this fragment's root; if it or
        // its field is absent, the method returns without loading any text.
        val textBox = main.findViewById<ConstraintLayout>(R.id.windowTextInput) ?: return
        textBox.visibility = View.VISIBLE
        val inputField = textBox.findViewById<EditText>(R.id.editTextTestPlan) ?: return
        // The field is reloaded from the stored plan on every open, so text left unsaved by a
        // discard is dropped the next time.
        inputField.setText(main.getPrefs().getString("plan", "") ?: "")
    }

    fun stopEditing(save: Boolean) {
        val main = activity as MainActivity
        // This lookup requires the window to exist and throws if it does not; discard only hides
        // it, leaving the stored plan and the list untouched.
        val textBox = main.findViewById<ConstraintLayout>(R.id.windowTextInput)!!
        textBox.visibility = View.GONE
        if (save) {
            val inputField = textBox.findViewById<EditText>(R.id.editTextTestPlan)
            val planText = inputField?.text?.toString() ?: ""
            val edit = main.getPrefs().edit()
            edit.putString("plan", planText)
            edit.apply()
            reloadAdapter()
        }
    }

}
