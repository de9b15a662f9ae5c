/*
 * Orders question-answer models by ascending questionId using compareValues, which puts null ids
 * before non-null ones.
 */
package np.com.softwel.asmfieldmonitoring.activities

import kotlin.comparisons.compareValues

import np.com.softwel.asmfieldmonitoring.models.QuestionAnswerModel

class QuestionIdComparator : Comparator<QuestionAnswerModel> {
    override fun compare(o1: QuestionAnswerModel, o2: QuestionAnswerModel): Int {
        return compareValues(o1.questionId, o2.questionId)
    }

}
