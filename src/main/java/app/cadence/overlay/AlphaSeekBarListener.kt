/*
 * Turns slider progress into a percentage shown on the label and, only for user drags, an alpha
 * value from 0 to 255 passed to the callback.
 */
package app.cadence.overlay

import android.widget.TextView

/** Opacity slider: clamps to 12–100%, mirrors it to [pct] and applies via [onChange]. */
internal class AlphaSeekBarListener(private val pct: TextView, private val onChange: (Int) -> Unit) :
    android.widget.SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: android.widget.SeekBar?, value: Int, fromUser: Boolean) {
        val v = value.coerceIn(12, 100)
        pct.text = "${v}%"
        // Example: 50% gives 50*255/100 = 127; 12% gives 30, which stays inside 28–255.
        if (fromUser) onChange(((v * 255) / 100).coerceIn(28, 255))
    }
    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
}
