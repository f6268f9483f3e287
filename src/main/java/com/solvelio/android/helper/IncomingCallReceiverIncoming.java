package com.solvelio.android.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone state broadcast and reports incoming calls: answered when a ringing call goes
 * off hook, ended when that call goes back to idle. Outgoing calls (off hook without ringing) and
 * missed calls (ringing, then idle) report nothing. Subclasses override the callbacks they need.
 */
public abstract class IncomingCallReceiverIncoming extends BroadcastReceiver {

    /**
     * This state lives in the instance, so a call is followed only while one instance receives
     * every broadcast.
     */
    private String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private boolean isIncoming;
    private Date callStartTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A repeat of the last state changes nothing and is dropped.
        if (state == null || state.equals(lastState)) {
            return;
        }

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            isIncoming = true;
            callStartTime = new Date();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                // Reset on answer, so the call start is the answer time, not the ring time.
                callStartTime = new Date();
                onIncomingCallAnswered(context, callStartTime);
            } else {
                // Off hook without ringing first is an outgoing call, so nothing is reported for
                // it.
                isIncoming = false;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // A missed call goes from ringing straight to idle, so it fails the off-hook check.
            if (isIncoming && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState)) {
                onIncomingCallEnded(context, callStartTime, new Date());
            }
            isIncoming = false;
        }
        lastState = state;
    }

    protected void onIncomingCallAnswered(Context context, Date callStartTime) {
    }

    protected void onIncomingCallEnded(Context context, Date callStartTime, Date callEndTime) {
    }
}
