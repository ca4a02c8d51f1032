/*
 * Drives the title menu, help, about, options and stats screens through key presses and soft-key
 * commands sent on the event thread, then reads the menu object's private fields by reflection to
 * see where the highlight, scroll and state ended up. Each test starts from openTitle. After every
 * command that changes screen, settle waits until the new screen's slide and command update are
 * done before the next key is sent. The options test ends with restartMIDlet on the same record
 * store, so each change it made must come back from the saved record.
 */
package valvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, driven through the canvas's own keys and commands. */
public class MenuTest extends Harness {

    /**
     * Title menu highlight, read from a private Integer field; the wrap test shows the entries run
     * from 1 to 5.
     */
    private static int menuIndex() throws Exception {
        return (Integer) get(screens, "menuIndex");
    }

    /**
     * Highlighted row on list screens such as options, read the same way; the options list opens
     * with row 1 highlighted.
     */
    private static int selection() throws Exception {
        return (Integer) get(screens, "selection");
    }

    /**
     * Displayable keeps its command list private, so getCommands is called by reflection to tell
     * whether the canvas offers c right now.
     */
    private static boolean offered(Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector<?>) m.invoke(canvas)).contains(c);
    }

    @Test
    public void titleMenuWrapsAndOpensEachEntry() throws Exception {
        // From entry 1, UP wraps to entry 5 and DOWN wraps back to 1. The loop then opens each
        // entry with Select and closes it with Back, so entry n must open screensOpened[n - 1].
        // After entry 5, the last DOWN wraps, which leaves the index at 1 again.
        openTitle();
        key(UP);
        assertEquals(5, menuIndex());
        key(DOWN);
        assertEquals(1, menuIndex());
        int[] screensOpened = {MenuScreen.MODE_CUSTOMIZE, MenuScreen.MODE_OPTIONS_LIST, MenuScreen.MODE_STATS_VIEW,
            MenuScreen.MODE_HELP_TEXT, MenuScreen.MODE_ABOUT_TEXT};
        for (int entry = 1; entry <= 5; entry++) {
            assertEquals(entry, menuIndex());
            command(canvas.selectCommand);
            settle(screensOpened[entry - 1]);
            command(canvas.backCommand);
            settle(MenuScreen.MODE_MAIN_MENU);
            key(DOWN);
        }
        assertEquals(1, menuIndex());
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        openTitle();
        command(canvas.exitCommand);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        assertNull(canvas.repaintTimer);
    }

    @Test
    public void helpScrollsToItsEndAndBackReturns() throws Exception {
        // Two UPs go from entry 1 to 5 and then to 4, the help entry.
        openTitle();
        key(UP);
        key(UP);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_HELP_TEXT);
        // last is the largest scroll offset: the line count less the lines that fit. The test
        // needs the text to run more than a page past the first screen.
        int visible = (Integer) get(screens, "visibleLines");
        int last = (Integer) get(screens, "lineCount") - visible;
        assertTrue(last > visible);
        // '8' moves the offset on by one line and '9' by a page of visible lines, so the offset
        // goes 0, then 1, then 1 + visible.
        key('8');
        assertEquals(1, get(screens, "scrollOffset"));
        key('9');
        assertEquals(1 + visible, get(screens, "scrollOffset"));
        // last more page steps are more than enough to reach the end. The offset is then held at
        // last, and '8' there leaves it unchanged.
        for (int i = 0; i < last; i++) {
            key('9');
        }
        assertEquals(last, get(screens, "scrollOffset"));
        key('8');
        assertEquals(last, get(screens, "scrollOffset"));
        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
    }

    @Test
    public void aboutShowsTheCentredTextAndBackReturns() throws Exception {
        // One UP from entry 1 wraps to entry 5, the about entry.
        openTitle();
        key(UP);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_ABOUT_TEXT);
        // The screen's text is the stored about text with four '|' bars in front; RulesTest shows
        // that each bar breaks a line.
        String text = (String) get(screens, "text");
        // 15 visible lines hold the 7 lines of text after 4 blank ones
        assertEquals("||||" + get(screens, "aboutText"), text);
        assertEquals(MenuCanvas.ALIGN_CENTER, get(screens, "textAlign"));
        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
    }

    /** Moves the options highlight down to the row. */
    private static void down(int row) throws Exception {
        // Steps DOWN one key at a time and stops once selection reaches or passes row, so a key
        // that jumps past the row still ends the loop and fails the assert.
        while (selection() < row) {
            key(DOWN);
        }
        assertEquals(row, selection());
    }

    /** Change on the selected row, then OK on its form with the fields typed as given. */
    private static void fillForm(String... typed) throws Exception {
        // Change on the selected row makes a Form the current displayable. Its TextFields are
        // filled in order, and fields beyond typed keep their text. OK is then sent with the form
        // as the source, so the canvas reads the fields back.
        command(canvas.refreshCommand);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) app.display.getCurrent();
        for (int i = 0; i < typed.length; i++) {
            ((TextField) form.get(i)).setString(typed[i]);
        }
        command(canvas.okCommand, form);
    }

    @Test
    public void optionsChangeEveryRowAndAreThereAfterANewStart() throws Exception {
        openTitle();
        key(DOWN);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_OPTIONS_LIST);
        GameLoop game = app.gameState;

        // Row 1 is sound: Change leaves it off, RIGHT turns it on and LEFT turns it off again.
        assertEquals(1, selection());
        command(canvas.refreshCommand);
        assertFalse(app.soundOn);
        key(RIGHT);
        assertTrue(app.soundOn);
        key(LEFT);
        assertFalse(app.soundOn);
        // Change on row 4 turns the default map off.
        down(4);
        command(canvas.refreshCommand);
        assertFalse(game.useDefaultMap);
        // Row 5 is the skill level: RIGHT gives 1, Change gives 0, and LEFT from 0 gives 2.
        down(5);
        key(RIGHT);
        assertEquals(1, game.skillLevel);
        command(canvas.refreshCommand);
        assertEquals(0, game.skillLevel);
        key(LEFT);
        assertEquals(2, game.skillLevel);

        // Row 10's form holds user and password. An empty user is stored as "?", and the spaces
        // around " pilot " are trimmed.
        down(10);
        fillForm("", "pw1");
        assertEquals("?", game.userId);
        fillForm(" pilot ", "secret");
        assertEquals("pilot", game.userId);
        assertEquals("secret", game.password);
        // An empty pickup list on row 11 and an empty special code on row 12 are each stored as
        // "-".
        down(11);
        fillForm("");
        assertEquals("-", game.pickupNames);
        fillForm("bob, ann");
        down(12);
        fillForm("");
        assertEquals("-", app.specialCode);
        fillForm("X1");

        // On row 15, Change followed by the key '5' binds '5' to forward, while back keeps '2'.
        down(15);
        command(canvas.refreshCommand);
        key('5');
        assertEquals('5', game.keyCodes[GameLoop.KEY_FORWARD]);
        assertEquals('2', game.keyCodes[GameLoop.KEY_BACK]);

        down(29);
        fillForm("");
        assertEquals("<none>", game.messages[1]);
        fillForm("Go team");

        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
        // Only the last value typed on each row must survive the restart, for example "bob, ann"
        // and not "-".
        restartMIDlet();
        game = app.gameState;
        assertFalse(app.soundOn);
        assertFalse(game.useDefaultMap);
        assertEquals(2, game.skillLevel);
        assertEquals("pilot", game.userId);
        assertEquals("secret", game.password);
        assertEquals("bob, ann", game.pickupNames);
        assertEquals("X1", app.specialCode);
        assertEquals('5', game.keyCodes[GameLoop.KEY_FORWARD]);
        assertEquals('2', game.keyCodes[GameLoop.KEY_BACK]);
        assertEquals("Go team", game.messages[1]);
    }

    @Test
    public void statsCycleTheSevenSlotsWithShareOrUpdate() throws Exception {
        // RIGHT steps statIndex through slots 1 to 6 and wraps from 6 to 0. Slot 6 alone swaps
        // Share for Update, and LEFT from 0 wraps back to slot 6, whose text names a Rank.
        openTitle();
        key(DOWN);
        key(DOWN);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_STATS_VIEW);
        assertEquals(0, app.gameState.statIndex);
        assertTrue(offered(canvas.shareCommand));
        for (int slot = 1; slot <= 7; slot++) {
            key(RIGHT);
            assertEquals(slot % 7, app.gameState.statIndex);
            assertEquals(slot == 6, offered(canvas.updateCommand));
            assertEquals(slot != 6, offered(canvas.shareCommand));
        }
        key(LEFT);
        assertEquals(6, app.gameState.statIndex);
        assertTrue(((String) get(screens, "text")).contains("Rank"));
    }
}
