/*
 * Guards adult-only actions with a multiplication dialog. onPassed runs only when the typed number
 * equals the product; otherwise a toast reports the wrong answer.
 */
package welvara.kids.ads

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.random.Random

// ═══════════════════════════════════════════════════════════════════════
// 🔒 بوابة الأهل — سؤال ضرب بسيط قبل أي إجراء مخصص للكبار.
// ═══════════════════════════════════════════════════════════════════════
object ParentalGate {

    /**
     * يعرض حوار سؤال ضرب بين عددين عشوائيين.
     * [onPassed] يُستدعى فقط عند الإجابة الصحيحة — وإلا يظهر
     * toast تنبيهي للإجابة الخاطئة.
     */
    fun show(activity: Activity, onPassed: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return

        // nextInt's upper bound is exclusive, so both factors are 3 to 9 and the answer is 9 to
        // 81; for example, 7 × 8 needs 56.
        val a = Random.nextInt(3, 10)
        val b = Random.nextInt(3, 10)
        val correct = a * b

        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER
            hint = "?"
        }

        AlertDialog.Builder(activity)
            .setTitle("للوالدين فقط")
            .setMessage("كم يساوي $a × $b ؟")
            .setView(input)
            .setPositiveButton("تأكيد") { _, _ ->
                val entered = input.text.toString().trim().toIntOrNull()
                // Empty or non-numeric input gives null and never matches, so it counts as wrong;
                // cancelling calls nothing.
                if (entered == correct) {
                    onPassed()
                } else {
                    Toast.makeText(activity, "إجابة غير صحيحة", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }
}
