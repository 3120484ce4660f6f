// Stand-in for the maker's ad library: the callback run when the exit ad is done.
package com.bsoft.core;

public interface n {
    void a();
}
