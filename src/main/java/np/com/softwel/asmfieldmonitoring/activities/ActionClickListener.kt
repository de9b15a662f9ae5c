/*
 * Sends a click to one of two static handlers, chosen by the constructor used: a HomeActivity with
 * its AlertDialog, or an AtomicReference with a SpViewHolder. onClick casts the stored pair back
 * and passes the clicked view along.
 */
package np.com.softwel.asmfieldmonitoring.activities

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicReference
import np.com.softwel.asmfieldmonitoring.adapter.QuestionAdapter
import np.com.softwel.asmfieldmonitoring.adapter.QuestionAdapter.SpViewHolder

class ActionClickListener : View.OnClickListener {

    /**
     * Fixed by the constructor: 0 for the HomeActivity pair and 1 for the AtomicReference pair, so
     * every non-zero value takes the saveAction branch.
     */
    val mode: Int
    val owner: Any
    val argument: Any

    constructor(owner: HomeActivity, argument: AlertDialog) {
        mode = 0
        this.owner = owner
        this.argument = argument
    }

    constructor(owner: AtomicReference<*>, argument: SpViewHolder) {
        mode = 1
        this.owner = owner
        this.argument = argument
    }

    override fun onClick(view: View) {
        when (mode) {
            0 -> HomeActivity.onFetchEmpClick(owner as HomeActivity, argument as AlertDialog, view)
            else -> QuestionAdapter.saveAction(owner as AtomicReference<*>, argument as SpViewHolder, view)
        }
    }
}
