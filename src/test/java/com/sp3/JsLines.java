package com.sp3;

import static org.junit.Assert.assertTrue;

import com.sp3.host.Host;

import java.util.List;

/** What the tests check of the lines that reached JS. */
public final class JsLines {
    private JsLines() {}

    /** Each expected line appears, in this order, among the lines that reached JS. */
    public static void assertInOrder(String... expected) {
        List<String> lines = Host.js().lines();
        // at only moves forward, so each expected line must come after the one before it. One JS
        // line satisfies at most one expectation.
        int at = 0;
        for (String line : expected) {
            while (at < lines.size() && !lines.get(at).startsWith(line)) at++;
            assertTrue("missing, in order: " + line + "\n" + lines, at < lines.size());
            at++;
        }
    }

    /** How many lines that reached JS start so. */
    public static long count(String prefix) {
        // Counts by prefix, so longer lines that start the same are counted too.
        return Host.js().lines().stream().filter(line -> line.startsWith(prefix)).count();
    }

    /** Plays each line, letting the given time pass after it. */
    public static void play(long millisAfterEach, String... lines) throws Exception {
        for (String line : lines) {
            Host.run(line);
            // Time passes after every line, so the last line also gets its full wait.
            Host.pass(millisAfterEach);
        }
    }
}
