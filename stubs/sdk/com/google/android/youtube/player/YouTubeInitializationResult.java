// Stand-in for the YouTube player service, which is not served here: only the members the app calls.
// Playability comes from the id alone (ids not of the 11-character form are NOT_PLAYABLE), and
// videos play on a clock for a plain length.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    INVALID_APPLICATION_SIGNATURE, SERVICE_MISSING;

    /** A missing service can be installed by the user; a bad key cannot be mended on the device. */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // The dialog shows the constant's name, not the library's explanatory message.
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
