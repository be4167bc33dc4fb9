/*
 * Switching this toggle stores its state in ReviewActivity's shared wrong-answer flag, then has
 * the activity rebuild its review text.
 */
package listeners

import android.widget.CompoundButton
import com.solnerix.wordmasterpro.ReviewActivity

class WrongAnswerToggleListener(val activity: ReviewActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        ReviewActivity.showWrongAnswers = isChecked
        activity.refreshReviewText()
    }
}
