// Stand-in for the device and the person using the app: launches MainActivity through the manifest's
// MainApplication under Robolectric, waits until React Native has started, lets time pass, and plays
// lines of JS calls, view operations and host actions, as the app's JavaScript and its user would.
// Its host actions also stand in for what other parties do on the device: the soft keyboard, other
// apps being installed, the Spotify accounts login, the Facebook sign-in and the Facebook app's
// context chooser, and the game's file server.
package com.sp3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sp3.MainActivity;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.auth.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Host {
    private static final String GAMING_DEEPLINK = "com.facebook.games.gaming_services.DEEPLINK";
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");
    private static final Pattern VIEW_LINE = Pattern.compile("(view|props|command|wait|serve|keyboard|install|spotify-login|facebook-login|facebook-choose)\\s+(\\S+)\\s*(\\S*)\\s*(.*)");
    /** Where the paths in "serve" lines start from: the calls file's folder. */
    public static Path base = Paths.get("");

    private Host() {}

    /** Launches the app and returns once its React context is running with MainActivity resumed. */
    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The launch the Facebook app makes for a game request: its app link data carries them. */
    public static Intent gameRequestLaunch(String requestId, String payload) {
        Bundle extras = new Bundle();
        extras.putString("game_request_id", requestId);
        extras.putString("payload", payload);
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
    }

    /** Launches the app with this intent; see launch(). */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // The app's process starts its manifest's content providers, as a device does.
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Frames come every 16 ms of the app's clock, as on a device, not whenever the looper idles:
        // RN's UI queue asks for a frame in every frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        CloudDaemon.install(app);
        WebApis.start();
        // As on a device, an intent that no installed activity takes fails to start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        long deadline = System.currentTimeMillis() + 60_000;
        for (int round = 0; js() == null || js().getContext().getCurrentActivity() != controller.get(); round++) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("React Native did not start");
            // RN hands the resumed lifecycle to a context made after the activity resumed from a
            // main-thread task; now and then under Robolectric that hand-over is not seen, so it is
            // made again, through RN's own method, once the context is RN's current one.
            if (round % 200 == 199 && js() != null && manager.getCurrentReactContext() == js().getContext()) {
                ReflectionHelpers.callInstanceMethod(manager, "moveReactContextToCurrentLifecycleState");
            }
            settle();
            sleep(10);
        }
        pass(100);
        return controller;
    }

    public static JsSide js() {
        return JsSide.current();
    }

    /** Lets queued work run: the native-modules thread, then the main looper, a few rounds. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            JsSide js = js();
            if (js != null) {
                ReactApplicationContext context = js.getContext();
                CountDownLatch drained = new CountDownLatch(1);
                context.runOnNativeModulesQueueThread(drained::countDown);
                try {
                    drained.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs work on the native-modules thread, where RN runs the modules, and returns its result. */
    public static <T> T onModulesThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        js().getContext().runOnNativeModulesQueueThread(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Lets the given time pass on the app's clock, giving background threads a fifth of it in real time. */
    public static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            sleep(10);
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
        }
        settle();
    }

    /**
     * Plays one line: "Module.method [json args]", "view Name" (prints the new tag),
     * "props tag {json}", "command tag name [json args]", "wait millis", "serve folder" (on port
     * 8080), "keyboard pixels" (0 closes it), "shortcuts" (prints the share targets), "install
     * package", "spotify-login approve token|deny|empty|cancel", "facebook-login token|none",
     * "facebook-choose contextId|none|cancel"; "#" starts a comment.
     */
    public static void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.equals("shortcuts")) {
            // What the share sheet offers: the app's dynamic shortcuts.
            for (ShortcutInfo shortcut : js().getContext().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
                System.out.println("shortcut " + shortcut.getId() + " " + shortcut.getShortLabel() + " " + shortcut.getCategories());
            }
            return;
        }
        Matcher viewLine = VIEW_LINE.matcher(line);
        Matcher call = CALL.matcher(line);
        if (viewLine.matches()) {
            switch (viewLine.group(1)) {
                case "view":
                    System.out.println("view " + js().createView(viewLine.group(2)) + " " + viewLine.group(2));
                    break;
                case "props":
                    js().setProps(Integer.parseInt(viewLine.group(2)), (viewLine.group(3) + " " + viewLine.group(4)).trim());
                    break;
                case "command":
                    js().command(Integer.parseInt(viewLine.group(2)), viewLine.group(3), viewLine.group(4));
                    break;
                case "keyboard":
                    keyboard(Integer.parseInt(viewLine.group(2)));
                    break;
                case "install":
                    install(viewLine.group(2));
                    break;
                case "spotify-login":
                    spotifyLogin(viewLine.group(2), viewLine.group(3));
                    break;
                case "facebook-login":
                    facebookLogin(viewLine.group(2));
                    break;
                case "facebook-choose":
                    facebookChoose(viewLine.group(2));
                    break;
                case "serve":
                    serve(base.resolve(viewLine.group(2)), 8080);
                    break;
                default:
                    pass(Long.parseLong(viewLine.group(2)));
            }
        } else if (call.matches()) {
            js().call(call.group(1), call.group(2), call.group(3).trim());
        } else {
            throw new IllegalArgumentException("Not a line of calls: " + line);
        }
        settle();
    }

    /**
     * Stand-in for the soft keyboard: it covers the bottom of the window by the given pixels (0
     * closes it). Robolectric measures the window's visible frame on the display, so the display's
     * visible height shrinks by the keyboard, as the input method shrinks the frame; then the
     * window lays out.
     */
    public static void keyboard(int heightPixels) {
        View decorView = js().getContext().getCurrentActivity().getWindow().getDecorView();
        ShadowDisplay display = Shadow.extract(ShadowDisplay.getDefaultDisplay());
        display.setHeight(decorView.getHeight() - heightPixels);
        decorView.requestLayout();
        pass(50);
    }

    /**
     * Stand-in for another app being installed on the device: the Spotify app ("com.spotify.music"),
     * which opens spotify: links, or the Facebook app ("com.facebook.katana"), whose gaming deep links
     * FacebookApp answers.
     */
    public static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(app);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        if (packageName.equals(SpotifyAppRemote.SPOTIFY_PACKAGE_NAME)) {
            links.addDataScheme("spotify");
        } else {
            // Every package but Spotify gets the gaming deep link filter, not only the Facebook
            // app; on a device an install registers only the filters in that app's own manifest.
            links = IntentFilter.create(GAMING_DEEPLINK, "text/plain");
        }
        links.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName opener = new ComponentName(packageName, packageName + ".LinkActivity");
        packages.addActivityIfNotPresent(opener);
        packages.addIntentFilterForActivity(opener, links);
    }

    /**
     * Stand-in for the Facebook sign-in: the person is signed in to the game with a gaming access
     * token (the one the Graph replacement takes), or signed out with "none".
     */
    public static void facebookLogin(String token) {
        // The user id is always "player-1" and no permissions are granted, whereas a real Facebook
        // sign-in gives a token for the person's own id with the permissions they granted.
        AccessToken.setCurrentAccessToken(token.equals("none") ? null : new AccessToken(token,
                FacebookSdk.getApplicationId(), "player-1", null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null, "gaming"));
    }

    /**
     * Stand-in for the Facebook app's context chooser, which the gaming deep link opens: the person
     * picks a group, which becomes a gaming context with this id, or "cancel"s; "none" answers
     * with no context. The answer returns
     * to the activity that asked, in the platform protocol's shape.
     */
    public static void facebookChoose(String contextId) {
        Activity activity = js().getContext().getCurrentActivity();
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!GAMING_DEEPLINK.equals(started.getAction()));
        Intent reply = new Intent();
        reply.putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, started.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0));
        reply.putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, started.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS));
        if (!contextId.equals("cancel")) {
            Bundle results = new Bundle();
            if (!contextId.equals("none")) {
                WebApis.contexts.add(contextId);
                results.putString("id", contextId);
            }
            reply.putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
        }
        shadowOf(activity).receiveResult(started, contextId.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, reply);
        pass(200);
    }

    /**
     * Stand-in for the Spotify accounts login the auth library's LoginActivity shows: the person
     * "approve"s (the token is the user's, known to WebApis), "deny"s, closes it with no answer
     * ("empty") or backs out ("cancel"); the answer returns to the activity that asked.
     */
    public static void spotifyLogin(String answer, String token) {
        Activity activity = js().getContext().getCurrentActivity();
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(LoginActivity.class.getName()));
        AuthorizationRequest request = started.getBundleExtra("EXTRA_AUTH_REQUEST").getParcelable("request");
        Intent reply = new Intent();
        if (!answer.equals("empty") && !answer.equals("cancel")) {
            Bundle response = new Bundle();
            // An approved login always yields a Bearer token lasting 3600 seconds; the real
            // accounts service chooses these values itself.
            response.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(request.getRedirectUri()
                    + (answer.equals("approve") ? "#access_token=" + token + "&token_type=Bearer&expires_in=3600"
                            : "?error=access_denied"))));
            reply.putExtra("EXTRA_AUTH_RESPONSE", response);
        }
        shadowOf(activity).receiveResult(started,
                answer.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, reply);
        settle();
    }

    /**
     * Stand-in for the game's server: serves a folder's files over HTTP on 127.0.0.1 (port 0 picks a
     * free one); other paths answer 404. Returns the server's address.
     */
    public static String serve(Path where, int port) throws IOException {
        Path folder = where.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
