/*
 * Callback fired by each coin row after its typed count changes.
 */
package com.alrabex.coincounter;

public interface OnCountsChangedListener {
    void onCountsChanged();
}
