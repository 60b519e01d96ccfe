/*
 * Keeps a counter TextView in step with an input's length, showing it against a 90-character limit
 * and switching colour once 80 characters are reached.
 */
package de.jalvovan.notfallinfo

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class SosCounterWatcher(private val tvCounter: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Runs on every edit, including deletions.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text counts as zero.
        val len = s?.length ?: 0
        tvCounter.text = "$len / 90 Zeichen (Funk-Telegramm-Limit)"
        // For example, 79 characters keep the second colour and 80 switch to the first.
        tvCounter.setTextColor(
            if (len >= 80) Color.parseColor("#C0392B") else Color.parseColor("#2980B9")
        )
    }

    override fun afterTextChanged(s: Editable?) {}
}
