/*
 * Declares one no-argument cancel operation for implementing classes.
 */
package com.dallerio.controlapplet.common;

public interface Cancellable {
    void cancel();
}
