/*
 * Exercises the offline game: starting practice from PLAY WHERE, finishing a match and reading its
 * saved stats, the loadout rows, and single GameLoop steps. call runs a private GameLoop method on
 * app.gameState by name, taking the first declared method with that name. The step tests either
 * cancel the repaint timer or only start the MIDlet, so the methods they call act alone on state
 * built by hand.
 */
package valvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PlayTest extends Harness {

    /** PLAY, OK on CUSTOMIZE SHIP, then OK on Practice Offline in PLAY WHERE. */
    static void startPractice() throws Exception {
        openTitle();
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_CUSTOMIZE);
        command(canvas.okCommand);
        settle(MenuScreen.MODE_PLAY_WHERE);
        // UP moves PLAY WHERE's highlight to row 0, Practice Offline.
        key(UP);
        assertEquals(0, get(screens, "selection"));
        command(canvas.okCommand);
        assertEventually(() -> canvas.screenId == 2 && (Integer) get(app.gameState, "phase") == GameLoop.PHASE_WAITING_SPAWN);
    }

    @Test
    public void playWhereOffersPracticeWhichStartsTheLocalGame() throws Exception {
        // Practice runs as a single-player game that prompts for Spawn.
        startPractice();
        assertFalse(app.gameState.multiplayer);
        assertEquals("Press Spawn to enter game", app.gameState.statusText);
    }

    @Test
    public void practiceMatchCountsTheGameAndItsTimeAndSavesThem() throws Exception {
        startPractice();
        GameLoop game = app.gameState;
        // slot is the stats slot current at the start of the match, and the counts for this match
        // are added to that slot.
        int slot = game.statIndex;
        command(canvas.spawnCommand);
        assertEventually(() -> (Integer) get(game, "phase") == GameLoop.PHASE_PLAYING);
        key('2');
        // The check waits for at least 5 lives before leaving; Menu first shows the leave prompt,
        // and OK then ends the game.
        assertEventually(() -> (Integer) get(game, "lives") >= 5);
        command(canvas.menuCommand);
        assertEquals("Press OK to leave game and go back to main menu.", game.statusText);
        command(canvas.okCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
        assertEquals(1, game.gamesPlayed[slot]);
        long time = game.timePlayed[slot];
        // The match must add one game and a play time of at least 2 to the slot.
        assertTrue(time >= 2);

        // The counters are zeroed and the record reloaded, which shows they were written to the
        // store on leaving, and not only kept in memory.
        game.gamesPlayed[slot] = 0;
        game.timePlayed[slot] = 0;
        app.loadGame();
        assertEquals(1, game.gamesPlayed[slot]);
        assertEquals(time, game.timePlayed[slot]);
    }

    @Test
    public void loadoutKeepsThreeRowsAfterAbout() throws Exception {
        // About is opened first so its text layout runs before CUSTOMIZE SHIP. The loadout must
        // still report three rows, and three DOWNs must leave the highlight on row 2.
        openTitle();
        key(UP);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_ABOUT_TEXT);
        command(canvas.backCommand);
        settle(MenuScreen.MODE_MAIN_MENU);
        key(DOWN);
        command(canvas.selectCommand);
        settle(MenuScreen.MODE_CUSTOMIZE);
        assertEquals(3, get(screens, "lineCount"));
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals(2, get(screens, "selection"));
    }

    /**
     * Matches the method by name only, so the args must fit the first declared method with that
     * name.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameLoop.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(app.gameState, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void anAnimationInTheGameStateStepsThroughItsFrames() throws Exception {
        startPractice();
        GameLoop game = app.gameState;
        command(canvas.spawnCommand);
        assertEventually(() -> (Integer) get(game, "phase") == GameLoop.PHASE_PLAYING);
        // The timer is cancelled and the test sleeps so a tick in progress can finish. After that,
        // only the calls below step the world.
        canvas.repaintTimer.cancel();
        Thread.sleep(200);

        // a map with room for one animation, and a turn's state with one 4-frame animation in
        // its animation section, 8 from the end
        set(game, "explosionSlots", 1);
        set(game, "explosions", new GameLoop.Unit[] {game.new Unit()});
        // sendAction fills gameState and sets gameStateLength for a turn.
        call("sendAction", 0, 0, -1);
        int end = game.gameStateLength;
        // The last seven ints move 12 places on, and the int 8 from the end is set to 1. The
        // twelve ints of one animation record then fill the gap.
        System.arraycopy(game.gameState, end - 7, game.gameState, end + 5, 7);
        game.gameState[end - 8] = 1;
        System.arraycopy(new int[] {100, 100, 0, 0, 0, 8, 8, 4, 0, 0, 0, 0}, 0, game.gameState, end - 7, 12);
        // parseGameState loads the record into the single explosion slot, and two updateWorld
        // steps bring its kind to 2.
        call("parseGameState");
        call("updateWorld");
        call("updateWorld");
        assertEquals(2, ((GameLoop.Unit[]) get(game, "explosions"))[0].kind);
    }

    @Test
    public void rammingDamagesWhateverTheHeading() throws Exception {
        // Two 18-by-16 boxes overlap exactly at (100, 100). The rammer moves left at 24, yet
        // resolveCollisions reports a hit, and the player loses 69 health (23 × 3), leaving 31.
        startMIDlet();
        GameLoop game = app.gameState;
        GameLoop.Unit player = game.new Unit();
        GameLoop.Unit rammer = game.new Unit();
        set(game, "shipUnits", new GameLoop.Unit[] {player, rammer});
        set(game, "shipCount", 2);
        set(game, "mapWidth", 480);
        set(game, "mapHeight", 480);
        player.health = 100;
        player.left = rammer.left = 100;
        player.top = rammer.top = 100;
        player.right = rammer.right = 118;
        player.bottom = rammer.bottom = 116;
        rammer.velocityX = -24;

        assertTrue((Boolean) call("resolveCollisions", rammer, true));
        assertEquals(100 - 23 * 3, player.health);
    }

    @Test
    public void dockingSettlesBesideTheBaseOnEitherSide() throws Exception {
        startMIDlet();
        GameLoop game = app.gameState;
        GameLoop.Unit ship = game.new Unit();
        GameLoop.Unit base = game.new Unit();
        // planApproach moves scratchUnit, so its x is read back after each call.
        GameLoop.Unit scratch = (GameLoop.Unit) get(game, "scratchUnit");
        base.x = 200;
        base.y = 200;

        // Starting 25 left of the base, the point settles 24 left and the call returns 6. Starting
        // 41 right, it settles 40 right and the call returns 5.
        scratch.x = base.x - 25;
        scratch.y = base.y + 8;
        assertEquals(6, call("planApproach", ship, base, 4));
        assertEquals(base.x - 24, scratch.x);

        scratch.x = base.x + 41;
        scratch.y = base.y + 8;
        assertEquals(5, call("planApproach", ship, base, 4));
        assertEquals(base.x + 40, scratch.x);
    }
}
