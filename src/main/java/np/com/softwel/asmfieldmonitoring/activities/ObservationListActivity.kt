/*
 * Shows the stored observations in a list sized to fit all its rows, and lets the user add, open
 * or delete them. onCreate reads the preferences, builds the adapter and calls getAllObservations,
 * which copies rows from ExternalDatabase into _list_model and attaches the adapter. After a
 * delete, the Runnable in run clears and refills that list. Tapping a row opens a dialog whose
 * buttons depend on flag_uploaded: Edit and Delete while it is 0, View and Cancel while it is 1.
 * Adding or opening an observation starts ObservationActivity with extras for edit mode, id, uuid
 * and subUuid.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import kotlinx.android.synthetic.main.activity_observation_list.*

import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.models.ObservationsModel

class ObservationListActivity : CommonActivity() {
    /**
     * Counts back presses: 0 means the next press only warns, and 1 means the next press sends the
     * task to the background and resets the flag to 0.
     */
    var back_flag: Int = 0
    /**
     * Decides the row dialog: 0 offers Edit and Delete, and 1 offers View and Cancel. Any other
     * value leaves the dialog with no message, an empty positive label and no negative button.
     */
    var flag_uploaded: Int = 0
    /**
     * Observation id of the last tapped row, sent as the id extra; a null obsId becomes 0.
     */
    var _id: Int = 0
    /**
     * Constructed on first access with the application context, not when the activity is created.
     */
    internal val sqlt: ExternalDatabase by lazy { ExternalDatabase(applicationContext) }
    /**
     * Assigned in onCreate before getAllObservations runs, because that method sets it on the list
     * view, and the height code casts the list view's adapter to ListAdapter.
     */
    var obsAdapter: ListAdapter? = null
    private val pref: PreferenceDelegate.Companion = PreferenceDelegate

    private var projectId = ""
    private var subProjectId = ""

    /**
     * Read from preferences in onCreate and passed to exportDB after a delete.
     */
    var dbName: String = ""
    /**
     * Overwritten from the tapped row just before ObservationActivity starts.
     */
    var uuid: String = ""
    var subUuid: String = ""

    // reloads the observation list
    var run: Runnable? = null

    // list to store data
    var _list_model = ArrayList<ObservationsModel>()

    /**
     * Appends every stored observation to _list_model without clearing it first, so a reload must
     * clear the list itself, as run does. Text fields go through toString, so a null value shows
     * as the text null. It also toggles the empty-list hint and resizes the list view to fit its
     * rows.
     */
    private fun getAllObservations() {
        val allObs = sqlt.getObservationList()
        if (allObs.size == 0) {
            tv_obs_list_hint.visibility = View.VISIBLE
        } else {
            tv_obs_list_hint.visibility = View.GONE
        }

        // Add data to the list
        for (j in allObs.indices) {
            val model = ObservationsModel()
            model.obsId = allObs[j].obsId
            model.dbName = allObs[j].dbName.toString()
            model.uuid = allObs[j].uuid.toString()
            model.subUuid = allObs[j].subUuid.toString()
            model.category = allObs[j].category.toString()
            model.component = allObs[j].component.toString()
            model.subCategory = allObs[j].subCategory.toString()
            _list_model.add(model)
        }

        lv_obs_list.adapter = obsAdapter
        setListViewHeightBasedOnChildren(lv_obs_list)
    }

    /**
     * Sets the list view height so that every row fits at once, by binding each position into one
     * reused row view and summing the measured heights. Example: three rows of 100 px with a 2 px
     * divider give 300 + 2 × 2 + 3 × 50 = 454 px.
     */
    private fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter as ListAdapter

        var totalHeight = 0
        // The list view's width goes in with UNSPECIFIED mode, so rows are measured without a
        // width limit.
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.UNSPECIFIED)

        listAdapter.let {
            var listItem: View? = null
            for (i in 0 until it.count) {
                // Passing the previous row back as convertView lets the adapter rebind one view
                // instead of inflating one per position.
                listItem = it.getView(i, listItem, listView)
                // The first row gets explicit layout params because the adapter inflates with a
                // null parent, which leaves a fresh row without any params for measuring.
                if (i == 0 && listItem != null) {
                    val params: ViewGroup.LayoutParams =
                        ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                    listItem.setLayoutParams(params)
                }

                listItem?.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                totalHeight += listItem?.measuredHeight ?: 0
            }
            val params: ViewGroup.LayoutParams = listView.layoutParams
            params.height = totalHeight + listView.dividerHeight * (it.count - 1) + it.count * (50)
            listView.layoutParams = params
            listView.requestLayout()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // There is no timeout: after the first warning, the next press at any later time moves the
        // task back.
        if (back_flag == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show()
            back_flag = 1
        } else if (back_flag == 1) {
            // The task goes to the background instead of finishing, so this activity stays alive.
            moveTaskToBack(true)
            back_flag = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_observation_list)

        // get flag_uploaded
        flag_uploaded = pref.uploaded

        // get preferences
        pref.init(applicationContext)
        uuid = pref.uuid
        dbName = pref.dbName

        // opening a new observation
        btn_add_obs.setOnClickListener {
            val intent = Intent(
                this,
                ObservationActivity::class.java
            )

            // An edit value of 0 marks the launch as a new observation. This activity finishes
            // first, so it is not left on the back stack.
            intent.putExtra("edit", 0)
            finish()
            startActivity(intent)
        }

        // creating the list
        obsAdapter = ListAdapter(this)
        getAllObservations()

        // reloading the list after a change
        run = Runnable {
            // Clearing first is required because getAllObservations appends; without it, every
            // reload would duplicate the rows.
            _list_model.clear()
            getAllObservations()
            obsAdapter!!.notifyDataSetChanged()
            lv_obs_list.invalidateViews()
            lv_obs_list.refreshDrawableState()
        }

        // Suppressing add observation button when uploaded == 1
        if (pref.uploaded == 1) {
            btn_add_obs.visibility = View.GONE
        } else {
            btn_add_obs.visibility = View.VISIBLE
        }
    }

    @SuppressLint("NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action_search item does not search here. After a non-cancelable confirmation, it
        // finishes this activity and starts HomeActivity.
        return if (item.itemId == R.id.action_search) {
            val builder1: AlertDialog.Builder = AlertDialog.Builder(this)
            builder1.setTitle("Alert!!")
            builder1.setIcon(android.R.drawable.ic_dialog_alert)
            builder1.setCancelable(false)
            builder1.setMessage("Are you sure you want to go to Home Page ?")
            builder1.setPositiveButton("OK") { di, _ ->
                di.dismiss()
                val intent = Intent(applicationContext, HomeActivity::class.java)
                finish()
                startActivity(intent)
            }
            builder1.show()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // custom Adapter to get data and display to list
    inner class ListAdapter(context: Context?) : BaseAdapter() {
        /**
         * Shared by all getView calls and reassigned on each one, so it holds only the holder of
         * the row currently being bound.
         */
        private var viewHolder: ViewHolder? = null
        var inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int = _list_model.size

        /**
         * Returns the position itself rather than the model; code that needs the data reads
         * _list_model directly.
         */
        override fun getItem(i: Int): Any = i

        override fun getItemId(i: Int): Long = i.toLong()

        /**
         * On first use, inflates a row and caches its views in a ViewHolder on the view's tag; a
         * recycled row is rebound from that tag. The click listener is set again on every bind, so
         * a recycled row always refers to its current position i.
         */
        override fun getView(i: Int, view_: View?, parent: ViewGroup): View? {
            var view: View? = view_
            if (view == null) {

                view = inflater.inflate(R.layout.listview_row_obslist, null)
                viewHolder = ViewHolder()
                viewHolder!!.name = view.findViewById(R.id.txtdisplaypname)
                viewHolder!!.tv_sn = view.findViewById(R.id.tv_num)
                viewHolder!!.tv_other_details = view.findViewById(R.id.tv_other_details)
                viewHolder!!.ll_obs_row = view.findViewById(R.id.ll_obs_row)

                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }

            // Numbering is 1-based: position 0 shows 1).
            viewHolder!!.tv_sn!!.text = ((i + 1).toString() + ")")

            // final out put display
            if (viewHolder!!.name != null) {
                val category = _list_model[i].category.toString().trim()
                viewHolder!!.name!!.text = category
            }

            if (viewHolder!!.tv_other_details != null) {
                val comp = _list_model[i].component.toString().trim()
                val subCat = _list_model[i].subCategory.toString().trim()

                viewHolder!!.tv_other_details!!.text = "Category: $comp\nSubcategory: $subCat"
            }

            // show the record options when a row is clicked
            if (viewHolder!!.ll_obs_row != null) {
                viewHolder!!.ll_obs_row!!.setOnClickListener {
                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@ObservationListActivity)
                    alertDialog.setCancelable(true)
                    var record_edit = ""
                    if (flag_uploaded == 0) {
                        alertDialog.setMessage("Update / Delete Record")
                        record_edit = "Edit"
                    } else if (flag_uploaded == 1) {
                        alertDialog.setMessage("View Record")
                        record_edit = "View"
                    }
                    alertDialog.setPositiveButton(record_edit) { _, _ ->
                        // get the uuid of the selected observation
                        subUuid = _list_model[i].subUuid.toString()

                        // get uuid
                        uuid = _list_model[i].uuid.toString()

                        // These values are read from _list_model when the button is clicked, not
                        // when the row was bound, so they reflect the list at that moment.
                        _id = _list_model[i].obsId ?: 0

                        val intent = Intent(this@ObservationListActivity, ObservationActivity::class.java)
                        intent.putExtra("id", _id)
                        intent.putExtra("edit", 1)
                        intent.putExtra("uuid", uuid)
                        intent.putExtra("subUuid", subUuid)
                        // Unlike the add button, this path does not finish the activity, so back
                        // returns to this list.
                        startActivity(intent)
                    }
                    if (flag_uploaded == 0) {
                        alertDialog.setNegativeButton("Delete", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val alertDialog1: AlertDialog.Builder = AlertDialog.Builder(this@ObservationListActivity)
                                alertDialog1.setTitle("Alert!!")
                                alertDialog1.setIcon(android.R.drawable.ic_dialog_alert)
                                alertDialog1.setCancelable(false)
                                alertDialog1.setMessage("Are you sure you want to delete the Observation?")

                                alertDialog1.setPositiveButton("Yes") { di, _ ->
                                    di.dismiss()

                                    // get the subuuid of the selected observation and delete it's records
                                    subUuid = _list_model[i].subUuid.toString()

                                    // Child rows in tbl_question_answer and tbl_file are removed
                                    // only when the observation row delete succeeds, and their own
                                    // results are not checked.
                                    if (sqlt.deleteData("subUuid", subUuid, "tbl_observations")) {
                                        sqlt.deleteData("subUuid", subUuid, "tbl_question_answer")
                                        sqlt.deleteData("subUuid", subUuid, "tbl_file")
                                        // After the deletes, exportDB gets the stored database
                                        // name, and the run Runnable reloads the list and
                                        // refreshes the list view.
                                        exportDB(dbName)
                                        runOnUiThread(this@ObservationListActivity.run)
                                        Toast.makeText(applicationContext, "Observation Deleted...",
                                                Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(applicationContext, "Could not delete the observation.",
                                                Toast.LENGTH_SHORT).show()
                                    }
                                }
                                alertDialog1.setNegativeButton("No") { di, _ -> di.dismiss() }
                                alertDialog1.show()
                            }
                        })
                    } else if (flag_uploaded == 1) {
                        alertDialog.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                    }
                    alertDialog.show()
                }
            }

            return view
        }

        /**
         * Holds the row's views, found once at inflate time, so rebinding avoids repeated
         * findViewById lookups.
         */
        inner class ViewHolder {
            var name: TextView? = null
            var tv_sn: TextView? = null
            var tv_other_details: TextView? = null
            var ll_obs_row: LinearLayout? = null
        }

    }  // end adapter
}
