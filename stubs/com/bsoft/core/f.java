// Stand-in for the maker's exit (native) ad dialog: serves no ad and goes straight on to the
// exit callback.
package com.bsoft.core;

import android.content.Context;

public class f {

    private final n callback;

    private f(n callback) {
        this.callback = callback;
    }

    /**
     * Shows the exit ad: with none to show, runs the exit callback at once.
     */
    public void b() {
        if (callback != null) {
            callback.a();
        }
    }

    public static class a {

        private final n callback;

        public a(Context context, String adUnitId, n callback) {
            this.callback = callback;
        }

        public a a(boolean enabled) {
            return this;
        }

        public f a() {
            return new f(callback);
        }
    }
}
