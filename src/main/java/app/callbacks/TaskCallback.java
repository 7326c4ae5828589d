package app.callbacks;

/**
 * Work run by a RequestTask: execute runs off the main thread, then onError gets its outcome on the
 * main thread, null meaning success.
 */
public interface TaskCallback {
    void execute() throws Exception;

    void onError(Exception e);
}
