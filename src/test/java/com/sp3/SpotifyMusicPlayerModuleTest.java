/*
 * Drives the Spotify player module against the test host's login and web APIs: a client id is set,
 * the Spotify app is installed and a login is approved with a token, then songs are looked up and
 * played. Tests check which track URI each song resolves to and the queue, state and timer events
 * sent to JS. They also check the callback for each login answer and the request for a new token
 * when the current one is unknown.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.count;
import static com.sp3.JsLines.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpotifyMusicPlayerModuleTest {
    private static final String EMIT = "js RCTDeviceEventEmitter.emit [\"";
    /**
     * Song requests as JSON; an empty id means the lookup goes by ISRC, then by title and artist.
     */
    private static final String BLUE_MOON = "{\"id\":\"\",\"isrc\":\"USAAA6100001\",\"title\":\"Blue Moon\",\"artist\":\"The Marcels\"}";
    private static final String YELLOW = "{\"id\":\"\",\"isrc\":\"GBAAA0000002\",\"title\":\"Yellow\",\"artist\":\"Coldplay\"}";

    @Before
    public void launch() throws Exception {
        Host.launch();
        Host.run("SpotifyMusicPlayer.setToken [\"sp3-client-id\"]");
    }

    /**
     * Login needs the app installed first; askPermission starts it and the approve line answers it
     * with the given token.
     */
    private static void logIn(String token) throws Exception {
        Host.run("install com.spotify.music");
        Host.run("SpotifyMusicPlayer.askPermission");
        Host.run("spotify-login approve " + token);
    }

    @Test
    public void loggedInPremiumUserPlaysTwoSongsFoundByIsrc() throws Exception {
        logIn("token-ada");
        play(2000, "SpotifyMusicPlayer.setCountryCode", "SpotifyMusicPlayer.playSongByISRC [[" + BLUE_MOON + "," + YELLOW + "]]");
        // A successful login and a successful country lookup both answer code 0 before the queue
        // is sent.
        assertInOrder("callback SpotifyMusicPlayer.askPermission [0]", "callback SpotifyMusicPlayer.setCountryCode [0]",
                EMIT + "SONG_DATA\",{\"queue\":[{\"attributes\":{\"isrc\":\"USAAA6100001\",\"uri\":\"spotify:track:1a2b3c4d5e6f7g8h9i0jAA\"",
                EMIT + "PLAYBACK_STATE\",{\"playerState\":\"playing\"}]",
                EMIT + "NOW_PLAYING_ITEM\",{\"index\":0}]");
        assertTrue(Host.js().lines().stream().anyMatch(line -> line.startsWith(EMIT + "SONG_DATA")
                && line.contains("{\"attributes\":{\"isrc\":\"GBAAA0000002\",\"uri\":\"spotify:track:2a2b3c4d5e6f7g8h9i0jBB\"")));
        // One playback time a fifth of a second, though both the resume and the connect started the timer.
        long times = count(EMIT + "PLAYBACK_TIME");
        Host.pass(1000);
        // A 200 ms timer gives about 5 events in a second, and the delta of 1 allows one tick at a
        // boundary. A second running timer would roughly double the count.
        assertEquals(5, count(EMIT + "PLAYBACK_TIME") - times, 1);
    }

    @Test
    public void songsAreMatchedByIdThenIsrcThenTitleAndArtistSkippingUnplayableTracks() throws Exception {
        logIn("token-ada");
        String byId = "{\"id\":\"spotify:track:5a2b3c4d5e6f7g8h9i0jEE\",\"isrc\":\"none\",\"title\":\"x\",\"artist\":\"y\"}";
        String unplayableIsrc = "{\"id\":\"\",\"isrc\":\"GBAAA8300003\",\"title\":\"Red Red Wine\",\"artist\":\"UB40\"}";
        String unknownId = "{\"id\":\"spotify:track:9z9z9z9z9z9z9z9z9z9zZZ\",\"isrc\":\"USAAA6100001\",\"title\":\"x\",\"artist\":\"y\"}";
        // The first song has a valid id, which wins over its made-up ISRC. The second song still
        // ends up with a playable track. The third song's unknown id falls back to its ISRC.
        play(2000, "SpotifyMusicPlayer.playSongByISRC [[" + byId + "," + unplayableIsrc + "," + unknownId + "]]");
        assertInOrder(EMIT + "SONG_DATA\",{\"queue\":[{\"attributes\":{\"isrc\":\"none\",\"uri\":\"spotify:track:5a2b3c4d5e6f7g8h9i0jEE\"");
        assertTrue(Host.js().lines().stream().anyMatch(line -> line.startsWith(EMIT + "SONG_DATA")
                && line.contains("{\"attributes\":{\"isrc\":\"GBAAA8300003\",\"uri\":\"spotify:track:4a2b3c4d5e6f7g8h9i0jDD\"")
                && line.contains("{\"attributes\":{\"isrc\":\"USAAA6100001\",\"uri\":\"spotify:track:1a2b3c4d5e6f7g8h9i0jAA\"")));
    }

    @Test
    public void aNewBatchReplacesOneStillInFlight() throws Exception {
        logIn("token-ada");
        // Both calls run before any response arrives.
        Host.js().call("SpotifyMusicPlayer", "playSongByISRC", "[[" + BLUE_MOON + "]]");
        Host.js().call("SpotifyMusicPlayer", "playSongByISRC", "[[" + YELLOW + "]]");
        Host.pass(2000);
        assertInOrder(EMIT + "SONG_DATA\",{\"queue\":[{\"attributes\":{\"isrc\":\"GBAAA0000002\"");
        // Only the later batch is sent: one SONG_DATA event and no line mentioning the first
        // song's ISRC.
        assertEquals(1, count(EMIT + "SONG_DATA"));
        assertEquals(0, Host.js().lines().stream().filter(line -> line.contains("USAAA6100001")).count());
    }

    @Test
    public void unknownTokenAsksForANewOneAndNothingFoundCancelsOnce() throws Exception {
        logIn("token-nobody");
        play(2000, "SpotifyMusicPlayer.setCountryCode", "SpotifyMusicPlayer.playSongByISRC [[" + BLUE_MOON + "]]");
        // An unknown token fails the country lookup with the API's message. It also asks JS for a
        // new token through UPDATE_TOKEN, which carries the task number and the songs without
        // their ids.
        assertInOrder("callback SpotifyMusicPlayer.setCountryCode [\"Invalid access token\"]",
                EMIT + "UPDATE_TOKEN\",{\"task\":1,\"params\":[[{\"isrc\":\"USAAA6100001\",\"title\":\"Blue Moon\",\"artist\":\"The Marcels\"}]]}]");

        logIn("token-ada");
        String missing = "{\"id\":\"\",\"isrc\":\"XXAAA0000000\",\"title\":\"Nothing\",\"artist\":\"Nobody\"}";
        play(2000, "SpotifyMusicPlayer.playSongByISRC [[" + missing + "," + missing + "]]");
        // Two songs that both find nothing produce a single empty callback and no queue.
        assertEquals(1, count("callback SpotifyMusicPlayer.playSongByISRC []"));
        assertEquals(0, count(EMIT + "SONG_DATA"));
    }

    @Test
    public void loginAnswersReachTheirCallbacks() throws Exception {
        // Without the app installed, askPermission answers 3.
        Host.run("SpotifyMusicPlayer.askPermission");
        Host.run("SpotifyMusicPlayer.handlePermissionNoApp");
        Host.run("install com.spotify.music");
        Host.run("SpotifyMusicPlayer.askWeakPermission");
        Host.run("spotify-login cancel x");
        // Login answers in order: cancel and an empty answer both give 1, and deny gives the error
        // text access_denied.
        Host.run("SpotifyMusicPlayer.askWeakPermission");
        Host.run("spotify-login empty x");
        Host.run("SpotifyMusicPlayer.askPermission");
        Host.run("spotify-login deny x");
        // Backing out and closing with no answer both report a cancel.
        assertInOrder("callback SpotifyMusicPlayer.askPermission [3]", "callback SpotifyMusicPlayer.handlePermissionNoApp []",
                "callback SpotifyMusicPlayer.askWeakPermission [1]", "callback SpotifyMusicPlayer.askWeakPermission [1]",
                "callback SpotifyMusicPlayer.askPermission [\"access_denied\"]");
    }

    @Test
    public void songLinkFallsBackFromIdToIsrcToTitleAndArtist() throws Exception {
        logIn("token-ada");
        play(2000, "SpotifyMusicPlayer.getSongLink [{\"id\":\"spotify:track:unknown\",\"isrc\":\"USAAA6100001\",\"title\":\"x\",\"artist\":\"y\"}]",
                "SpotifyMusicPlayer.getSongLink [{\"id\":\"\",\"isrc\":\"GBAAA8300003\",\"title\":\"Red Red Wine\",\"artist\":\"UB40\"}]",
                "SpotifyMusicPlayer.getSongLink [{\"id\":\"\",\"isrc\":\"XXAAA0000000\",\"title\":\"Nothing\",\"artist\":\"Nobody\"}]");
        // The unknown id falls back to the ISRC track, the second song resolves to the DD track,
        // and a song found by nothing gives null.
        assertInOrder("callback SpotifyMusicPlayer.getSongLink [\"spotify:track:1a2b3c4d5e6f7g8h9i0jAA\"]",
                "callback SpotifyMusicPlayer.getSongLink [\"spotify:track:4a2b3c4d5e6f7g8h9i0jDD\"]",
                "callback SpotifyMusicPlayer.getSongLink [null]");
    }
}
