/*
 * Draws two horizontal level bars labelled L and R from dB values that setLevels clamps to -60..0
 * before requesting a redraw. The channel count decides which rows are live: 2 lights both, 1
 * lights only the left row and labels the right MONO, and any other count shows OFF on both. All
 * sizes scale with display density and view height.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.math.roundToInt

/** Small Canvas meter drawing left/right dB levels as horizontal bars. */
internal class StereoMeterView(context: Context) : View(context) {
  private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  var leftDb = -60f
    private set
  var rightDb = -60f
    private set
  var channels = 0
    private set

  fun setLevels(left: Float, right: Float, channelCount: Int) {
    leftDb = left.coerceIn(-60f, 0f); rightDb = right.coerceIn(-60f, 0f)
    channels = channelCount
    invalidate()
  }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    val density = resources.displayMetrics.density
    val label = 10f * density
    val value = 25f * density
    val left = label
    // The bar spans the gap between the label and value columns and is at least 1 px wide.
    val barW = (width - label - value).coerceAtLeast(1f)
    p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Text is 18% of the view height, held between 7 and 9 dp.
    p.textSize = (height * .18f).coerceIn(7f * density, 9f * density)
    // Row centres sit at 37% and 68% of the height.
    val ys = floatArrayOf(height * .37f, height * .68f)
    repeat(2) { row ->
      val active = channels == 2 || row == 0 && channels == 1
      val db = if (row == 0) leftDb else rightDb
      val y = ys[row]
      p.color = if (active) Color.rgb(216, 226, 233) else Color.rgb(93, 101, 111)
      // Shifting the baseline down by 0.35 of the text size roughly centres the glyphs on the bar.
      c.drawText(if (row == 0) "L" else "R", 1f, y + p.textSize * .35f, p)
      val h = 2f * density
      p.color = Color.rgb(42, 49, 57); c.drawRoundRect(left, y - h / 2, left + barW, y + h / 2, h / 2, h / 2, p)
      if (active) {
        // -60 dB gives an empty bar and 0 dB a full one; -15 dB fills 45/60, that is 75% of barW.
        val fill = barW * ((db + 60f) / 60f)
        // Colour thresholds are strict, so exactly -6 dB is amber and exactly -12 dB is green.
        p.color = when {
          db > -6f -> Color.rgb(255, 73, 80)
          db > -12f -> Color.rgb(245, 188, 70)
          else -> Color.rgb(190, 255, 59)
        }
        c.drawRoundRect(left, y - h / 2, left + fill, y + h / 2, h / 2, h / 2, p)
      }
      p.color = if (active) Color.WHITE else Color.rgb(108, 117, 128)
      // Active rows show the dB value rounded, so -12.4 shows -12.
      c.drawText(if (active) db.roundToInt().toString() else if (channels == 1) "MONO" else "OFF", left + barW + 4f * density, y + p.textSize * .35f, p)
    }
  }
}
