/*
 * sorted() returns a new list, so drawnNumbers keeps its draw order; the snackbar sits above the
 * view with presenter.anchorViewId.
 */
package lotto

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the six drawn numbers in ascending order.
 */
class PrizeClickListener(val rootView: View, val presenter: LottoPresenter) : View.OnClickListener {
    override fun onClick(view: View) {
        Snackbar.make(rootView, presenter.drawnNumbers.sorted().joinToString(", "), Snackbar.LENGTH_LONG)
            .setAnchorView(presenter.anchorViewId)
            .show()
    }
}
