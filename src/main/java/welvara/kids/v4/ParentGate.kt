/*
 * Shows a modal arithmetic check that an adult must pass before onPass runs. show builds a dialog
 * from a layout, draws a random sum and wires ten digit keys, a delete key, an OK key and a close
 * key to local state (a, b, typed) that all the listeners share. A correct answer dismisses the
 * dialog and then calls onPass only if the activity is still alive. A wrong answer shakes the box,
 * shows a toast and draws a new sum. Closing or cancelling the dialog never calls onPass.
 */
package welvara.kids.v4

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/**
 * Parolă simplă pentru ADULȚI: o adunare (a + b) introdusă pe o tastatură
 * numerică. La răspuns corect se închide și apelează [onPass].
 */
object ParentGate {

    fun show(activity: Activity, onPass: () -> Unit) {
        // Returns without showing anything when the activity is going away, since its window is no
        // longer usable for a new dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_v4_gate, null)
        val dlg = Dialog(activity, R.style.Theme_V4_Dialog)
        dlg.setContentView(view)
        dlg.setCancelable(true)
        DialogSize.fit(dlg, 440)

        val question: TextView = view.findViewById(R.id.v4GateQ)
        val answer: TextView = view.findViewById(R.id.v4GateA)
        val box: View = view.findViewById(R.id.v4GateBox)

        var a = 0
        var b = 0
        var typed = ""

        fun newQuestion() {
            // Sums range from 5 (3 + 2) to 18 (9 + 9), so every answer has one or two digits.
            a = (3..9).random()
            b = (2..9).random()
            typed = ""
            question.text = "$a + $b ="
            answer.text = "?"
        }
        newQuestion()

        val keys = listOf(R.id.v4K0, R.id.v4K1, R.id.v4K2, R.id.v4K3, R.id.v4K4,
            R.id.v4K5, R.id.v4K6, R.id.v4K7, R.id.v4K8, R.id.v4K9)
        keys.forEachIndexed { i, id ->
            view.findViewById<View>(id).setOnClickListener {
                ClickSoundPlayer.play(activity)
                // Input is capped at two digits to match the largest answer, and further presses
                // only play the sound. The check is a text comparison, so typing 07 for 7 counts
                // as wrong.
                if (typed.length < 2) { typed += i.toString(); answer.text = typed }
            }
        }
        view.findViewById<View>(R.id.v4KDel).setOnClickListener {
            typed = typed.dropLast(1)
            answer.text = typed.ifEmpty { "?" }
        }
        view.findViewById<View>(R.id.v4KOk).setOnClickListener {
            // Every wrong attempt clears the typed digits through newQuestion, so the next attempt
            // always starts from an empty answer.
            if (typed == (a + b).toString()) {
                dlg.dismiss()
                if (!activity.isFinishing && !activity.isDestroyed) onPass()
            } else {
                // Wrong answer: shake the box and ask a new question.
                box.animate().translationX(18f).setDuration(60)
                    .withEndAction { box.animate().translationX(-18f).setDuration(60)
                        .withEndAction { box.animate().translationX(0f).setDuration(60).start() }
                        .start() }
                    .start()
                Toast.makeText(activity, R.string.v4_gate_wrong, Toast.LENGTH_SHORT).show()
                newQuestion()
            }
        }
        view.findViewById<View>(R.id.v4GateClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }
}
