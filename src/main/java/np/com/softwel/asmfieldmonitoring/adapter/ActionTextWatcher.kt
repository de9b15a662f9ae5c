/*
 * Shows the holder's btn_save_action button as soon as the watched text changes, while the before-
 * and after-change callbacks do nothing.
 */
package np.com.softwel.asmfieldmonitoring.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class ActionTextWatcher(val holder: QuestionAdapter.SpViewHolder) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        holder.btn_save_action.visibility = View.VISIBLE
    }

    override fun afterTextChanged(s: Editable?) {}
}
