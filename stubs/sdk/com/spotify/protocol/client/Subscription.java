// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.client;

import android.os.Handler;

/** A stream of events; each reaches the callback set at the time it is handed on. */
public class Subscription<T> {
    public interface EventCallback<T> {
        void onEvent(T data);
    }

    private final Handler handler;
    private EventCallback<T> callback;

    public Subscription(Handler handler) {
        this.handler = handler;
    }

    public Subscription<T> setEventCallback(EventCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void post(T event) {
        handler.post(() -> {
            if (callback != null) callback.onEvent(event);
        });
    }
}
