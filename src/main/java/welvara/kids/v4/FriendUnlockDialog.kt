/*
 * Builds and shows, entirely in code, a lock dialog for one friend the player doesn't own yet,
 * offering a star purchase, a rewarded ad or "later". show builds a horizontal layout: a fixed
 * preview column on one side, and on the other a scrolling text column with the later button
 * pinned beneath it. A local busy flag and the function returned by RewardedStars.unlock are
 * shared between the watch handler and the dismiss listener, so a pending ad attempt is cancelled
 * when the dialog closes. updateAvailability sets the ad button's state on open and after a failed
 * ad. onUnlocked runs only after a purchase, an ownership re-check or a successful ad.
 */
package welvara.kids.v4

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import welvara.kids.R

/**
 * شاشة قفل سريعة وواضحة للطفل: يشتريه بالنجوم عند توفرها أو يفتح الإعلان
 * المكافأ مباشرة. لا يظهر إعلانين متداخلين.
 */
object FriendUnlockDialog {
    fun show(activity: AppCompatActivity, friend: Character, onUnlocked: () -> Unit) {
        // Nothing is built for a finishing or destroyed activity, whose window can no longer host
        // a dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        // An already-owned friend returns silently, and onUnlocked is not called on this path.
        if (Friends.owns(activity, friend)) return

        // Converts dp to pixels with truncation; for example, at density 2.75, dp(24) gives 66.
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        val ink = Color.rgb(45, 33, 87); val accent = Color.rgb(91, 60, 175)
        val dialog = Dialog(activity, R.style.Theme_V4_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        fun rounded(color: Int) = GradientDrawable().apply {
            setColor(color); cornerRadius = dp(24).toFloat()
        }
        fun label(text: String, size: Float): TextView = TextView(activity).apply {
            this.text = text; textSize = size; setTextColor(ink)
            typeface = ResourcesCompat.getFont(activity, R.font.baloo)
            gravity = Gravity.CENTER; setPadding(dp(8), dp(3), dp(8), dp(3))
        }
        fun button(text: String, color: Int, textColor: Int) = label(text, 16f).apply {
            background = rounded(color); setTextColor(textColor); minHeight = dp(48)
            gravity = Gravity.CENTER; isClickable = true; isFocusable = true
            // Each button spans the column and sits 8dp below the view above it.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = rounded(Color.rgb(252, 248, 255))
            // Copies the configuration's layout direction, so in right-to-left locales the preview
            // sits at the right edge.
            layoutDirection = activity.resources.configuration.layoutDirection
        }
        val preview = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = rounded(Color.rgb(239, 229, 255))
        }
        preview.addView(ImageView(activity).apply {
            setImageResource(friend.image); scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = activity.getString(friend.name)
        }, LinearLayout.LayoutParams(dp(132), 0, 1f))
        preview.addView(label(activity.getString(friend.name), 18f))
        preview.addView(label(activity.getString(R.string.friend_cosmetic), 12f))
        root.addView(preview, LinearLayout.LayoutParams(dp(154), LinearLayout.LayoutParams.MATCH_PARENT))

        val scroll = ScrollView(activity); scroll.isFillViewport = true
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14), 0, 0, 0)
        }
        content.addView(label(activity.getString(R.string.friend_title, activity.getString(friend.name)), 21f))
        // The balance is read once when the dialog is built and is not refreshed after a failed
        // purchase.
        content.addView(label(activity.getString(R.string.friend_balance, StarBank.balance(activity)), 16f).apply {
            setTextColor(Color.rgb(106, 65, 0)); background = rounded(Color.rgb(255, 228, 139))
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_v4_star_small, 0, 0, 0)
        })
        content.addView(label(activity.getString(R.string.friend_disclosure, activity.getString(friend.name)), 14f))
        // Hidden until needed; the polite live region makes screen readers announce text changes
        // without interrupting.
        val availability = label("", 13f).apply { visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        val buyButton = button(activity.getString(R.string.v4_store_buy, friend.price), Color.rgb(255, 220, 105), ink)
        val watchButton = button(activity.getString(R.string.friend_watch), accent, Color.WHITE)
        val laterButton = button(activity.getString(R.string.v4_ad_break_later), Color.rgb(231, 225, 241), ink)
        // laterButton is added below the scroll view instead, so it stays visible however far the
        // content scrolls.
        content.addView(availability); content.addView(buyButton); content.addView(watchButton)
        scroll.addView(content)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        column.addView(laterButton)
        root.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        dialog.setContentView(root)

        // busy blocks both purchase and ad clicks while an ad attempt is outstanding, and
        // cancelUnlock keeps what RewardedStars.unlock returned so that dismissal can call it.
        var busy = false; var cancelUnlock: (() -> Unit)? = null
        buyButton.setOnClickListener {
            if (busy) return@setOnClickListener
            // Re-checks ownership because the friend may have been unlocked after the dialog
            // opened; this counts as success without spending.
            if (Friends.owns(activity, friend)) { dialog.dismiss(); onUnlocked(); return@setOnClickListener }
            // Ownership is recorded only when spend reports success.
            if (StarBank.spend(activity, friend.price)) {
                Friends.unlock(activity, friend)
                dialog.dismiss(); onUnlocked()
            } else {
                availability.visibility = View.VISIBLE
                // Shows the shortfall, clamped at zero; for example, price 25 with balance 18
                // shows 7.
                availability.text = activity.getString(
                    R.string.v4_store_need,
                    (friend.price - StarBank.balance(activity)).coerceAtLeast(0))
            }
        }
        watchButton.setOnClickListener {
            if (busy) return@setOnClickListener
            // The later button stays enabled, so the player can back out, and dismissal then runs
            // the stored cancel.
            busy = true; watchButton.isEnabled = false; buyButton.isEnabled = false
            watchButton.setText(R.string.friend_loading); availability.visibility = View.VISIBLE
            availability.setText(R.string.friend_cancel_hint)
            cancelUnlock = RewardedStars.unlock(activity, friend) { unlocked ->
                busy = false
                if (unlocked) {
                    dialog.dismiss()
                    Toast.makeText(activity, activity.getString(R.string.v4_store_unlocked, activity.getString(friend.name)),
                        Toast.LENGTH_SHORT).show()
                    onUnlocked()
                } else if (dialog.isShowing) {
                    buyButton.isEnabled = true; watchButton.setText(R.string.friend_watch)
                    availability.setText(R.string.friend_unavailable)
                    // If ads are unavailable or today's allowance is used up, the limit message
                    // replaces the unavailable text.
                    updateAvailability(activity, watchButton, availability)
                }
            }
        }
        laterButton.setOnClickListener { dialog.dismiss() }
        // Every dismissal, whether from later, a purchase or a successful ad, calls the stored
        // function if an ad attempt was started.
        dialog.setOnDismissListener { cancelUnlock?.invoke() }

        // Runs before show, so the initial button state and any limit message are in place when
        // the dialog appears.
        updateAvailability(activity, watchButton, availability)
        dialog.show()
        val metrics = activity.resources.displayMetrics
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // Width is the smaller of 610dp and 92% of the screen, and height the smaller of 365dp
            // and 88%; for example, on a 2000×1000px screen at density 2 this gives
            // min(1220,1840)=1220 by min(730,880)=730.
            setLayout(minOf(dp(610), (metrics.widthPixels * 0.92f).toInt()),
                minOf(dp(365), (metrics.heightPixels * 0.88f).toInt()))
        }
    }

    /**
     * Enables the ad button only when an ad is available and at least one is left today; otherwise
     * it dims it to 55% and shows the limit message. It never hides the availability text.
     */
    private fun updateAvailability(activity: AppCompatActivity, watchButton: TextView, availability: TextView) {
        val available = RewardedStars.available(activity) && RewardedStars.leftToday(activity) > 0
        watchButton.isEnabled = available
        watchButton.alpha = if (available) 1f else 0.55f
        if (!available) {
            availability.visibility = View.VISIBLE
            availability.setText(R.string.friend_ad_limit)
        }
    }
}
