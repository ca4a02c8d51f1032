/*
 * Checks the low-level rules with the MIDlet started but its repaint timer and server thread
 * stopped, so each request and parse runs only on the test thread. reply serves one fixed HTTP
 * body from a local socket and passes it through submitRequest and performRequest. The parsed
 * ints, text lines and images are then read off the game state. The save tests set every saved
 * field, save, restart on the same record store and compare a string snapshot of those fields, and
 * the layout tests call the canvas's wrapping with fixed fonts.
 */
package valvatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on: the reply parser, the request encoding, the saved record, text layout. */
public class RulesTest extends Harness {

    /**
     * Any failed request leaves this as the only text line, with -1 as the only int.
     */
    private static final String FAILED = "Problem talking to server.  Please try again.";
    // a 3x2 PNG
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mMQUDCAIAY4CwAV1AJB3IXChQAAAABJRU5ErkJggg==";

    private GameLoop state;

    /** The MIDlet with its timer and server thread stopped, so each call below runs alone. */
    @Before
    public void quietMIDlet() throws Exception {
        // join waits until the server thread has left its loop after running is cleared, so
        // performRequest below is only ever called from this thread.
        startMIDlet();
        canvas.repaintTimer.cancel();
        app.serverThread.running = false;
        app.thread.join();
        state = app.gameState;
    }

    /** Serves one reply with the body on a local port and runs the request through the parser. */
    private void reply(String body) throws Exception {
        // Port 0 picks a free port. The server reads up to 4096 bytes without parsing them and
        // answers HTTP/1.0 with a Content-Length of body.length(). This matches because ISO-8859-1
        // writes one byte per character.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            serve.start();
            // submitRequest only stores the URL, performRequest runs it here, and join makes sure
            // the reply was written before the asserts.
            app.serverThread.submitRequest("http://localhost:" + server.getLocalPort() + "/r", -1);
            app.serverThread.performRequest();
            serve.join();
        }
    }

    @Test
    public void parserReadsIntegersLinesEncodedLinesAndImagesInOneBody() throws Exception {
        // A '|' closes each int, '~' a plain line, '`' an encoded line and '^' a base64 PNG, so
        // one body fills all three lists.
        reply("0|42|-7|plain line~" + canvas.encodeWithToken("hidden line") + "`" + PNG + "^");
        assertEquals(3, state.gameStateLength);
        assertArrayEquals(new int[] {0, 42, -7}, Arrays.copyOf(state.gameState, 3));
        assertEquals(2, state.textLineCount);
        assertEquals("plain line", state.textLines[0]);
        assertEquals("hidden line", state.textLines[1]);
        assertEquals(1, state.serverImageCount);
        assertEquals(3, state.serverImages[0].getWidth());
        assertEquals(2, state.serverImages[0].getHeight());
    }

    @Test
    public void parserSkipsEmptyTokensAndDropsTextAfterTheLastDelimiter() throws Exception {
        // In "||5|", the empty tokens add nothing. In "~~x~~", the empty lines are skipped, and
        // "tail" has no closing delimiter, so it is dropped.
        reply("||5|~~x~~tail");
        assertEquals(1, state.gameStateLength);
        assertEquals(5, state.gameState[0]);
        assertEquals(1, state.textLineCount);
        assertEquals("x", state.textLines[0]);
    }

    @Test
    public void aNonNumberTokenOrARefusedConnectionGiveTheSingleFailure() throws Exception {
        // One token that is not a number turns the whole reply into the failure, so the 3 before
        // it is lost as well.
        reply("3|abc|");
        assertEquals(1, state.gameStateLength);
        assertEquals(-1, state.gameState[0]);
        assertEquals(1, state.textLineCount);
        assertEquals(FAILED, state.textLines[0]);

        // The line is cleared first, so the second check cannot pass on the first one's text.
        state.textLines[0] = "";
        int port;
        // The socket is closed before the request, so the connection to its port is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        app.serverThread.submitRequest("http://localhost:" + port + "/r", -1);
        app.serverThread.performRequest();
        assertEquals(1, state.gameStateLength);
        assertEquals(-1, state.gameState[0]);
        assertEquals(FAILED, state.textLines[0]);
    }

    @Test
    public void aBusySlotDropsTheRequest() throws Exception {
        // With no performRequest between them, the second submit finds the slot taken. It sets the
        // failure status, and pendingUrl keeps the first URL. Port 1 is never contacted.
        app.serverThread.submitRequest("http://localhost:1/first", -1);
        app.serverThread.submitRequest("http://localhost:1/second", -1);
        assertEquals("Failed to make server request.", state.statusText);
        assertEquals("http://localhost:1/first", get(app.serverThread, "pendingUrl"));
    }

    @Test
    public void encodedTextDecodesToItselfAtAnyLength() {
        // Round trips cover lengths 1 to 4 and longer strings containing '&', '=' and '|'.
        for (String text : new String[] {"a", "ab", "abc", "abcd", "u=pilot&pw=secret", "ID=P1&X=162&Y=145&b=KEY&pl=6|8|0|1|2|3|4|5|6|7|"}) {
            assertEquals(text, canvas.decodeWithToken(canvas.encodeWithToken(text)));
        }
    }

    /** Sets every saved field away from its default and saves. */
    private void changeAndSave() {
        app.soundOn = false;
        app.musicOn = false;
        for (int i = 0; i < 11; i++) {
            state.keyCodes[i] = 'a' + i;
        }
        state.userId = "pilot";
        state.password = "secret";
        state.pickupNames = "bob";
        for (int i = 0; i < 5; i++) {
            state.messages[i] = "IM" + i;
        }
        // Scores go negative, and timePlayed reaches 600000 in slot 6.
        for (int i = 0; i < 7; i++) {
            state.gamesPlayed[i] = i + 1;
            state.scores[i] = -10 * i;
            state.kills[i] = i + 2;
            state.damageDealt[i] = i + 3;
            state.deaths[i] = i + 4;
            state.damageTaken[i] = i + 5;
            state.timePlayed[i] = 100000L * i;
        }
        state.onlineRank = 7;
        state.multiplayer = true;
        state.powerType = 2;
        state.modType = 4;
        state.mineType = 1;
        state.skillLevel = 1;
        state.useDefaultMap = false;
        // startTime is not part of snapshot and is checked on its own after the restart.
        app.startTime = 11;
        app.playTimeA = 12;
        app.lastOfflineTime = 13;
        app.lastOnlineTime = 14;
        app.clientId = "P1";
        app.statsName = "Name";
        app.statsKey = "Key";
        app.specialCode = "Code";
        app.saveGame();
    }

    private String snapshot() {
        // One string of every saved field, so a single equals compares them all.
        return app.soundOn + " " + app.musicOn + Arrays.toString(state.keyCodes) + state.userId + state.password + state.pickupNames
            + Arrays.toString(state.messages) + Arrays.toString(state.gamesPlayed) + Arrays.toString(state.scores) + Arrays.toString(state.kills)
            + Arrays.toString(state.damageDealt) + Arrays.toString(state.deaths) + Arrays.toString(state.damageTaken)
            + Arrays.toString(state.timePlayed) + state.onlineRank + state.multiplayer + state.powerType + state.modType + state.mineType
            + state.skillLevel + state.useDefaultMap + app.playTimeA + app.lastOfflineTime + app.lastOnlineTime + app.clientId
            + app.statsName + app.statsKey + app.specialCode;
    }

    @Test
    public void savedRecordRestoresEveryFieldAtTheNextStart() throws Exception {
        changeAndSave();
        String saved = snapshot();
        restartMIDlet();
        state = app.gameState;
        assertEquals(saved, snapshot());
        assertEquals(11, app.startTime);
    }

    @Test
    public void aRecordOverTheFirstKilobyteComesBackWhole() throws Exception {
        changeAndSave();
        // every form field at its longest, and a long name and key from the scores server, 1,088 bytes in all
        state.userId = "pilot-with-long-id-1";
        // Passes only if the bytes beyond the first 1024 of the record come back after the
        // restart.
        state.password = "secret-pw-12";
        state.pickupNames = "bob, ann, carl, dora, emil, fay, gus, hal, ida, jo";
        for (int i = 0; i < 5; i++) {
            state.messages[i] = "a quick IM of twenty";
        }
        app.specialCode = "a special code that fills all fifty of its places.";
        app.statsName = "a shared name from the scores server, sixty characters long..";
        app.statsKey = "and a shared key from the scores server, sixty characters too";
        app.saveGame();
        String saved = snapshot();
        restartMIDlet();
        state = app.gameState;
        assertEquals(saved, snapshot());
    }

    @Test
    public void aRecordOfAnotherSaveVersionLeavesTheDefaults() throws Exception {
        String defaults = snapshot();
        changeAndSave();
        // The record is rewritten with byte 3 set one below saveVersion. The next start must then
        // keep every default, so the snapshot matches the one taken before changeAndSave.
        RecordStore store = RecordStore.openRecordStore("Belt", false);
        byte[] record = store.getRecord(1);
        record[3] = (byte) (ValvaTec.saveVersion - 1);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        restartMIDlet();
        state = app.gameState;
        assertEquals(defaults, snapshot());
    }

    @Test
    public void textBreaksAtBarsWrapsAtTheLastSpaceAndSkipsALeadingBackquote() {
        // With these fonts and no line spacing, the counts trace as follows. "ab|cd" splits at the
        // bar, giving 2 lines. "ab cd efg hijk" wraps after "efg", the last space within ten
        // characters, giving 2. "abcdefghijkl" has no space and breaks after ten characters,
        // giving 2. The leading backquote takes no room, so "abcdefghij" fills one line, and "|x"
        // adds a second.
        canvas.setFonts(0, 0);
        canvas.lineSpacing = 0;
        // 70 pixels hold ten 7-pixel characters
        assertEquals(2, canvas.countLines("ab|cd", 0, 0, 70, 100));
        assertEquals(2, canvas.countLines("ab cd efg hijk", 0, 0, 70, 100));
        assertEquals(2, canvas.countLines("abcdefghijkl", 0, 0, 70, 100));
        assertEquals(2, canvas.countLines("`abcdefghij|x", 0, 0, 70, 100));
        assertEquals(1, canvas.countLines("`abcdefghij", 0, 0, 70, 100));

        // one 10-pixel line: true when text is left over
        assertFalse(canvas.drawWrappedText("`abcdefghij|", 0, 0, 70, 10, 0, MenuCanvas.ALIGN_LEFT));
        // Ten characters fill the single line, and a bar at the very end adds no line, so nothing
        // is left over. "abc|d" and "hello world" each need two lines, so one 10-pixel line leaves
        // text over and 20 pixels do not.
        assertFalse(canvas.drawWrappedText("`abcdefghij", 0, 0, 70, 10, 0, MenuCanvas.ALIGN_LEFT));
        assertTrue(canvas.drawWrappedText("abc|d", 0, 0, 70, 10, 0, MenuCanvas.ALIGN_LEFT));
        assertTrue(canvas.drawWrappedText("hello world", 0, 0, 70, 10, 0, MenuCanvas.ALIGN_LEFT));
        assertFalse(canvas.drawWrappedText("hello world", 0, 0, 70, 20, 0, MenuCanvas.ALIGN_LEFT));
    }
}
