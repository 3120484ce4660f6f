/*
 * Reacts to the call phases reported by PhoneCallReceiver. When an incoming call rings, or an
 * outgoing call starts, it looks up the caller's contact name and caches it in the name
 * preferences. When the stored enable_record flag is on, it sends start and stop actions to
 * CallRecorderService. A call with no number is reported under the Incoming or Outgoing label
 * instead. Start intents carry the number and the CallLog call type, while stop intents carry only
 * the action. Missed calls are only logged.
 */
package com.wellatix.recordcall.pro.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.text.TextUtils;

import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.Logger;

public class CallReceiver extends PhoneCallReceiver {

    private static final String LOG_TAG = "TanPT";

    public static final String INCOMING_LABEL = "Incoming";
    public static final String OUTGOING_LABEL = "Outgoing";

    @Override
    protected void onIncomingCallReceived(Context ctx, String number) {
        if (TextUtils.isEmpty(number)) {
            number  = INCOMING_LABEL;
        } else {
            SharedPreferences contactPrefs = AppUtils.getNamePreferences(ctx);
            // The cache is keyed by the formatted number, the same key CallRecorderService reads.
            String key = AppUtils.formatPhoneNumber(number, AppUtils.getCountryCode(ctx));
            String savedContactName = contactPrefs.getString(key, null);
            // The contacts lookup runs only when nothing is cached for this key. An empty or
            // failed lookup stores nothing, so the lookup is tried again on the next call from
            // that number.
            if (savedContactName == null) {
                String callerName = AppUtils.getContactName(ctx, number);
                if (!TextUtils.isEmpty(callerName)) {
                    contactPrefs.edit().putString(key, callerName).apply();
                }
            }
        }
        Logger.debug(LOG_TAG, "onIncomingCallReceived "+number);
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number) {
        if (TextUtils.isEmpty(number)) {
            number = INCOMING_LABEL;
        }
        Logger.debug(LOG_TAG, "onIncomingCallAnswered " + number);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        // Recording stays off unless enable_record was saved as true; with the flag off, an
        // answered call is only logged.
        boolean isRecord = prefs.getBoolean("enable_record", false);
        if (isRecord) {
            Intent intent = new Intent(ctx, CallRecorderService.class);
            intent.setAction("action_start_record");
            // For a call without a number, the service receives the Incoming label here rather
            // than a real number.
            intent.putExtra("extra_phone_number", number);
            intent.putExtra("extra_call_type", CallLog.Calls.INCOMING_TYPE);
            ctx.startService(intent);
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number) {
        if (TextUtils.isEmpty(number)) {
            number = INCOMING_LABEL;
        }
        Logger.debug(LOG_TAG, "onIncomingCallEnded " + number);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        boolean isRecord = prefs.getBoolean("enable_record", false);
        if (isRecord) {
            Intent intent = new Intent(ctx, CallRecorderService.class);
            // The stop intent carries no number, so stopping does not depend on the number the
            // call started with.
            intent.setAction("action_stop_record");
            ctx.startService(intent);
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number) {
        if (TextUtils.isEmpty(number)) {
            number = OUTGOING_LABEL;
        }
        Logger.debug(LOG_TAG, "onOutgoingCallStarted " + number);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        boolean isRecord = prefs.getBoolean("enable_record", false);
        // Unlike the incoming path, the caller's name is cached here only when recording is
        // enabled.
        if (isRecord) {
            // The Outgoing label is not a real number, so the name lookup is skipped for it, but
            // recording still starts.
            if (!number.equals(OUTGOING_LABEL)) {
                SharedPreferences contactPrefs = AppUtils.getNamePreferences(ctx);
                String key = AppUtils.formatPhoneNumber(number, AppUtils.getCountryCode(ctx));
                String savedContactName = contactPrefs.getString(key, null);
                if (savedContactName == null) {
                    String callerName = AppUtils.getContactName(ctx, number);
                    if (!TextUtils.isEmpty(callerName)) {
                        contactPrefs.edit().putString(key, callerName).apply();
                    }
                }
            }
            Intent intent = new Intent(ctx, CallRecorderService.class);
            intent.setAction("action_start_record");
            intent.putExtra("extra_phone_number", number);
            intent.putExtra("extra_call_type", CallLog.Calls.OUTGOING_TYPE);
            ctx.startService(intent);
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number) {
        // Same stop path as an incoming call; the number only affects the log line.
        if (TextUtils.isEmpty(number)) number  = OUTGOING_LABEL;
        Logger.debug(LOG_TAG, "onOutgoingCallEnded "+number);
        SharedPreferences prefs = AppUtils.getPreferences(ctx);
        boolean isRecord = prefs.getBoolean("enable_record", false);
        if (isRecord) {
            Intent intent = new Intent(ctx, CallRecorderService.class);
            intent.setAction("action_stop_record");
            ctx.startService(intent);
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number) {
        // Missed calls neither record nor cache a name, and one with no number is not even logged.
        if (!TextUtils.isEmpty(number)) {
            Logger.debug(LOG_TAG, "onMissedCall " + number);
        }
    }
}
