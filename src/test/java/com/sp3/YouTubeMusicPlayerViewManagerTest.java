package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.count;
import static org.junit.Assert.assertEquals;

import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeMusicPlayerViewManagerTest {
    private static final String EVENT = "js RCTEventEmitter.receiveEvent [2,\"";
    private static final String SONG_LENGTH = "30000";

    @Before
    public void startPlayer() throws Exception {
        Host.launch();
        Host.run("view YouTubeMusicPlayerView");
        Host.run("props 2 {\"apiKey\":\"plain-key\"}");
        Host.run("command 2 init [2]");
    }

    private static void queue(String... ids) throws Exception {
        StringBuilder songs = new StringBuilder();
        for (String id : ids) {
            songs.append(songs.length() == 0 ? "" : ",").append("{\"id\":\"").append(id)
                    .append("\",\"isrc\":\"ISRC-").append(id).append("\",\"durationInMillis\":" + SONG_LENGTH + "}");
        }
        Host.run("command 2 queueSongs [[" + songs + "]]");
        Host.pass(100);
    }

    private static String song(String id) {
        return "{\"attributes\":{\"durationInMillis\":" + SONG_LENGTH + ",\"id\":\"" + id + "\",\"isrc\":\"ISRC-" + id + "\"}}";
    }

    @Test
    public void probedQueueLeavesOutTheUnplayableSongAndPlays() throws Exception {
        queue("aaaaaaaaaa1", "bad", "bbbbbbbbbb3", "cccccccccc4");
        Host.pass(1500);
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("aaaaaaaaaa1") + "," + song("bbbbbbbbbb3") + ","
                        + song("cccccccccc4") + "]}]",
                EVENT + "playlistIndexChange\",{\"index\":0}]",
                EVENT + "stateChange\",{\"playerState\":\"playing\"}]",
                EVENT + "playTimeChange\",{\"playbackTime\":1}]");
        assertEquals(1, count(EVENT + "playlistIndexChange"));
    }

    @Test
    public void unplayableLastSongEndsTheProbe() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2", "bad");
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("aaaaaaaaaa1") + "," + song("bbbbbbbbbb2") + "]}]",
                EVENT + "playlistIndexChange\",{\"index\":0}]");
    }

    @Test
    public void endedVideoMovesToTheNextUntilTheLast() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2");
        Host.pass(30_000);
        assertInOrder(EVENT + "playlistIndexChange\",{\"index\":0}]", EVENT + "playlistIndexChange\",{\"index\":1}]");
        Host.pass(30_000);
        assertEquals(2, count(EVENT + "playlistIndexChange"));
    }

    @Test
    public void skipsStopAtBothEnds() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2");
        Host.run("command 2 skipToPrevious");
        Host.run("command 2 skipToNext");
        Host.run("command 2 skipToNext");
        Host.pass(100);
        assertEquals(2, count(EVENT + "playlistIndexChange"));
        Host.run("command 2 skipToPrevious");
        Host.pass(100);
        assertInOrder(EVENT + "playlistIndexChange\",{\"index\":1}]", EVENT + "playlistIndexChange\",{\"index\":0}]");
    }

    @Test
    public void unplayableSongDuringPlaybackOnlyReportsTheIndex() throws Exception {
        // A second queue while the first is still being probed plays the songs unprobed.
        Host.run("command 2 queueSongs [[{\"id\":\"bad\",\"isrc\":\"X\",\"durationInMillis\":1}]]");
        queue("bad");
        assertInOrder(EVENT + "playlistIndexChange\",{\"index\":0}]");
        assertEquals(0, count(EVENT + "songDataChange") + count(EVENT + "stateChange"));
    }
}
