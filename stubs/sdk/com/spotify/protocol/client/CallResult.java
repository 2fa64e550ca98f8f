// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.client;

import android.os.Handler;

/** The answer to one call, handed to its callback on the main thread. */
public class CallResult<T> {
    public interface ResultCallback<T> {
        void onResult(T data);
    }

    private final Handler handler;
    private final T value;

    public CallResult(Handler handler, T value) {
        this.handler = handler;
        this.value = value;
    }

    /**
     * Never fails here, unlike real calls.
     */
    public CallResult<T> setResultCallback(ResultCallback<T> callback) {
        handler.post(() -> callback.onResult(value));
        return this;
    }
}
