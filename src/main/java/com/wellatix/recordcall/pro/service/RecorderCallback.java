package com.wellatix.recordcall.pro.service;

import android.content.Context;

import com.appstar.naudio.Conf;
import com.wellatix.recordcall.pro.util.Logger;

/**
 * What CallRecorderService hands to the call audio helper; it only logs that it was made.
 */
public class RecorderCallback implements Conf.Callback {

    /**
     * Implements no method of Conf.Callback; making it only logs the package name.
     */
    public RecorderCallback(Context context) {
        Logger.debug("RecorderCallback for " + context.getPackageName());
    }
}
