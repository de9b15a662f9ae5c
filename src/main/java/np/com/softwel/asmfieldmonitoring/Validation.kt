/*
 * Checks Android form widgets and reports failures on the widget itself. Each check returns true
 * when the input is acceptable. On failure most checks set an error message on the widget, and
 * several also move focus to it and ask its parent to bring it into view. Text checks first trim
 * characters at or below the space character, so input made only of whitespace counts as empty.
 */
package np.com.softwel.asmfieldmonitoring

import android.util.Log
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import java.util.regex.Pattern

object Validation {
    private const val NAME_MSG = "Alphabets Only"

    private const val NAME_REGEX = "^[a-zA-Z ]+$"
    private const val REQUIRED_MSG = "Required"

    fun checkValidSelectedItem(spinner: Spinner, defaultValue: String = "--Select--"): Boolean {
        // A null selection becomes an empty string, so it fails the same way as the placeholder
        // entry.
        val selectedItem = spinner.selectedItem?.toString()?.trim() ?: ""
        Log.d("Validation", "Spinner: ${spinner.id}, Selected Item: '$selectedItem'")
        
        if (selectedItem.isEmpty() || selectedItem == defaultValue) {
            Log.d("Validation", "Validation failed for spinner: ${spinner.id}")
            (spinner.selectedView as? TextView)?.error = "Please select an option"
            spinner.requestFocus()
            spinner.parent.requestChildFocus(spinner, spinner)
            return false
        }
        
        Log.d("Validation", "Validation passed for spinner: ${spinner.id}")
        (spinner.selectedView as? TextView)?.error = null
        return true
    }
    /**
     * Returns true when any button in the group is checked, since -1 means none is. It sets no
     * error.
     */
    fun getCheckedRadioButtonId(radiogrp: RadioGroup): Boolean {
        return radiogrp.checkedRadioButtonId != -1
    }


    /**
     * Treats position 0 as the placeholder entry and sets no error.
     */
    fun getSelectedItemPosition(spinner: Spinner): Boolean {
        return spinner.selectedItemPosition != 0
    }

    /**
     * Only checks that the field is not empty; the date format itself is not checked.
     */
    fun hasDate(editText: EditText): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        editText.error = null

        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            return false
        }
        return true
    }

    fun hasText(editText: EditText): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        editText.error = null

        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            return false
        }
        return true
    }

    fun hasTextAndNonZero(editText: EditText): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        editText.error = null

        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            return false
        }
        // Text that cannot be parsed counts as 0.0, so "0", "0.00" and "abc" all fail with the
        // same Required message.
        if ((text.toDoubleOrNull() ?: 0.0) == 0.0) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            return false
        }
        return true
    }

    fun hasTextRoadCode(editText: EditText): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        editText.error = null

        // Accepts exactly 7 characters after trimming, for example "AB12345". Unlike the other
        // text checks, it does not move focus.
        if (text.isEmpty()||text.length<7||text.length>7) {
            editText.error = REQUIRED_MSG
            return false
        }
        return true
    }

    /**
     * The error is cleared when the box is checked and set when it is not.
     */
    fun isChecked(checkbox: CheckBox): Boolean {
        if (checkbox.isChecked) {
            checkbox.error = null
        }
        if (!checkbox.isChecked) {
            checkbox.error = REQUIRED_MSG
            return false
        }
        return true
    }


    fun isName(editText: EditText, required: Boolean): Boolean {
        return isValid(editText, NAME_REGEX, NAME_MSG, required)

    }

    fun isValid(editText: EditText, regex: String?, errMsg: String?, required: Boolean): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        editText.error = null

        // hasText sets its own error and focus when required text is missing. Empty optional text
        // falls through and passes the regex step.
        if (required && !hasText(editText)) return false

        // Pattern.matches requires the whole trimmed text to match. With NAME_REGEX, "ab cd"
        // passes and "ab2" fails with NAME_MSG.
        if (text.isNotEmpty() && !Pattern.matches(regex, text)) {
            editText.error = errMsg
            return false
        }

        return true
    }
}
