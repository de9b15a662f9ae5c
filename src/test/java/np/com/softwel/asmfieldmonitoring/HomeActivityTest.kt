package np.com.softwel.asmfieldmonitoring

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_home.*
import np.com.softwel.asmfieldmonitoring.TestSupport.home
import np.com.softwel.asmfieldmonitoring.TestSupport.idle
import np.com.softwel.asmfieldmonitoring.TestSupport.latestDialog
import np.com.softwel.asmfieldmonitoring.TestSupport.loginAndFetch
import np.com.softwel.asmfieldmonitoring.databases.InternalDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test fun logInChooseSubProjectAndFetchItsQuestions() {
        val home = loginAndFetch()
        assertEquals(View.VISIBLE, home.ll_home.visibility)
        assertEquals("ram@asm.np", PreferenceDelegate.username)
        assertEquals(2, InternalDatabase(home).getRowCount("tbl_project_component"))
        assertEquals(listOf("--Select--", "1--Rural Roads"), (0 until home.sp_project.count).map { home.sp_project.getItemAtPosition(it) })
        assertEquals("11", PreferenceDelegate.sub_project_id)
        assertEquals("Road A", PreferenceDelegate.sub_project)
        assertEquals(7, InternalDatabase(home).getRowCount("tbl_emp"))
    }

    @Test fun wrongPasswordStaysOnLogin() {
        val home = home()
        home.et_username.setText("ram@asm.np")
        home.et_password.setText("wrong")
        home.btn_login.performClick()
        TestSupport.waitFor { latestDialog()?.isShowing == true }
        assertEquals("Invalid username or password", latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(View.VISIBLE, home.ll_login.visibility)
        assertEquals(0, PreferenceDelegate.user_flag)
    }
}
