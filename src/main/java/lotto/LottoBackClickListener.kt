package lotto

import android.view.View

/**
 * The panel's back button does what the back key does.
 */
class LottoBackClickListener(val id: Int, val presenter: LottoPresenter) : View.OnClickListener {
    override fun onClick(view: View) {
        presenter.backCallback.handleOnBackPressed()
    }
}
