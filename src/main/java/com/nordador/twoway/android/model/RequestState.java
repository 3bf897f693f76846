package com.nordador.twoway.android.model;

/**
 * A request is either REQUESTED or NONE. There are no other states.
 */
public enum RequestState {
    REQUESTED,
    NONE
}
