// Stand-in for Play services' PendingResult: the stand-ins do their work at once, so the result is
// already there when await() is called.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
