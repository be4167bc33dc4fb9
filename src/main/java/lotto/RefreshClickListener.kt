/*
 * Each tap redraws the panel's six numbers, unless lotto is disabled.
 */
package lotto

import android.view.View

class RefreshClickListener(val id: Int, val presenter: LottoPresenter) : View.OnClickListener {
    override fun onClick(view: View) {
        presenter.drawNumbers()
    }
}
