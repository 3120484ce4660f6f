// Stand-in for the device-level call audio helper (native code on the real one): it keeps one
// instance per recording and changes nothing on the device.
package com.appstar.naudio;

import android.media.AudioRecord;

public class Conf {

    /**
     * What the recording service hands in to hear from the helper; this stand-in reports nothing.
     */
    public interface Callback {
    }

    private static Conf instance;

    public static synchronized void setXRecorder(Callback callback, AudioRecord recorder, int sessionId, int mode) {
        instance = new Conf();
    }

    public static synchronized Conf getInstance() {
        if (instance == null) {
            instance = new Conf();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * The real helper's second step, once the recorder has started: nothing to do here.
     */
    public void phase2() {
    }
}
