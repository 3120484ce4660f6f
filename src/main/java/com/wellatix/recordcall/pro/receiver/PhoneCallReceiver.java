/*
 * Turns raw phone-state and new-outgoing-call broadcasts into call phases by remembering the
 * previous state, the call direction and the call's number across broadcasts. onReceive maps each
 * state broadcast to IDLE, RINGING or OFFHOOK and hands it to onCallStateChanged. That method
 * ignores repeated states and calls exactly one subclass hook per change. An outgoing-call
 * broadcast only stores the dialled number for the next OFFHOOK state.
 */
package com.wellatix.recordcall.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public abstract class PhoneCallReceiver extends BroadcastReceiver {

    protected abstract void onIncomingCallReceived(Context ctx, String number);

    protected abstract void onIncomingCallAnswered(Context ctx, String number);

    protected abstract void onIncomingCallEnded(Context ctx, String number);

    protected abstract void onOutgoingCallStarted(Context ctx, String number);

    protected abstract void onOutgoingCallEnded(Context ctx, String number);

    protected abstract void onMissedCall(Context ctx, String number);

    // The receiver may be recreated between broadcasts, so the call state is kept in static fields
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncomingCall;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieve call state
        String action = intent.getAction();

        // No state change happens here; the dialled number waits in savedNumber until the phone
        // goes OFFHOOK.
        if(Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        }
        else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Any state other than OFFHOOK or RINGING maps to CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    /**
     * Example sequences: RINGING, OFFHOOK, IDLE gives received, answered, incoming-ended. IDLE,
     * OFFHOOK, IDLE gives outgoing-started, outgoing-ended. RINGING, IDLE gives missed.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state, such as two RINGING in a row, triggers no hook
        // and leaves all saved fields untouched.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncomingCall = true;
                // The ringing number becomes the call's number for the later answer and end hooks.
                savedNumber = number;
                onIncomingCallReceived(context, number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    // When coming from IDLE, the number from ACTION_NEW_OUTGOING_CALL is kept
                    // unless this broadcast carries a different non-empty one. With nothing saved,
                    // this broadcast's number is used even if it is null.
                    if (savedNumber == null) {
                        savedNumber = number;
                    } else {
                        if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(savedNumber)) {
                            savedNumber = number;
                        }
                    }

                    isIncomingCall = false;
                    onOutgoingCallStarted(context, savedNumber);
                }
                else {
                    isIncomingCall = true;
                    // An answered call reuses the number saved at RINGING rather than the number
                    // in this broadcast.
                    onIncomingCallAnswered(context, savedNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber);
                }
                else if(isIncomingCall){
                    onIncomingCallEnded(context, savedNumber);
                }
                else{
                    onOutgoingCallEnded(context, savedNumber);
                }
                // Cleared so the next call cannot inherit this number. isIncomingCall is left as
                // it is and gets set again at the next RINGING or OFFHOOK.
                savedNumber = null;
                break;
        }
        // Updated only after the hooks run, so the branch checks above still see the previous
        // state.
        lastState = state;
    }

}
