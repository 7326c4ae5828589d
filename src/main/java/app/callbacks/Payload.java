package app.callbacks;

/**
 * What executeTask and executeTransaction hand back: the task started, RequestTask being one.
 */
public interface Payload {
}
