/*
 * Callback run once a loaded affirmation clip has played to its end.
 */
package handler;

public interface MediaHandlerInterface {
    public void onMediaReady();
}
