/*
 * Exposes two gaming-services calls to JavaScript as RNFacebookSocial. One reads the payload that
 * a game request launched the app with. The other lets the player pick a context of new players
 * and then posts a custom update into it. showDialog registers a callback on the dialog; once a
 * context is chosen, it moves to a pool thread to fetch an image and send the update, and
 * whichever step ends the flow settles the JavaScript promise. The module also listens for
 * activity results and hands them to the current activity's result registry.
 */
package com.sp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.ActivityResultRegistryOwner;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.ContextChooseDialog;
import com.facebook.gamingservices.CustomUpdate;
import com.facebook.gamingservices.GamingContext;
import com.facebook.gamingservices.GamingPayload;
import com.facebook.gamingservices.model.ContextChooseContent;
import com.facebook.gamingservices.model.CustomUpdateContent;
import com.facebook.gamingservices.model.CustomUpdateLocalizedText;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookSocialModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Static, so each construction overwrites it with the newest context.
     */
    private static ReactApplicationContext reactContext;

    FacebookSocialModule(ReactApplicationContext context) {
        super(context);
        // Registering as an activity event listener is what routes onActivityResult below to this
        // module.
        reactContext = context;
        //register for activity results
        context.addActivityEventListener(this);
    }

    /**
     * Returns a BitmapDrawable's bitmap as is; any other drawable is painted onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            return bitmapDrawable.getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1 or 0, and Bitmap.createBitmap rejects
        // non-positive sizes, so each side falls back to 1: a drawable reporting -1 by 48 yields a
        // 1 by 48 bitmap.
        int width = intrinsicWidth > 0 ? intrinsicWidth : 1;
        int height = intrinsicHeight > 0 ? intrinsicHeight : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its default empty bounds and
        // the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public String getName() {
        return "RNFacebookSocial";
    }

    @ReactMethod
    public void getGamingPayload(Promise promise) {
        // Both values come from the payload MainActivity loads from its launch intent; the promise
        // resolves with the two fields exactly as read.
        WritableMap params = Arguments.createMap();
        params.putString("requestId", GamingPayload.getGameRequestID());
        params.putString("payload", GamingPayload.getPayload());
        promise.resolve(params);
    }

    @ReactMethod
    public void showDialog(final String message, final String ctaLabel, final String imageUrl, final String inviteLink, final Promise promise) {
        // Only new players may be offered, in contexts of 2 to 10 members; these limits reach the
        // dialog through the built content.
        List<String> filters = new ArrayList<>();
        filters.add("NEW_PLAYERS_ONLY");

        ContextChooseContent.Builder builder = new ContextChooseContent.Builder();
        builder.setFilters(filters)
                .setMinSize(2)
                .setMaxSize(10);

        // A fresh callback manager per call, so the callback registered below settles only this
        // call's promise.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        // The SDK calls onError right after onSuccess; once a context is chosen, that error is not
        // the dialog's answer.
        final AtomicBoolean chosen = new AtomicBoolean();
        ContextChooseContent content = builder.build();
        // The dialog is bound to whatever activity is current at the moment of the call.
        ContextChooseDialog dialog = new ContextChooseDialog(getCurrentActivity());
        dialog.registerCallback(
                callbackManager,
                new FacebookCallback<ContextChooseDialog.Result>() {
                    @Override
                    public void onSuccess(ContextChooseDialog.Result result) {
                        // Set first, so the onError that follows sees it even when this method
                        // returns early below.
                        chosen.set(true);
                        // Empty maps give the message and button label only their default string,
                        // with no per-locale variants.
                        CustomUpdateLocalizedText text = new CustomUpdateLocalizedText(message, new HashMap<String, String>());
                        CustomUpdateLocalizedText cta = new CustomUpdateLocalizedText(ctaLabel, new HashMap<String, String>());

                        // Read only once a context has been chosen; the update is posted to this
                        // context.
                        final GamingContext gamingContext = GamingContext.getCurrentGamingContext();

                        if (gamingContext == null) {
                            // Exits out if no current GamingContext.
                            promise.reject("error", "No current gaming context");
                            return;
                        }

                        // The answer arrives on the main thread, where network access throws, so
                        // the image is fetched and the update sent from a background thread.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            Bitmap image = null;
                            // A bad URL, a failed connection or an undecodable image leaves image
                            // null.
                            try {
                                URL url = new URL(imageUrl);
                                try (InputStream stream = url.openConnection().getInputStream()) {
                                    image = BitmapFactory.decodeStream(stream);
                                }
                            } catch (Exception ignored) {
                            }

                            if (image == null) {
                                // When no usable image was downloaded, the app's splash background
                                // drawable is converted and sent instead, so the update still
                                // carries an image.
                                image = drawableToBitmap(getCurrentActivity().getResources().getDrawable(R.drawable.background_splash));
                            }

                            try {
                                // Building the content or starting the request may throw; the
                                // catch turns that into a rejection carrying the exception text.
                                CustomUpdateContent.Builder builder = new CustomUpdateContent.Builder(gamingContext, text, image);

                                builder.setCta(cta).setData(inviteLink);

                                // executeAsync returns at once; the promise is resolved later in
                                // the response callback with the response's string form, without
                                // checking it for an error.
                                CustomUpdate.newCustomUpdateRequest(
                                        builder.build(),
                                        response -> {
                                            WritableMap params = Arguments.createMap();
                                            params.putString("resultData", response.toString());
                                            promise.resolve(params);
                                        }
                                ).executeAsync();
                            } catch (Exception e) {
                                Log.e("FacebookSocialModule", e.toString());
                                promise.reject("error", e.toString());
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Log.d("FacebookSocialModule", "onCancel ");
                        // Dismissing the dialog without a choice rejects with code cancel, so
                        // JavaScript can tell it apart from error.
                        promise.reject("cancel", "cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Only errors that arrive before any choice reject the promise.
                        if (chosen.get()) {
                            return;
                        }
                        Log.d("FacebookSocialModule", "onError ");
                        promise.reject("error", error.toString());
                    }
                }
        );

        // Showing is the last step; every outcome arrives later through the callback above.
        dialog.show(content);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // The cast requires the current activity to implement ActivityResultRegistryOwner;
        // ComponentActivity subclasses such as ReactActivity do.
        final ActivityResultRegistryOwner registryOwner = (ActivityResultRegistryOwner) getCurrentActivity();
        if (registryOwner != null) {
            ActivityResultRegistry registry = registryOwner.getActivityResultRegistry();
            // The registry delivers the result to the launcher registered under this request code;
            // codes with no registration are not delivered.
            registry.dispatchResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Nothing to do on new intents; the listener interface requires the method.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
