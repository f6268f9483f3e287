/*
 * Shows one centred toast at a time for a duration the caller chooses. The current toast and its
 * message live in shared companion state, which a countdown timer resets.
 */
package com.solvelio.android.helper

import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Toast

import com.solvelio.android.ui.base.BaseApplication

class CustomToast {
    companion object {
        private var mToastToShow: Toast? = null
        var messageBeingDisplayed = ""

        fun showToast(message: String, timeInMSecs: Int) {
            // Skips the call while a toast is active and the same String instance is passed again.
            if (mToastToShow != null && message === messageBeingDisplayed) {
                return
            }

            messageBeingDisplayed = message
            mToastToShow = Toast.makeText(BaseApplication.getContext(), message, Toast.LENGTH_LONG)
            mToastToShow?.setGravity(Gravity.CENTER, 0, 0)

            // The interval equals the total time, so onFinish fires after timeInMSecs; it cancels
            // the toast and clears the state for the next call.
            val countDownTimer = object : CountDownTimer(timeInMSecs.toLong(), timeInMSecs.toLong()) {
                override fun onTick(l: Long) {
                    mToastToShow?.show()
                }

                override fun onFinish() {
                    mToastToShow?.cancel()
                    mToastToShow = null
                    messageBeingDisplayed = ""
                }
            }

            mToastToShow!!.show()
            countDownTimer.start()
        }
    }
}
