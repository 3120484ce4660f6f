/*
 * Restarts call recording after a reboot when the setting allows it.
 */
package com.wellatix.recordcall.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;

/**
 * Starts the recorder service again after the device boots, when recording is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Either boot broadcast qualifies, but only when enable_record is true. A missing setting
        // counts as off, so nothing starts.
        if (("android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action))
                && AppUtils.getPreferences(context).getBoolean("enable_record", false)) {
            context.startService(new Intent(context, CallRecorderService.class));
        }
    }
}
