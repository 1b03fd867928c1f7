package se.elvinix.tvlibrary.core.ui;

/**
 * Receives the result code of a setup check, 0 on success.
 */
public interface SetupListener {
    void onResult(int code);
}
