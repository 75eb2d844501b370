/*
 * Lists stored runs by the keys listStorage returns and lets the user inspect, rename, delete or
 * export them. dataKeys and adapter are shared state: reloadAdapter refills both from storage, and
 * the click handlers index dataKeys by list position, so it is called after each rename or delete
 * to keep rows and keys aligned. A tap parses the run's stored JSON into LogBookData and shows its
 * activation in a dialog. A long press opens rename and delete dialogs. The export button builds a
 * bundle with prepareBundle on a worker thread and hands it to a share chooser.
 */
package com.privobex.rdtest.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.privobex.rdtest.LogBookData
import com.privobex.rdtest.MainActivity
import com.privobex.rdtest.R
import com.privobex.rdtest.checkFileExists
import com.privobex.rdtest.deleteFile
import com.privobex.rdtest.getTimeStr
import com.privobex.rdtest.listStorage
import com.privobex.rdtest.mToFt
import com.privobex.rdtest.mToMi
import com.privobex.rdtest.prepareBundle
import com.privobex.rdtest.readFromFile
import com.privobex.rdtest.renameFile

class HistoryFragment : Fragment() {
    /**
     * Holds keys in the same order as the adapter's rows, so row position N maps to dataKeys[N].
     */
    lateinit var dataKeys: List<String>
    lateinit var adapter: ArrayAdapter<String>

    /**
     * Needs adapter to be assigned first, as onCreateView does. dataKeys is replaced before the
     * adapter is refilled, so later clicks resolve against the new list.
     */
    fun reloadAdapter() {
        dataKeys = listStorage(activity as Context)
        adapter.clear()
        adapter.addAll(dataKeys)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        val listView = view.findViewById<ListView>(R.id.listViewHistory)!!

        // Starts from an empty mutable ArrayList because the clear and addAll calls in
        // reloadAdapter need a modifiable backing list. Each row shows its key in textPastRunName.
        adapter = ArrayAdapter(activity as Context,
            R.layout.history_item, R.id.textPastRunName, ArrayList<String>())
        reloadAdapter()
        listView.adapter = adapter

        // clicking shows the activation details of the run
        listView.setOnItemClickListener { _, _, position, _ ->
            val key = dataKeys[position]
            // Reads and parses the selected run's file on the UI thread, inside the click
            // callback, before the dialog is built.
            val info = LogBookData.fromJson(readFromFile(activity as Context, key))

            var act: String? = null
            if (info.activationInfo != null) {
                val dist = info.activationInfo!!.distanceM
                val dist_ft = mToFt(dist)
                val dist_mi = mToMi(dist)
                val ts = info.activationInfo!!.ts
                // Feet and metres are rounded to whole numbers and miles to two decimals; e.g. a
                // dist of 152.4 gives the metre part "152m".
                val dist_m_str = "%.0fft / %.2fmi / %.0fm".format(dist_ft, dist_mi, dist)
                val time_str = getTimeStr(ts)
                act = """
                    Activated at $dist_m_str.
                    Activation time: $time_str
                    """.trimIndent()
            }
            // Falls back to a fixed message when no activationInfo was recorded, so the dialog
            // always has text.
            act ?: run {
                act = "No activation happened"
            }

            val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)
            builder.setMessage(act)
            builder.setTitle(key)
            builder.setPositiveButton("OK") {_, _ -> }
            builder.setCancelable(true)
            builder.create().show()
        }

        // long click shows actions
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val key = dataKeys[position]

            val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)
            builder.setTitle(key)
            // The order of these items sets the which index handled below: 0 renames, 1 deletes.
            builder.setItems(arrayOf<CharSequence>("Rename", "Delete")
                ) { _, which ->
                when(which) {
                    0 -> renameItem(key)
                    1 -> deleteItem(key)
                }
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
            // Returning true consumes the long press, so the item click listener does not also
            // open the details dialog.
            true
        }

        // export all files
        val buttonExportAll = view.findViewById<FloatingActionButton>(R.id.buttonExportAll)
        buttonExportAll?.setOnClickListener {
            // show please wait
            val activity = this.activity as MainActivity
            // The spinner cannot be cancelled by the user, so the finally block below is what
            // removes it, even when exportData throws.
            val dialog = ProgressDialog(activity)

            dialog.setTitle("Please wait")
            dialog.setMessage("Exporting the data")
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog.setCancelable(false)
            dialog.show()

            // Runs the export off the UI thread, so the spinner keeps animating while
            // prepareBundle works.
            val t = Thread {
                try {
                    exportData()
                }
                finally {
                    dialog.dismiss()
                }
            }
            t.start()
        }

        return view
    }

    fun renameItem(key: String) {
        val activity = this.activity as MainActivity
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Please enter the new name")
        builder.setTitle(key)

        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setText(key)
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton("OK", null) // this will be handled later
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, _ -> dialog.cancel() }
        builder.setCancelable(true)
        val dialog = builder.create()

        // getButton only returns the button once the dialog is shown, so the positive handler is
        // swapped in here. Unlike the default handler, it closes the dialog only after a
        // successful rename and leaves it open after a warning toast.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val newKey = input.text.toString().trim()

                // An unchanged name returns without dismissing or reloading, so the dialog stays
                // open.
                if (key == newKey) {
                    return@setOnClickListener
                } else if (newKey.isEmpty()) {
                    val toast = Toast.makeText(activity, "The name can't be empty", Toast.LENGTH_LONG)
                    toast.show()
                } else if (checkFileExists(activity, newKey)) {
                    val toast = Toast.makeText(activity,
                        "A run with this name already exists, please choose another name",
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                } else {
                    renameFile(activity, key, newKey)
                    dialog.dismiss()
                }
                // Reached after either warning toast and after a successful rename, refreshing the
                // list each time.
                reloadAdapter()
            }
        }
        dialog.show()
    }

    fun deleteItem(key: String) {
        val context = activity as Context
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure want to delete this entry?")
        builder.setTitle(key)
        // Deletes only on Yes; reloadAdapter then drops the row, shifting later positions in
        // dataKeys.
        builder.setPositiveButton("Yes") { _, _ ->
            deleteFile(activity as Context, key)
            reloadAdapter()
        }
        builder.setNegativeButton("No") { _, _ -> }
        builder.setCancelable(true)
        builder.create().show()
    }

    fun exportData() {
        val file = prepareBundle(activity as Context)

        // reset the strict mode VM policy before sharing the file
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        // The authority string must match a FileProvider declared for the app, otherwise
        // getUriForFile throws IllegalArgumentException.
        val contentUri = FileProvider.getUriForFile(activity as Context, "com.privobex.rdtest.provider", file)

        val intentShareFile = Intent(Intent.ACTION_SEND)
        intentShareFile.type = "application/gzip"
        // Lets the app picked in the chooser read the content URI.
        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri)

        startActivity(Intent.createChooser(intentShareFile, "Share File"))
    }
}
