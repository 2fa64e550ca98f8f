/*
 * Drives a YouTubeMusicPlayerView as the app's JavaScript would. Each test starts from a view with
 * tag 2 that has an API key and has been sent init. It then queues songs with the queueSongs
 * command, lets time pass through the host, and checks the events the view manager sends to JS.
 * Expected events are built per song from the same fields that queue sends, so the two helpers
 * must agree on every song's id, isrc and length.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.count;
import static com.sp3.JsLines.play;
import static org.junit.Assert.assertEquals;

import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeMusicPlayerViewManagerTest {
    /**
     * Start of each event line: JsSide records a call into JS as js, then module.method, then its
     * arguments. The 2 is the test view's tag, the first one JsSide.createView gives out, since
     * its counter starts at 2.
     */
    private static final String EVENT = "js RCTEventEmitter.receiveEvent [2,\"";
    private static final String SONG_LENGTH = "30000";

    @Before
    public void startPlayer() throws Exception {
        Host.launch();
        Host.run("view YouTubeMusicPlayerView");
        Host.run("props 2 {\"apiKey\":\"plain-key\"}");
        Host.run("command 2 init [2]");
    }

    /**
     * Sends all ids in one queueSongs command, then passes 100. For ids a and b the argument is
     * [[{"id":"a","isrc":"ISRC-a","durationInMillis":30000},{...b...}]], a single array that holds
     * the song list.
     */
    private static void queue(String... ids) throws Exception {
        StringBuilder songs = new StringBuilder();
        for (String id : ids) {
            // songs is empty only before the first song, so a comma goes between songs and never
            // in front of the first.
            songs.append(songs.length() == 0 ? "" : ",").append("{\"id\":\"").append(id)
                    .append("\",\"isrc\":\"ISRC-").append(id).append("\",\"durationInMillis\":" + SONG_LENGTH + "}");
        }
        Host.run("command 2 queueSongs [[" + songs + "]]");
        Host.pass(100);
    }

    /**
     * A song as the view reports it: queue's fields nested under attributes, in the order
     * durationInMillis, id, isrc.
     */
    private static String song(String id) {
        return "{\"attributes\":{\"durationInMillis\":" + SONG_LENGTH + ",\"id\":\"" + id + "\",\"isrc\":\"ISRC-" + id + "\"}}";
    }

    @Test
    public void probedQueueLeavesOutTheUnplayableSongAndPlays() throws Exception {
        // The unplayable song sits between playable ones, and the reported queue must keep the
        // other three in their order.
        queue("aaaaaaaaaa1", "bad", "bbbbbbbbbb3", "cccccccccc4");
        Host.pass(1500);
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("aaaaaaaaaa1") + "," + song("bbbbbbbbbb3") + ","
                        + song("cccccccccc4") + "]}]",
                EVENT + "playlistIndexChange\",{\"index\":0}]",
                EVENT + "stateChange\",{\"playerState\":\"playing\"}]",
                EVENT + "playTimeChange\",{\"playbackTime\":1}]");
        // 1500 is well short of one 30000 song, so only the first index change has come.
        assertEquals(1, count(EVENT + "playlistIndexChange"));
    }

    @Test
    public void unplayableLastSongEndsTheProbe() throws Exception {
        // With the unplayable song last, the probe must still end and report the first two songs.
        queue("aaaaaaaaaa1", "bbbbbbbbbb2", "bad");
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("aaaaaaaaaa1") + "," + song("bbbbbbbbbb2") + "]}]",
                EVENT + "playlistIndexChange\",{\"index\":0}]");
    }

    @Test
    public void endedVideoMovesToTheNextUntilTheLast() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2");
        // 30_000 equals SONG_LENGTH, so the first song ends and index 1 starts.
        Host.pass(30_000);
        assertInOrder(EVENT + "playlistIndexChange\",{\"index\":0}]", EVENT + "playlistIndexChange\",{\"index\":1}]");
        Host.pass(30_000);
        assertEquals(2, count(EVENT + "playlistIndexChange"));
    }

    @Test
    public void skipsStopAtBothEnds() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2");
        // skipToPrevious at index 0 changes nothing, and so does the second skipToNext at the last
        // song. The two expected changes are the start at 0 and the move to 1.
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
    public void aQueueWhileTheProbeIsPendingIsProbedToo() throws Exception {
        // The player is not ready yet, so this queue's probe has not run when the next one comes.
        Host.run("command 2 queueSongs [[{\"id\":\"aaaaaaaaaa1\",\"isrc\":\"X\",\"durationInMillis\":1}]]");
        queue("bad", "bbbbbbbbbb2");
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("bbbbbbbbbb2") + "]}]",
                EVENT + "playlistIndexChange\",{\"index\":0}]");
    }

    @Test
    public void eachQueueIsProbedAfreshAndAnAllUnplayableOneLoadsNothing() throws Exception {
        queue("aaaaaaaaaa1", "bad", "bbbbbbbbbb3");
        queue("cccccccccc1", "dddddddddd2", "eeeeeeeeee3");
        // A queue of only unplayable songs reports an empty queue and no index change, so the
        // count stays at the two from the first two queues.
        queue("bad", "bad");
        assertInOrder(EVENT + "songDataChange\",{\"queue\":[" + song("aaaaaaaaaa1") + "," + song("bbbbbbbbbb3") + "]}]",
                EVENT + "songDataChange\",{\"queue\":[" + song("cccccccccc1") + "," + song("dddddddddd2") + ","
                        + song("eeeeeeeeee3") + "]}]",
                EVENT + "songDataChange\",{\"queue\":[]}]");
        assertEquals(2, count(EVENT + "playlistIndexChange"));
    }

    @Test
    public void commandsAfterClosePlayerDoNothing() throws Exception {
        queue("aaaaaaaaaa1", "bbbbbbbbbb2");
        Host.run("command 2 closePlayer");
        // Counted after closing, so the five commands below must add no line at all.
        int before = Host.js().lines().size();
        play(100, "command 2 play", "command 2 pause", "command 2 skipToNext", "command 2 skipToBeginning",
                "command 2 fullscreen");
        assertEquals(before, Host.js().lines().size());
    }
}
