/*
 * Shows one card per monitoring question in a RecyclerView and writes what the user types back
 * into the shared question models. The constructor copies the input list into modelData.
 * onBindViewHolder fills each card's fields and picks which widgets are visible from the item's
 * input type and target. It then attaches text watchers that store answers, ratings and achieved
 * values and set per-item validation flags. validateData reads those flags, so it reflects only
 * rows that have been bound and edited. For the grievance-actions question, the card edits a list
 * of action lines that is stored as one "*,"-joined answer string.
 */
package np.com.softwel.asmfieldmonitoring.adapter

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import java.util.concurrent.atomic.AtomicReference

import np.com.softwel.asmfieldmonitoring.PreferenceDelegate
import np.com.softwel.asmfieldmonitoring.R
import np.com.softwel.asmfieldmonitoring.activities.ActionClickListener
import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel

/**
 * The constructor arguments become the fields below in the init block at the end of the class.
 * comoponentId is stored but not read anywhere in the class.
 */
class QuestionAdapter(
    context: Context,
    rm_list: ArrayList<QuestionAnswerModel>,
    subUuid: String,
    comoponentId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context
    var rm_list: ArrayList<QuestionAnswerModel>
    /**
     * Filled in init with the same element objects as rm_list, so a flag set through modelData is
     * visible on the rm_list item at the same index. Later adds or removes on rm_list do not reach
     * this list.
     */
    var modelData = ArrayList<QuestionAnswerModel>()
    /**
     * Holds the most recently created holder. Each created holder is also appended to holders, and
     * neither field is read elsewhere in the class.
     */
    private var viewHolder: RecyclerView.ViewHolder? = null
    private var holders = ArrayList<RecyclerView.ViewHolder>()
    private var comoponentId = ""
    private var subUuid = ""
    /**
     * Must be initialised with a context (done in init) before onBindViewHolder reads dbName and
     * uuid from it.
     */
    private val pref = PreferenceDelegate
    /**
     * Exposes the working list so callers can read the edited models after validateData passes.
     */
    val model: ArrayList<QuestionAnswerModel>
        get() = modelData

    /**
     * Maps an empty numeric entry to "0", for example ("", true) gives "0", while ("", false) and
     * ("7", true) come back unchanged.
     */
    fun getEditTextValue(value: String, isNumeric: Boolean): String {
        return if (isNumeric && value == "") {
            return "0"
        } else {
            value
        }
    }

    override fun getItemCount(): Int {
        return rm_list.size
    }

    /**
     * Defers to the default, which gives every row the same type, so every holder is an
     * SpViewHolder and the cast in onBindViewHolder holds.
     */
    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val spHolder = holder as SpViewHolder

        // The serial shown is the 1-based position, for example position 0 shows "1.".
        spHolder.tv_sn.text = (spHolder.adapterPosition + 1).toString().plus(".")
        // Number questions show their unit after the question text, for example "Length" with unit
        // "km" becomes "Length (km)".
        if (rm_list[spHolder.adapterPosition].inputType == "Number") {
            spHolder.questions.text = rm_list[spHolder.adapterPosition].question.plus(
                " (".plus(rm_list[spHolder.adapterPosition].unit).plus(
                    ")"
                )
            )
        } else {
            spHolder.questions.text = rm_list[spHolder.adapterPosition].question
        }
        // setEditTextValue shows stored "0" or blank values as empty fields, so a zero achieved or
        // rating value appears unfilled.
        val ans: String = rm_list[spHolder.adapterPosition].answer.toString()
        setEditTextValue(
            spHolder.et_answer,
            ans
        )
        setEditTextValue(
            spHolder.et_achieved,
            rm_list[spHolder.adapterPosition].achieved.toString()
        )
        setEditTextValue(
            spHolder.sp_obs_rating,
            rm_list[spHolder.adapterPosition].rating.toString()
        )
        // Handles the selection-style answer. Every text change re-evaluates the answer and rating
        // flags and stores the trimmed text as the answer, with "Select" stored as empty.
        spHolder.sp_answer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var ans = s.toString().trim()
                // "Select" means nothing was chosen. It fails answer validation only when the item
                // has no real target, because targeted items are validated through the achieved
                // field instead.
                if (ans == "Select") {
                    val target = modelData[holder.adapterPosition].target.toString()
                    if (target == "" || target == "0") {
                        modelData[holder.adapterPosition].answerValidateStatus = false
                    }
                    ans = ""
                } else {
                    modelData[holder.adapterPosition].answerValidateStatus = true
                    modelData[holder.adapterPosition].remarkValidateStatus = true
                    // A "Yes" answer with empty remarks marks remarks invalid. It also shows the
                    // rating field and flags it as required if no rating is stored yet.
                    if (ans == "Yes" && modelData[holder.adapterPosition].remarks.toString() == "") {
                        modelData[holder.adapterPosition].remarkValidateStatus = false
                        spHolder.ll_obs_rating.visibility = View.VISIBLE
                        if (modelData[holder.adapterPosition].rating!!.isEmpty()) {
                            spHolder.sp_obs_rating.error = "Required"
                            modelData[holder.adapterPosition].remarkValidateStatus = false
                        }
                    } else if (ans == "NA") {
                        spHolder.sp_obs_rating.error = null
                        modelData[holder.adapterPosition].ratingStatus = true
                        spHolder.ll_obs_rating.visibility = View.GONE
                        modelData[holder.adapterPosition].remarkValidateStatus = true
                    } else {
                        spHolder.ll_obs_rating.visibility = View.VISIBLE
                        if (modelData[holder.adapterPosition].rating == "") {
                            spHolder.sp_obs_rating.error = "Required"
                            modelData[holder.adapterPosition].remarkValidateStatus = false
                        }
                    }
                }
                modelData[holder.adapterPosition].answer = ans
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        spHolder.sp_obs_rating.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Accepts only whole numbers from 0 to 100 and stores the rating only when it is
            // valid. For example "85" is stored, "150" gets the range error and "8.5" fails
            // parsing and shows "Invalid input". In each failing case the previously stored rating
            // is kept but ratingStatus becomes false.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val independentData = s?.toString()?.trim() ?: ""
                if (independentData.isNotEmpty()) {
                    try {
                        val rating = independentData.toInt()
                        if (rating in 0..100) {
                            modelData[holder.adapterPosition].ratingStatus = true
                            spHolder.sp_obs_rating.error = null
                            modelData[holder.adapterPosition].rating = independentData
                        } else {
                            modelData[holder.adapterPosition].ratingStatus = false
                            spHolder.sp_obs_rating.error = "Rating should be in between 0-100"
                        }
                    } catch (e: NumberFormatException) {
                        // Handle the case where the input is not a valid integer
                        modelData[holder.adapterPosition].ratingStatus = false
                        spHolder.sp_obs_rating.error = "Invalid input"
                    }
                } else {
                    // Handle the case where the input is null or empty
                    modelData[holder.adapterPosition].ratingStatus = false
                    spHolder.sp_obs_rating.error = "Required"
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // A null target means a plain question: show the answer area and hide the target, total
        // and achieved widgets.
        if (modelData[spHolder.adapterPosition].target == null) {
            spHolder.rl_answer.visibility = View.VISIBLE
            spHolder.ll_values.visibility = View.GONE
            spHolder.til_achieved.visibility = View.GONE
        } else {
            // Converts the target through its string form, so the target must read as an integer
            // here.
            val target = modelData[spHolder.adapterPosition].target.toString().toInt()
            spHolder.et_achieved.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Validates achieved against the target only when the target is positive. For
                // example, with target 10, typing 12 flags "exceeds target" and leaves achieved
                // unchanged, while typing 8 stores "8". An emptied field becomes "0" through
                // getEditTextValue and passes as within target.
                override fun afterTextChanged(editable: Editable?) {
                    val target = modelData[holder.adapterPosition].target.toString().toInt()
                    if(target>0) {
                        val achieved = getEditTextValue(spHolder.et_achieved.text.toString(), true)
                        if (achieved == "") {
                            spHolder.et_achieved.error = "Required"
                            modelData[holder.adapterPosition].achievedValidateStatus = false
                        } else {
                            val achievedValue = achieved.toIntOrNull()

                            if (achievedValue != null && achievedValue > target) {
                                spHolder.et_achieved.error = "Current achieved value exceeds target value"
                                modelData[holder.adapterPosition].achievedValidateStatus = false
                            } else {
                                spHolder.et_achieved.error = null
                                modelData[holder.adapterPosition].achievedValidateStatus = true
                                modelData[holder.adapterPosition].achieved = spHolder.et_achieved.text.toString()
                            }
                        }
                    }

                }

            })

            spHolder.et_answer.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Applies only to Textbox and Number items. With a non-zero target an empty answer
                // is required. Otherwise the field is flagged only when both the stored answer and
                // the new text are empty.
                override fun afterTextChanged(editable: Editable?) {
                    val target = modelData[holder.adapterPosition].target.toString()
                    val inputType = modelData[holder.adapterPosition].inputType.toString()
                    if (inputType == "Textbox" || inputType == "Number") {
                        if (target.toInt() != 0 && target != "") {
                            // TARGET IS NOT 0 AND '' MEANS MODULE HAS TARGET VALUE
                            if (editable.toString().isEmpty()) {
                                spHolder.et_answer.error = "Required"
                                modelData[holder.adapterPosition].answerValidateStatus = false
                            } else {
                                spHolder.et_answer.error = null
                                modelData[holder.adapterPosition].answerValidateStatus = true
                                modelData[holder.adapterPosition].answer = spHolder.et_answer.text.toString()
                            }
                        } else {
                            if (modelData[holder.adapterPosition].answer.toString() == "" && editable.toString().isEmpty()) {
                                spHolder.et_answer.error = "Required"
                                modelData[holder.adapterPosition].answerValidateStatus = false
                            } else {
                                spHolder.et_answer.error = null
                                modelData[holder.adapterPosition].answerValidateStatus = true
                                modelData[holder.adapterPosition].answer = editable.toString()
                            }
                        }
                    }
                }
            })
            // A positive target replaces the free answer with target, running total and achieved
            // fields. For example, target 50 with unit "m" shows "50 m", and the achieved field
            // starts as required until it is filled.
            if (target > 0) {
                // MODULE HAS TARGET VALUE
                spHolder.rl_answer.visibility = View.GONE
                spHolder.et_answer.visibility = View.GONE
                spHolder.ll_values.visibility = View.VISIBLE
                spHolder.til_achieved.visibility = View.VISIBLE

                val tar =
                    modelData[spHolder.adapterPosition].target.toString() + " " + modelData[spHolder.adapterPosition].unit
                // The running-total field shows the model's remaining value, not a sum computed
                // here.
                val totalAchieved = modelData[spHolder.adapterPosition].remaining.toString()
                spHolder.et_target.setText(tar)
                spHolder.et_total_achieved.setText(totalAchieved)
                if (spHolder.et_achieved.text.toString() == "") {
                    spHolder.et_achieved.error = "Required"
                    modelData[spHolder.adapterPosition].achievedValidateStatus = false
                } else {
                    spHolder.et_achieved.error = null
                    modelData[spHolder.adapterPosition].achievedValidateStatus = true
                }
            } else {
                // With no positive target the input type chooses the editor: multi-line text for
                // Textbox, decimal number for Number, otherwise the selection-style answer area.
                if (modelData[spHolder.adapterPosition].inputType == "Textbox") {
                    spHolder.rl_answer.visibility = View.GONE
                    spHolder.et_answer.visibility = View.VISIBLE
                    spHolder.et_answer.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                } else if (modelData[spHolder.adapterPosition].inputType == "Number") {
                    spHolder.rl_answer.visibility = View.GONE
                    spHolder.et_answer.visibility = View.VISIBLE
                    spHolder.et_answer.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                } else {
                    val inputType = modelData[spHolder.adapterPosition].inputType
                    if (inputType != null) {
                        // This writes the input type string into sp_answer, but the
                        // setEditTextValue call near the end of the method overwrites it with the
                        // stored answer.
                        setEditTextValue(spHolder.sp_answer, inputType)
                    }

                    spHolder.rl_answer.visibility = View.VISIBLE
                    spHolder.et_answer.visibility = View.GONE
                }
                spHolder.ll_values.visibility = View.GONE
                spHolder.til_achieved.visibility = View.GONE
            }

        }

        // Collects the action-line editors of this card. The add, save and delete button handlers
        // below all share this list.
        val editTexts: ArrayList<EditText?> = ArrayList()
        // Only a question with exactly this text gets the action-list editor. The match is on the
        // question string, not on an id.
        if (rm_list[spHolder.adapterPosition].question.toString() == "Actions Taken for the grievance") {
            spHolder.et_answer.visibility = View.GONE
            spHolder.ll_action_btn.visibility = View.VISIBLE
            spHolder.ll_action.visibility = View.VISIBLE
            spHolder.ll_action.removeAllViews()
            // The stored answer is split on "*,", the same separator saveAction writes. Each piece
            // gets its own editor, so "Cleared drain*,Informed ward" produces two lines.
            if (rm_list[spHolder.adapterPosition].answer.toString() != "") {
                // Check if there are actions (answers) to split; actions are separated by "*,"
                for (s in rm_list[spHolder.adapterPosition].answer.toString()
                    .split("*,")) {
                    // These editors are created in code and styled to match the ones the add
                    // button creates.
                    val dynamicEditText = EditText(context)
                    dynamicEditText.setBackgroundResource(android.R.drawable.editbox_background)
                    dynamicEditText.setTextAppearance(
                        context, R.style.TextAppearance_AppCompat_Small
                    )
                    dynamicEditText.setTextColor(context.resources.getColor(R.color.black))
                    editTexts.add(dynamicEditText)
                    // Add the EditText to the action layout
                    spHolder.ll_action.addView(dynamicEditText)
                    // Set the text (action) to the dynamic EditText
                    dynamicEditText.setText(s)


                    dynamicEditText.addTextChangedListener(ActionTextWatcher(spHolder))
                }
            }
        } else {
            // A null target counts as 0 here, so only a positive target switches this card to the
            // target layout.
            val target = modelData[spHolder.adapterPosition].target?.toInt() ?: 0
            if(target>0){
                // MODULE HAS TARGET VALUE
                spHolder.rl_answer.visibility = View.GONE
                spHolder.et_answer.visibility = View.GONE
                spHolder.ll_values.visibility = View.VISIBLE
                spHolder.til_achieved.visibility = View.VISIBLE
            } else {
                if (rm_list[spHolder.adapterPosition].inputType == "Textbox" && target<=0) {
                    spHolder.et_answer.visibility = View.VISIBLE
                }else if (rm_list[spHolder.adapterPosition].inputType == "Number") {
                    spHolder.et_answer.visibility = View.VISIBLE
                    spHolder.et_answer.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
            }

            spHolder.ll_action_btn.visibility = View.GONE
            spHolder.ll_action.visibility = View.GONE
        }
        // A selection-style answer stored as "NA" needs no rating, so the rating flag is set true
        // even if the rating watcher marked it invalid.
        if (modelData[spHolder.adapterPosition].inputType != "Textbox" && modelData[spHolder.adapterPosition].inputType != "Number" && modelData[spHolder.adapterPosition].answer == "NA") {
            modelData[spHolder.adapterPosition].ratingStatus = true
        }
        // The save button starts hidden and appears only after action lines are added, edited or
        // deleted.
        spHolder.btn_save_action.visibility = View.GONE // hide the save button
        // Adds a new action field
        spHolder.btn_new_action.setOnClickListener {
            val editText = EditText(context)
            editText.setBackgroundResource(android.R.drawable.editbox_background)
            editText.setTextAppearance(
                context,
                R.style.TextAppearance_AppCompat_Small
            )
            editText.setTextColor(context.resources.getColor(R.color.black))
            editText.requestFocus()
            // Typing in a new action line reveals the save button.
            editText.addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(
                        p0: CharSequence?,
                        p1: Int,
                        p2: Int,
                        p3: Int
                ) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    spHolder.btn_save_action.visibility = View.VISIBLE
                }

                override fun afterTextChanged(p0: Editable?) {

                }

            })
            // A new line is added only when the list is empty or the last line has text, which
            // prevents a chain of blank lines.
            if (editTexts.size == 0) {
                spHolder.btn_save_action.visibility = View.VISIBLE
                // add first editText to linear layout
                editTexts.add(editText)
                spHolder.ll_action.addView(editText)
            } else {
                if (editTexts[editTexts.size - 1]!!.text.toString() != "") {
                    spHolder.btn_save_action.visibility = View.VISIBLE
                    editTexts.add(editText)
                    spHolder.ll_action.addView(editText)
                } else {
                    Toast.makeText(
                        context,
                        "Please fill the added textbox first",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Joins the filled action fields into the answer
        spHolder.btn_save_action.setOnClickListener(ActionClickListener(AtomicReference(editTexts), spHolder))
        // Removes the focused action field
        spHolder.btn_delete_action.setOnClickListener {
            //stop if there are no action fields to delete
            if (editTexts.isEmpty()) {
                Toast.makeText(
                    context,
                    "No actions taken for the grievance added to delete.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Uses the index of the focused editor. If none has focus, the user is told to select
            // one and nothing is removed.
            var exists = -1;
            for (i in 0..editTexts.size - 1) {
                if (editTexts[i]!!.isFocused())
                    exists = i
            }
            if (exists == -1) {
                Toast.makeText(
                    context,
                    "No action taken selected to delete.",
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                // Removes the editor from both the layout and the shared list so that a later save
                // no longer includes it.
                spHolder.ll_action.removeView(editTexts[exists])
                editTexts.remove(editTexts[exists])
                spHolder.btn_save_action.visibility = View.VISIBLE
            }
        }
        // Runs after the sp_answer watcher was attached, so writing the stored answer back also
        // runs that watcher once and refreshes the flags and rating visibility for this row.
        setEditTextValue(
            spHolder.sp_answer,
            ans
        )
        // Stamps each bound item with the database name and uuid from preferences and this
        // adapter's subUuid. Items never bound keep their earlier values.
        modelData[spHolder.adapterPosition].dbName = pref.dbName
        modelData[spHolder.adapterPosition].uuid = pref.uuid
        modelData[spHolder.adapterPosition].subUuid = subUuid
        // Copies whatever is in the achieved field, with an empty field stored as "0".
        modelData[spHolder.adapterPosition].achieved = getEditTextValue(
            spHolder.et_achieved.getText().toString(),
            true
        )
    }

    /**
     * Every row inflates the same question layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.custom_question_layout,
            parent, false
        )
        viewHolder = SpViewHolder(view)
        holders.add(viewHolder as SpViewHolder)

        return viewHolder as SpViewHolder
    }

    /**
     * Treats empty, blank and "0" alike, for example "0" and "  " both clear the field, while "12"
     * is shown as is.
     */
    fun setEditTextValue(editText: EditText, value: String) {
        if (value.isNotEmpty() && !value.isBlank() && value != "0") {
            editText.setText(value)
        } else {
            editText.setText("")
        }
    }



    /**
     * Setups spinner
     * @param spinner spinner object
     * @param values values
     * @param delimetre delimetre
     */
    fun setSpinner(spinner: Spinner, values: String?, delimetre: String?) {
        // Builds the options as "Select" followed by the values split on the delimiter, which is
        // used as a regex. For example values "Yes/No" with delimiter "/" gives Select, Yes, No.
        // Null values give only "Select".
        val dropDownArr =
            if (values != null) "Select/$values".trim().split(delimetre.toString().toRegex()).toTypedArray() else arrayOf(
                "Select"
            )
        val adapter =
            ArrayAdapter(context, R.layout.custom_spinner, dropDownArr)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        spinner.adapter = adapter
    }

    /**
     * Sets the value of spinner, if it exists in the spinner options
     * @param spinner spinner
     * @param value value
     */
    fun setSpinnerValue(spinner: Spinner, value: String) {
        // Selects the first option equal to the value. A value of "0" then forces position 0, the
        // "Select" entry when the spinner was built by setSpinner.
        val spinnerCount = spinner.count
        if (spinnerCount > 0) {
            for (i in 0 until spinnerCount) {
                if (spinner.getItemAtPosition(i) == value) {
                    spinner.setSelection(i)
                    break
                }
            }
        }

        if (value.isNotEmpty() && !value.isBlank() && value == "0") {
            spinner.setSelection(0)
        }
    }

    /**
     * Holds the views of one question card, found once when the holder is created.
     */
    inner class SpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_sn: TextView
        var questions: TextView
        var et_answer: EditText
        /**
         * Although it is named like a spinner, this field is an EditText whose text carries the
         * selected answer, such as "Yes", "NA" or "Select".
         */
        var sp_answer: EditText
        var til_achieved: TextInputLayout
        var ll_values: LinearLayout
        var et_target: EditText
        var et_total_achieved: EditText
        var et_achieved: EditText
        var rl_answer: RelativeLayout
        var btn_new_action: FloatingActionButton
        var btn_save_action: FloatingActionButton
        var btn_delete_action: FloatingActionButton
        var ll_action: LinearLayout
        var ll_action_btn: LinearLayout
        var sp_obs_rating: EditText
        var ll_obs_rating: LinearLayout

        init {
            // initialize view elements with their ids
            tv_sn = itemView.findViewById(R.id.tv_sn)
            questions = itemView.findViewById(R.id.tv_questions)
            et_answer = itemView.findViewById(R.id.et_answer)
            sp_answer = itemView.findViewById(R.id.sp_answer)
            ll_values = itemView.findViewById(R.id.ll_values)
            et_total_achieved = itemView.findViewById(R.id.et_total_achieved)
            til_achieved = itemView.findViewById(R.id.til_achieved)
            et_target = itemView.findViewById(R.id.et_target)
            et_achieved = itemView.findViewById(R.id.et_achieved)
            rl_answer = itemView.findViewById(R.id.rl_answer)
            btn_new_action = itemView.findViewById(R.id.btn_new_action)
            btn_save_action = itemView.findViewById(R.id.btn_save_action)
            btn_delete_action = itemView.findViewById(R.id.btn_delete_action)
            ll_action = itemView.findViewById(R.id.ll_action)
            ll_action_btn = itemView.findViewById(R.id.ll_action_btn)
            ll_obs_rating = itemView.findViewById(R.id.ll_obs_rating)
            sp_obs_rating = itemView.findViewById(R.id.sp_obs_rating)

        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun saveAction(editTexts: AtomicReference<*>, spHolder: SpViewHolder, view: View) {
            var actions = ""
            // The reference must hold an ArrayList of EditText, as built in onBindViewHolder. Any
            // other content fails this cast.
            for (editText in editTexts.get() as ArrayList<EditText?>) {
                if (editText!!.text.toString() != "") {
                    if (actions == "") {
                        actions = editText.text.toString().replace("*,", "-")
                    } else {
                        actions += "*," + editText.text.toString().replace("*,", "-")
                    }
                }
            }
            spHolder.et_answer.setText(actions)
            spHolder.btn_save_action.visibility = View.GONE
        }
    }

    /**
     * The preference helper is initialised here, before any bind reads dbName or uuid, and
     * modelData receives the same item objects as rm_list.
     */
    init {
        this.context = context
        this.rm_list = rm_list
        this.comoponentId = comoponentId
        this.subUuid = subUuid
        pref.init(this.context)
        modelData.addAll(rm_list)

    }

    /**
     * Checks with true or false if the data is valid or not
     * @return boolean true or false
     */
    fun validateData(): Boolean {
        // A single item with any of its four flags equal to false fails the whole form. Flags
        // never set to false, for example on rows never bound, do not block it.
        for (i in modelData) {
            Log.d(
                "Validation",
                "achievedValidateStatus: ${i.achievedValidateStatus}, remarkValidateStatus: ${i.remarkValidateStatus}, ratingStatus: ${i.ratingStatus}"
            )
            if (i.achievedValidateStatus == false || i.answerValidateStatus == false || i.remarkValidateStatus == false || i.ratingStatus == false) {
                return false
            }
        }
        return true
    }
}
