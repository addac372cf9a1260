/*
 * The header row that LearnHubActivity and the list screens share: its back button and
 * bold title. The title takes the row's spare width, so a screen may add tabs or a balance after it.
 */
package welvara.kids.v4

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

internal fun Activity.screenHeader(title: Int): LinearLayout {
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    val head = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(6), dp(16), 0)
    }
    head.addView(ImageButton(this).apply {
        setImageResource(R.drawable.ic_v4_back_dir)
        setBackgroundResource(R.drawable.bg_v4_back_btn)
        contentDescription = getString(R.string.v4_back)
        setOnClickListener { ClickSoundPlayer.play(this@screenHeader); finish() }
    }, LinearLayout.LayoutParams(dp(46), dp(46)))
    head.addView(TextView(this).apply {
        setText(title)
        textSize = 22f; setTextColor(Color.WHITE)
        setTypeface(ResourcesCompat.getFont(this@screenHeader, R.font.baloo), Typeface.BOLD)
        setPaddingRelative(dp(18), 0, 0, 0)
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return head
}
