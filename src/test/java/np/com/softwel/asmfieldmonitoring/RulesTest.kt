/*
 * Rule checks without going through the app's screens: the Validation helpers, the point score
 * that QuestionAnswerModel puts into its ContentValues, QuestionAdapter's answer, achieved and
 * rating checks, and ExternalDatabase.fetchLastId. Each check runs on a bare AppCompatActivity
 * whose content is a LinearLayout. field and bind add their views to that layout, so every
 * EditText, spinner and RecyclerView is attached to a window.
 */
package np.com.softwel.asmfieldmonitoring

import android.content.ContentValues
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import np.com.softwel.asmfieldmonitoring.TestSupport.ctx
import np.com.softwel.asmfieldmonitoring.TestSupport.idle
import np.com.softwel.asmfieldmonitoring.adapter.QuestionAdapter
import np.com.softwel.asmfieldmonitoring.databases.ExternalDatabase
import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val form = LinearLayout(activity).also { activity.setContentView(it) }

    /**
     * Builds an EditText with the given text and attaches it to the form.
     */
    private fun field(text: String) = EditText(activity).apply { setText(text); form.addView(this) }

    @Test fun validationOfTextNumbersRoadCodesNamesAndSpinners() {
        // Text made only of spaces counts as empty, and an empty field also gets the "Required"
        // error.
        assertFalse(Validation.hasText(field("  ")))
        assertEquals("Required", field("").apply { Validation.hasText(this) }.error)
        assertTrue(Validation.hasText(field("Bridge")))

        assertFalse(Validation.hasTextAndNonZero(field("")))
        // "0.0" fails like an empty field, so the zero check is numeric, not a check for the
        // string "0".
        assertFalse(Validation.hasTextAndNonZero(field("0.0")))
        assertTrue(Validation.hasTextAndNonZero(field("27.7")))

        // Road codes must be exactly seven digits: six and eight are both refused.
        assertFalse(Validation.hasTextRoadCode(field("123456")))
        assertFalse(Validation.hasTextRoadCode(field("12345678")))
        assertTrue(Validation.hasTextRoadCode(field("1234567")))

        assertEquals("Alphabets Only", field("Ram 2").apply { assertFalse(Validation.isName(this, true)) }.error)
        assertTrue(Validation.isName(field("Ram Thapa"), true))
        // With false as the second argument, an empty name is accepted.
        assertTrue(Validation.isName(field(""), false))

        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, R.layout.custom_spinner, listOf("--Select--", "Road"))
            form.addView(this)
        }
        // Idling lets the new spinner settle on position 0, the "--Select--" placeholder, which is
        // invalid.
        idle()
        assertFalse(Validation.checkValidSelectedItem(spinner))
        spinner.setSelection(1)
        assertTrue(Validation.checkValidSelectedItem(spinner))
        // A text passed as the second argument is refused as well, so "Road" fails even though it
        // is selected.
        assertFalse(Validation.checkValidSelectedItem(spinner, "Road"))
    }

    /**
     * maxPoint is fixed at 20. The stored pointScored is sometimes a Double and sometimes a
     * String, so callers compare against the exact type.
     */
    private fun scored(target: String?, achieved: String, rating: String): Any? {
        val model = QuestionAnswerModel().also { it.target = target; it.achieved = achieved; it.maxPoint = "20"; it.rating = rating }
        return model.toContentValues(model)!!.get("pointScored")
    }

    @Test fun pointScoredByTargetOrRating() {
        // With a target, the score is achieved / target × maxPoint: 75 / 100 × 20 = 15.0, a
        // Double. An empty achieved gives 0.0 even with a rating.
        assertEquals(15.0, scored("100", "75", ""))
        assertEquals(0.0, scored("100", "", "Excellent"))
        // Without a usable target (0, empty or null), the word rating decides and the result is a
        // String. "Excellent" gives the full "20", "Good" gives "10.0", and "Poor" or a numeric
        // rating such as "80" gives "0".
        assertEquals("20", scored("0", "0", "Excellent"))
        assertEquals("10.0", scored("", "0", "Good"))
        assertEquals("0", scored("0", "0", "Poor"))
        assertEquals("0", scored("0", "0", "80"))
        assertEquals("20", scored(null, "0", "Excellent"))
    }

    /**
     * Lays out a fresh RecyclerView at 1000 px wide with an unbounded height, so every position
     * has a holder.
     */
    private fun bind(adapter: QuestionAdapter): List<QuestionAdapter.SpViewHolder> {
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter; form.addView(this) }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return (0 until adapter.itemCount).map { rv.findViewHolderForAdapterPosition(it) as QuestionAdapter.SpViewHolder }
    }

    @Test fun answerChecksFollowTheLatestAnswerAndANullTargetShowsTheAnswer() {
        val unset = QuestionAnswerModel().apply { questionId = 6; question = "Shoulder condition"; target = null; inputType = "Textbox"; answer = "" }
        val choice = QuestionAnswerModel().apply { questionId = 3; question = "Is the surface sealed"; inputType = "Yes/No/NA"; answer = "" }
        // A question with a null target still shows its answer area.
        assertEquals(View.VISIBLE, bind(QuestionAdapter(activity, arrayListOf(unset), "U_1", "101"))[0].rl_answer.visibility)

        val adapter = QuestionAdapter(activity, arrayListOf(choice), "U_1", "101")
        val holder = bind(adapter)[0]
        holder.sp_answer.setText("Yes")
        holder.sp_obs_rating.setText("50")
        holder.sp_answer.setText("No")
        // Only the latest answer counts: after changing from "Yes" to "No" the data is valid, and
        // going back to "Select" makes it invalid.
        assertTrue(adapter.validateData())
        holder.sp_answer.setText("Select")
        assertFalse(adapter.validateData())
    }

    @Test fun achievedAboveTargetAndRatingOutsideZeroToHundredAreMarked() {
        val question = QuestionAnswerModel().apply { questionId = 4; question = "Length paved"; target = "100"; unit = "m"; inputType = "Number"; answer = "" }
        val adapter = QuestionAdapter(activity, arrayListOf(question), "U_1", "101")
        val holder = bind(adapter)[0]
        // A question with a target shows the achieved field.
        assertEquals(View.VISIBLE, holder.til_achieved.visibility)

        // 120 is above the target of 100, so the field gets an error and the model's
        // achievedValidateStatus becomes false. 60 clears the error and is stored as achieved.
        holder.et_achieved.setText("120")
        assertEquals("Current achieved value exceeds target value", holder.et_achieved.error)
        assertEquals(false, adapter.model[0].achievedValidateStatus)
        holder.et_achieved.setText("60")
        assertNull(holder.et_achieved.error)
        assertEquals(true, adapter.model[0].achievedValidateStatus)
        assertEquals("60", adapter.model[0].achieved)

        // Ratings must be numeric and within 0–100: 101 and "abc" get different errors, and 100
        // itself is accepted and stored.
        holder.sp_obs_rating.setText("101")
        assertEquals("Rating should be in between 0-100", holder.sp_obs_rating.error)
        holder.sp_obs_rating.setText("abc")
        assertEquals("Invalid input", holder.sp_obs_rating.error)
        holder.sp_obs_rating.setText("100")
        assertNull(holder.sp_obs_rating.error)
        assertEquals("100", adapter.model[0].rating)
    }

    @Test fun nextObservationNumberFollowsTheVisitsLastOne() {
        val sqlt = ExternalDatabase(ctx)
        // A visit with no observations starts at 0.
        assertEquals(0, sqlt.fetchLastId("tbl_observations", "A-1"))
        for (subUuid in listOf("A-1_1", "A-1_2", "B-2_7")) {
            // The uuid column holds the part of subUuid before the underscore.
            sqlt.insertDataInTable(ContentValues().apply { put("uuid", subUuid.substringBefore("_")); put("subUuid", subUuid) }, "tbl_observations")
        }
        // The result is the highest _n suffix among that visit's rows, not a row count: B-2 has
        // one row yet gives 7.
        assertEquals(2, sqlt.fetchLastId("tbl_observations", "A-1"))
        assertEquals(7, sqlt.fetchLastId("tbl_observations", "B-2"))
    }
}
