/*
 * Channel lock states. LOCK_ACQUIRED is what keeps recording going and what sets flag 1 in lock
 * packets.
 */
package com.nordador.twoway.android.model;

public enum LockState {
    LOCKED_BY_OTHER,
    LOCK_ACQUIRED,
    NONE
}
