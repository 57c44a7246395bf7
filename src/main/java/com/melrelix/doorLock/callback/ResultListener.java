package com.melrelix.doorLock.callback;

/**
 * Receives either a string result or a cancellation from some interaction.
 */
public interface ResultListener {
    void onResult(String value);

    void onCancel();
}
