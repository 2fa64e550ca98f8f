/*
 * Exercises the Facebook social bridge on a launched app: reading the game-request payload the app
 * was launched with, and the share dialog that posts a custom update to the chosen context.
 * Sign-in is scripted as an installed Facebook app plus a token. The dialog's image is fetched
 * from a local server, and the posted updates are read back from the test host's web APIs.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sp3.host.Host;
import com.sp3.host.WebApis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookSocialModuleTest {
    private static void signedInWithTheFacebookApp() throws Exception {
        Host.run("install com.facebook.katana");
        Host.run("facebook-login token-fb-player");
    }

    private static void showDialog(String imageUrl, String answer) throws Exception {
        Host.run("RNFacebookSocial.showDialog [\"Join my round!\", \"Play\", \"" + imageUrl + "\", \"sp3://invite/abc\"]");
        // The scripted answer picks a context, cancels, or closes with none; the two seconds that
        // follow let the image fetch and the update request finish.
        Host.run("facebook-choose " + answer);
        Host.pass(2000);
    }

    private static JSONObject lastUpdate() {
        List<JSONObject> updates = WebApis.customUpdates();
        // The newest posted update; an empty list throws here rather than returning null.
        return updates.get(updates.size() - 1);
    }

    @Test
    public void gamingPayloadComesFromTheGameRequestLaunch() throws Exception {
        Host.launch(Host.gameRequestLaunch("42", "invite-abc"));
        Host.run("RNFacebookSocial.getGamingPayload");
        assertInOrder("resolve RNFacebookSocial.getGamingPayload {\"requestId\":\"42\",\"payload\":\"invite-abc\"}");
    }

    @Test
    public void chosenContextGetsTheCustomUpdateAndTheDialogResolves() throws Exception {
        Host.launch();
        signedInWithTheFacebookApp();
        String server = Host.serve(Paths.get("../stubs/data"), 0);
        showDialog(server + "/player.png", "context-7");
        // The dialog resolves with the Graph response text, showing code 200 and a success body.
        assertInOrder("resolve RNFacebookSocial.showDialog {\"resultData\":\"{Response:  responseCode: 200, graphObject: {\\\"success\\\":true}");
        JSONObject update = lastUpdate();
        assertEquals("context-7", update.getString("context_token_id"));
        assertEquals("sp3://invite/abc", update.getString("data"));
        assertTrue(update.getString("text").contains("Join my round!"));
        assertTrue(update.getString("cta").contains("Play"));
        // The image is sent inline as a base64 PNG data URL rather than as the given link.
        assertTrue(update.getString("image").startsWith("data:image/png;base64,"));
    }

    @Test
    public void unreadableImageFallsBackToTheSplash() throws Exception {
        Host.launch();
        signedInWithTheFacebookApp();
        String splash = Host.serve(Paths.get("../src/main/res/drawable"), 0) + "/background_splash.png";
        showDialog(splash, "context-8");
        String served = lastUpdate().getString("image");
        showDialog("not a url", "context-9");
        assertEquals("context-9", lastUpdate().getString("context_token_id"));
        // An image URL that cannot be read is replaced by the splash picture, so its update
        // carries the same data URL as the served splash file.
        assertEquals(served, lastUpdate().getString("image"));
    }

    @Test
    public void cancelledOrContextlessDialogRejectsAndAPlainLaunchHasNoPayload() throws Exception {
        Host.launch();
        signedInWithTheFacebookApp();
        showDialog("not a url", "cancel");
        showDialog("not a url", "none");
        Host.run("RNFacebookSocial.getGamingPayload");
        assertInOrder("reject RNFacebookSocial.showDialog cancel: cancelled",
                "reject RNFacebookSocial.showDialog error: ",
                "resolve RNFacebookSocial.getGamingPayload {\"requestId\":null,\"payload\":null}");
    }
}
