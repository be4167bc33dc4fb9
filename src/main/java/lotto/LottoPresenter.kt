package lotto

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import kotlin.random.Random

/**
 * The menu screen's lotto panel: numberViews[i] shows the number i + 1, and six of them, drawn at
 * random, are marked. The birth-year spinner shows the numbers only to someone 19 or older.
 */
class LottoPresenter : ActivityHelper(), AdapterView.OnItemSelectedListener {
    lateinit var random: Random
    lateinit var numberViews: ArrayList<TextView>
    lateinit var yearAdapter: ArrayAdapter<String>

    // The six numbers of the last draw, in the order drawn.
    val drawnNumbers = ArrayList<Int>()

    fun drawNumbers() {
        if (!lottoEnabled) return
        drawnNumbers.clear()
        while (drawnNumbers.size < 6) {
            val number = random.nextInt(1, 46)
            if (number !in drawnNumbers) drawnNumbers.add(number)
        }
        for (i in numberViews.indices) {
            numberViews[i].text = (i + 1).toString()
            numberViews[i].setBackgroundColor(if (i + 1 in drawnNumbers) DRAWN_COLOR else Color.TRANSPARENT)
        }
    }

    // Entry 0 is the prompt, entry 1 "since N-18" (under 19) and entry 2 the years before N-18.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val visibility = if (position == 2) View.VISIBLE else View.INVISIBLE
        for (numberView in numberViews) numberView.visibility = visibility
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    companion object {
        var lottoEnabled: Boolean = false

        private val DRAWN_COLOR = Color.rgb(255, 193, 7)
    }
}
