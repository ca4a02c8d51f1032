/*
 * Runs the online paths against the stub servers that startStub launches once for the class, with
 * this JVM's HTTP proxy pointed at the stub so the MIDlet's requests reach it. Logins are written
 * straight into the game state instead of typed. The checks read the MIDlet's fields and also
 * search the lines the stub printed for substrings. joinAndSpawn is the shared path from the title
 * menu into a live online game, and openStats the shared path onto a stats slot.
 */
package valvatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs, against the stand-in servers in stubs/. */
public class OnlineTest extends Harness {

    @BeforeClass
    public static void stub() throws Exception {
        // A single stub process serves every test in this class, and its shutdown hook ends it
        // with the JVM.
        startStub();
    }

    /**
     * The auth request reads these fields, as the stub's "auth" line in the first test shows with
     * u=ace and pw=secret.
     */
    private static void login(String user, String password) {
        app.gameState.userId = user;
        app.gameState.password = password;
    }

    /** PLAY, OK on CUSTOMIZE SHIP, then OK on Enter Arena, which PLAY WHERE selects first. */
    private static void enterArena() throws Exception {
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_CUSTOMIZE);
        command(canvas.okCommand);
        settle(MenuScreen.MODE_PLAY_WHERE);
        // PLAY WHERE opens with Enter Arena highlighted, so OK with no key press enters it;
        // PlayTest needs an UP to reach Practice at row 0.
        command(canvas.okCommand);
    }

    /**
     * Title, login and Enter Arena, then OK on the first listed game. It waits until the canvas is
     * on screen 2 in the waiting-for-spawn phase, read by reflection, before sending Spawn, and
     * returns the game state once play has begun.
     */
    private static GameLoop joinAndSpawn(String user) throws Exception {
        openTitle();
        login(user, "secret");
        enterArena();
        assertEventually(() -> screens.state == MenuScreen.MODE_CHOOSE_GAME);
        command(canvas.okCommand);
        GameLoop game = app.gameState;
        assertEventually(() -> canvas.screenId == 2 && (Integer) get(game, "phase") == GameLoop.PHASE_WAITING_SPAWN);
        command(canvas.spawnCommand);
        assertEventually(() -> (Integer) get(game, "phase") == GameLoop.PHASE_PLAYING);
        return game;
    }

    @Test
    public void enterArenaListsTheGamesAndAnEmptyLoginGetsTheProgramsMessage() throws Exception {
        // With no login, Enter Arena ends on the error screen with the program's message. After a
        // login, the list holds the stub's two games, and the auth request sent "-" for the empty
        // pickup list.
        openTitle();
        enterArena();
        assertEventually(() -> screens.state == MenuScreen.MODE_ERROR);
        assertTrue(((String) get(screens, "text")).startsWith("|You must specify your "));
        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);

        login("ace", "secret");
        enterArena();
        assertEventually(() -> screens.state == MenuScreen.MODE_CHOOSE_GAME);
        assertArrayEquals(new String[] {"g1", "g2"}, (String[]) get(screens, "gameNames"));
        assertTrue(stubLogHas("auth {ID=, b=YOUR_APP_KEY, u=ace, pw=secret, pu=-, o=}"));
    }

    @Test
    public void onlineGameJoinsSpawnsPlaysTurnsAndQuits() throws Exception {
        GameLoop game = joinAndSpawn("rookie");
        // After '2', the check waits for at least 4 lives and for the first ship to move right.
        key('2');
        assertEventually(() -> (Integer) get(game, "lives") >= 4 && ((GameLoop.Unit[]) get(game, "shipUnits"))[0].velocityX > 0);
        // Menu and then OK leave the game. The stub must have logged requests with codes 0, 1 and
        // 3, and a turn carrying "|1|0|-1".
        command(canvas.menuCommand);
        command(canvas.okCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
        assertTrue(stubLogHas("code 0|0|0|0|0.9.5.0~"));
        assertTrue(stubLogHas("code 1"));
        assertTrue(stubLogHas("|1|0|-1"));
        assertTrue(stubLogHas("code 3"));
    }

    @Test
    public void quickImReachesTheGameServerAndComesBackAsTheChatLine() throws Exception {
        GameLoop game = joinAndSpawn("talker");
        // IM 1 is set directly, and index 1 is picked in the IM list. The list's own
        // SELECT_COMMAND is then sent with the list as source, as the emulator would deliver it.
        // The canvas comes back, and the text reaches the stub as a "code 4" request and returns
        // as the game's message.
        game.messages[1] = "Hi all";
        command(canvas.imCommand);
        List ims = (List) app.display.getCurrent();
        ims.setSelectedIndex(1, true);
        command(List.SELECT_COMMAND, ims);
        assertEventually(() -> app.display.getCurrent() == canvas);
        assertEventually(() -> "Hi all".equals(get(game, "message")));
        assertTrue(stubLogHas("code 4|Hi all"));
    }

    /** STATS, the third entry of the title menu, on the slot that the left key reaches from the first. */
    private static void openStats(int lefts) throws Exception {
        // setMenuIndex jumps straight to entry 3. Each LEFT then steps back a slot, so one LEFT
        // from slot 0 reaches slot 6.
        screens.setMenuIndex(3);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_STATS_VIEW);
        for (int i = 0; i < lefts; i++) {
            key(LEFT);
        }
    }

    @Test
    public void shareSetsNameAndKey() throws Exception {
        // Share sends the login's stats. The reply sets statsName to the login and statsKey to
        // eight uppercase hex digits, and the special code stays "-".
        openTitle();
        login("sharer", "secret");
        openStats(0);
        command(canvas.shareCommand);
        assertEventually(() -> "sharer".equals(app.statsName));
        assertTrue(app.statsKey.matches("[0-9A-F]{8}"));
        assertEquals("-", app.specialCode);
        assertTrue(stubLogHas("u {ID=, X="));
    }

    @Test
    public void updateShowsTheOnlineTotalsInSlotSixOrTheServersError() throws Exception {
        // With nothing shared, Update on slot 6 shows the server's message. After a restart, 3
        // games, a score of 250 and 2 kills are shared from slot 0. Update then copies those
        // totals into slot 6, with rank 1.
        openTitle();
        login("scorer", "secret");
        openStats(1);
        command(canvas.updateCommand);
        assertEventually(() -> "No stats have been shared by this user yet.".equals(get(screens, "statusText")));

        restartMIDlet();
        key('5');
        settle(MenuScreen.MODE_MAIN_MENU);
        login("scorer", "secret");
        app.gameState.gamesPlayed[0] = 3;
        app.gameState.scores[0] = 250;
        app.gameState.kills[3] = 2;
        openStats(0);
        command(canvas.shareCommand);
        assertEventually(() -> "scorer".equals(app.statsName));
        // Waits for lastTickMillis to read 0 before Back, so the stats screen is left only after
        // the share has come back.
        assertEventually(() -> get(screens, "lastTickMillis").equals(0L));
        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
        openStats(1);
        command(canvas.updateCommand);
        assertEventually(() -> app.gameState.gamesPlayed[6] == 3);
        assertEquals(250, app.gameState.scores[6]);
        assertEquals(2, app.gameState.kills[6]);
        assertEquals(1, app.gameState.onlineRank);
    }
}
