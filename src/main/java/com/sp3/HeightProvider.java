package com.sp3;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Measures the soft keyboard's height in pixels: the part of the window that its visible display
 * frame no longer covers. The listener hears of each change, and of 0 when the keyboard closes.
 */
public class HeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity activity;
    private HeightListener listener;
    private int height;

    public HeightProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers on the decor view's tree observer, so onGlobalLayout runs after every layout pass
     * of the window.
     */
    public HeightProvider init() {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        View decorView = activity.getWindow().getDecorView();
        Rect visibleFrame = new Rect();
        decorView.getWindowVisibleDisplayFrame(visibleFrame);
        // Example: decor height 2000 with visible bottom 1160 gives 840. max stops a visible frame
        // reaching below the decor from giving a negative height.
        int keyboardHeight = Math.max(0, decorView.getHeight() - visibleFrame.bottom);
        // Only changes reach the listener. Height starts at 0, so a closed keyboard at the first
        // layout reports nothing.
        if (keyboardHeight != height) {
            height = keyboardHeight;
            if (listener != null) {
                listener.onHeightChanged(keyboardHeight);
            }
        }
    }
}
