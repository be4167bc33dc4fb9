/*
 * Switching this toggle stores its state in ReviewActivity's shared right-answer flag, then has
 * the activity rebuild its review text.
 */
package listeners

import android.widget.CompoundButton
import com.solnerix.wordmasterpro.ReviewActivity

class RightAnswerToggleListener(val activity: ReviewActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        ReviewActivity.showRightAnswers = isChecked
        activity.refreshReviewText()
    }
}
