/*
 * Tests the encrypted round player end to end. A round file of length-prefixed chunks is served
 * locally and loaded by round id; each song's text is decrypted with an AES key; songs are
 * prepared and played through pooled ExoPlayer instances; and a release drops the round. Helpers
 * build the exact byte layouts the module parses, and private maps are read by reflection. Player
 * keys join the round id, printed as a double, and the song index, as in 3.0_1.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RNCryptoSoundTest {
    /**
     * Sixteen ASCII bytes make an AES-128 key; a test that passes a key of another length expects
     * a key-size error.
     */
    private static final String KEY = "0123456789abcdef";
    private RNCryptoSound module;

    @Before
    public void launch() {
        Host.launch();
        module = (RNCryptoSound) Host.js().module("RNCryptoSound");
    }

    /** One song in DecryptTask's layout: text length, song length, song, AES/CBC ciphertext. */
    static byte[] chunk(byte[] song, String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // No padding mode is used: the text is zero-filled up to the block size instead and cut
        // back by its stated length. For "first", 5 bytes become (5 + 15) / 16 * 16 = 16.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        // ByteBuffer writes big-endian by default: a 4-byte text length, a 4-byte song length, the
        // song bytes, then the ciphertext. For wav(1) with "first" that is 8 + 16044 + 16 bytes.
        return ByteBuffer.allocate(8 + song.length + encrypted.length)
                .putInt(plain.length).putInt(song.length).put(song).put(encrypted).array();
    }

    /** A silent 16-bit PCM WAV, 8 kHz mono. */
    static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each is 16000 bytes a second. The 44-byte header comes
        // before them, and the RIFF size field counts everything after its first 8 bytes, hence 36
        // + size.
        int size = seconds * 16000;
        return ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(size).array();
    }

    /** Serves a round of 4-byte length-prefixed chunks; returns its URL. */
    static String serveRound(byte[]... chunks) throws Exception {
        ByteArrayOutputStream round = new ByteArrayOutputStream();
        // Each chunk is prefixed by its own 4-byte big-endian length, which is how load splits the
        // round into songs.
        for (byte[] chunk : chunks) round.write(ByteBuffer.allocate(4 + chunk.length).putInt(chunk.length).put(chunk).array());
        Path folder = Files.createTempDirectory("round");
        Files.write(folder.resolve("round.bin"), round.toByteArray());
        return Host.serve(folder, 0) + "/round.bin";
    }

    private ExoPlayer exoPlayer(String playerKey) {
        // Reads the private pool directly; null means the module holds no player for that key, as
        // after a release.
        Map<String, RNFadeMediaPlayer> pool = ReflectionHelpers.getField(module, "playerPool");
        return pool.containsKey(playerKey) ? ReflectionHelpers.getField(pool.get(playerKey), "exoPlayer") : null;
    }

    /** Lets the app's clock run until ExoPlayer reports the song playing. */
    private void untilPlaying(ExoPlayer player) throws Exception {
        until(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
    }

    /** Lets the app's clock run until the check, made on the modules' thread, holds. */
    private static void until(Callable<Boolean> check) throws Exception {
        // Runs at most 500 steps of 10 ms, which is 5 seconds of app time. If the check never
        // holds, the loop just ends and the caller's next assertion fails.
        for (int step = 0; step < 500 && !Host.onModulesThread(check); step++) {
            Host.pass(10);
        }
    }

    @Test
    public void roundLoadsDecryptsPlaysStepsVolumeStopsPlaysAgainAndReleases() throws Exception {
        // A 1-second song comes first, then a 60-second song whose text is the JSON of choices.
        String url = serveRound(chunk(wav(1), "first"), chunk(wav(60), "{\"choices\":[\"Purple Rain\"]}"));
        play(1000, "RNCryptoSound.load [\"" + url + "\", 3]", "RNCryptoSound.decrypt [3, 1, \"" + KEY + "\"]",
                "RNCryptoSound.postDecrypt [3, 1]");
        Host.run("RNCryptoSound.play [3, 1, 0]");
        // load answers with the chunk count, and decrypt answers with the decrypted text as a
        // string under choices.
        assertInOrder("callback RNCryptoSound.load [null,{\"count\":2}]",
                "callback RNCryptoSound.decrypt [null,{\"choices\":\"{\\\"choices\\\":[\\\"Purple Rain\\\"");
        ExoPlayer player = exoPlayer("3.0_1");
        untilPlaying(player);
        // The volume step and the stop act on the playing song in one turn of the modules' thread,
        // before ExoPlayer, which plays the whole song at once here, can report its end.
        assertEquals(0.75f, Host.onModulesThread(() -> {
            module.updateVolume(3.0, 1, -0.25f);
            float volume = player.getVolume();
            module.stop(3.0, 1, 0.0);
            return volume;
        }), 0.001f);
        // A stopped song plays again from its start.
        Host.run("RNCryptoSound.play [3, 1, 0]");
        untilPlaying(player);
        assertNotEquals(Player.STATE_IDLE, (int) Host.onModulesThread(player::getPlaybackState));

        Host.run("RNCryptoSound.release [3, 2]");
        // After the release, the pool has no player for the song and the stored round data is
        // empty.
        assertEquals(null, exoPlayer("3.0_1"));
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(module, "roundsData")).isEmpty());
    }

    @Test
    public void chunksAreSplitByTheirLengthAndTheTextIsCutToItsLength() throws Exception {
        byte[] audio = new byte[3000];
        Arrays.fill(audio, (byte) 7);
        // The first chunk has an empty song; songs 1 and 2 still decode correctly, so a
        // zero-length song does not shift the chunks after it.
        String url = serveRound(chunk(new byte[0], "{\"choices\":[\"A\",\"B\"]}"), chunk(audio, "abcde"),
                chunk(new byte[] {1, 2, 3}, "0123456789abcdef"));
        play(1000, "RNCryptoSound.load [\"" + url + "\", 4]", "RNCryptoSound.decrypt [4, 1, \"" + KEY + "\"]",
                "RNCryptoSound.decrypt [4, 2, \"" + KEY + "\"]");
        // Texts are cut to their stated lengths: 5 bytes padded to 16 come back as abcde, and a
        // full 16-byte text needs no cut.
        assertInOrder("callback RNCryptoSound.load [null,{\"count\":3}]",
                "callback RNCryptoSound.decrypt [null,{\"choices\":\"abcde\"}]",
                "callback RNCryptoSound.decrypt [null,{\"choices\":\"0123456789abcdef\"}]");
        Map<String, byte[]> decrypted = ReflectionHelpers.getField(module, "decryptedSongs");
        assertTrue(Arrays.equals(audio, decrypted.get("4.0_1")));
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, decrypted.get("4.0_2")));
    }

    @Test
    public void loadAndDecryptReportTheirErrors() throws Exception {
        String url = serveRound(chunk(new byte[0], "text"));
        // Three load failures in turn: a file missing on the server, a refused connection on port
        // 9, and a good load followed by a 5-byte key.
        play(1000, "RNCryptoSound.load [\"" + url.replace("round.bin", "missing.bin") + "\", 5]",
                "RNCryptoSound.load [\"http://127.0.0.1:9/round.bin\", 6]",
                "RNCryptoSound.load [\"" + url + "\", 7]", "RNCryptoSound.decrypt [7, 0, \"short\"]");
        assertInOrder("callback RNCryptoSound.load [\"java.io.IOException: Response code not found\"]",
                "callback RNCryptoSound.load [\"java.net.ConnectException: Connection refused",
                "callback RNCryptoSound.load [null,{\"count\":1}]",
                "callback RNCryptoSound.decrypt [\"Unsupported key size: 5 bytes\"]");
    }

    @Test
    public void pauseAndStopLeaveAPlayerThatIsNotPlaying() throws Exception {
        String url = serveRound(chunk(wav(60), "song"));
        play(1000, "RNCryptoSound.load [\"" + url + "\", 8]",
                "RNCryptoSound.decrypt [8, 0, \"" + KEY + "\"]", "RNCryptoSound.postDecrypt [8, 0]");
        ExoPlayer player = exoPlayer("8.0_0");
        // Only readiness is awaited here, since postDecrypt alone is not asked to play.
        until(() -> player.getPlaybackState() == Player.STATE_READY);
        Host.run("RNCryptoSound.pause [8, 0]");
        Host.run("RNCryptoSound.stop [8, 0, 0]");
        // Pause and stop keep the player prepared: it is ready but not set to play.
        assertEquals(Player.STATE_READY, (int) Host.onModulesThread(player::getPlaybackState));
        assertFalse(Host.onModulesThread(player::getPlayWhenReady));

        Host.run("RNCryptoSound.play [8, 0, 0]");
        untilPlaying(player);
        assertFalse(Host.onModulesThread(() -> {
            module.pause(8.0, 0);
            return player.getPlayWhenReady();
        }));
    }
}
