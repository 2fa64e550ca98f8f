// The start: the app on a JVM, with Robolectric as the device. It launches MainActivity, saves a
// picture of its window, then plays the calls file given, printing what reaches JS line by line;
// with -Dsp3.launch=requestId:payload it is launched from a game request.
package com.sp3.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.react.bridge.JsSide;
import com.sp3.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.setProperty("sp3.calls", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        JsSide.echo = true;
        // "requestId:payload" launches the app as a game request does.
        String[] gameRequest = System.getProperty("sp3.launch", "").split(":", 2);
        MainActivity activity = (gameRequest.length == 2 ? Host.launch(Host.gameRequestLaunch(gameRequest[0], gameRequest[1]))
                : Host.launch()).get();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " saved to " + file);
        String calls = System.getProperty("sp3.calls");
        if (!calls.isEmpty()) {
            Host.base = Paths.get(calls).getParent();
            for (String line : Files.readAllLines(Paths.get(calls))) Host.run(line);
        }
        Host.pass(500);
        for (JSONObject update : WebApis.customUpdates()) {
            System.out.println("graph custom update: " + update.put("image", update.optString("image").length() + " characters"));
        }
    }
}
