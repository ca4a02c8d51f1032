/*
 * Runs one game session, both on its own thread and from the canvas timer. It loads sprites,
 * builds or requests the map, and each turn turns player input into an action, receives a flat
 * integer game state and draws it. In multiplayer the state comes from requests handed to
 * app.serverThread. In single player sendTurn simulates the turn and writes the same integer
 * layout into gameState, which parseGameState then reads. Between states, tick calls update, which
 * moves units by elapsed time and renders. The waitingForServer flag, claimed through waitBusy,
 * guards gameState, and phase steps from STARTING through JOINING and WAITING_SPAWN to PLAYING.
 */
package valvatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameLoop
    extends Thread
{

    /**
     * Skill level sets the AI reload times in startGame and the AI's chance of chasing the player
     * in stepShip. Together with the map choice, it also picks the slot of the local stat arrays.
     */
    public static final int SKILL_EASY = 0;
    public static final int SKILL_MEDIUM = 1;
    public static final int SKILL_HARD = 2;

    /**
     * Mod numbers match Unit.kind, because the first local spawn writes the player's modType as
     * kind. Kind 0 absorbs damage, 1 makes torpedoes home, 2 repairs, 3 sends an EMP pulse, and 4
     * moves the ship to a random free place when its timer runs low.
     */
    public static final int MOD_SHIELD = 0;
    public static final int MOD_GUIDED = 1;
    public static final int MOD_REPAIR = 2;
    public static final int MOD_EMP = 3;
    public static final int MOD_WARP = 4;

    public static final int BASE_SIZE = 40;
    public static final int LEVEL_ICON_SOURCE_X = 56;

    /**
     * startGame sets STARTING; run turns it into JOINING and, via SPAWN, into SPAWNING. The join
     * result gives WAITING_SPAWN, and the first state parsed after spawning gives PLAYING. PAUSED
     * keeps the old phase in savedState, ERROR comes from showError, and -1 marks that no game is
     * running.
     */
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_LOADING = 1;
    public static final int PHASE_STARTING = 2;
    public static final int PHASE_JOINING = 6;
    public static final int PHASE_WAITING_SPAWN = 7;
    public static final int PHASE_PLAYING = 8;
    public static final int PHASE_ERROR = 9;
    public static final int PHASE_PAUSED = 10;
    public static final int PHASE_SPAWN = 11;
    public static final int PHASE_SPAWNING = 12;

    /**
     * Background tiles repeat every 32 pixels in drawBackground.
     */
    private static final int TILE_WIDTH = 32;
    private static final int TILE_HEIGHT = 32;

    /**
     * The *_X and *_Y values are offsets from hudX and hudY, and the *_SOURCE_* values locate each
     * piece inside panelImage. drawHud shows a piece by clipping to it and drawing the whole sheet
     * shifted back by the source offset.
     */
    private static final int HUD_BAR_WIDTH = 24;
    private static final int HUD_MARGIN = 6;
    private static final int SPEED_BAR_WIDTH = 20;
    private static final int SPEED_BAR_HEIGHT = 6;
    private static final int PANEL_SOURCE_X = 30;
    private static final int PANEL_SOURCE_Y = 11;
    private static final int SPEED_BAR_X = 33;
    private static final int SPEED_BAR_Y = 21;

    private static final int PITCH_ICON_WIDTH = 12;
    private static final int PITCH_ICON_HEIGHT = 5;
    private static final int PITCH_ICON_HALF_WIDTH = 6;

    private static final int PITCH_ICON_SOURCE_X = 54;
    private static final int PITCH_ICON_SOURCE_Y = 0;

    private static final int PITCH_ICON_X = 28;
    private static final int HUD_ICON_Y = 15;
    private static final int TURN_ICON_WIDTH = 17;
    private static final int TURN_ICON_HEIGHT = 5;

    private static final int TURN_STEP_WIDTH = 4;

    private static final int TURN_ICON_SOURCE_X = 50;
    private static final int TURN_ICON_SOURCE_Y = 11;

    private static final int TURN_ICON_X = 41;
    private static final int WEAPON_ICON_Y = 15;
    private static final int WEAPON_ICON_WIDTH = 10;
    private static final int WEAPON_ICON_HEIGHT = 11;
    private static final int HEALTH_BAR_Y = 15;

    private static final int HEALTH_BAR_WIDTH = 24;
    private static final int HEALTH_BAR_HEIGHT = 11;

    private static final int HEALTH_SOURCE_X = 30;
    private static final int HEALTH_SOURCE_Y = 0;
    private static final int HEALTH_BAR_X = 3;
    private static final int TORPEDO_WIDTH = 8;
    private static final int TORPEDO_HEIGHT = 8;

    private static final int THRUST_WIDTH = 18;
    private static final int THRUST_HEIGHT = 18;
    private static final int BRAKE_WIDTH = 12;
    private static final int BRAKE_HEIGHT = 12;

    private static final int TORPEDO_ICON_X = 70;
    private static final int TORPEDO_ICON_SOURCE_X = 0;

    private static final int TORPEDO_ICON_SOURCE_Y = 0;
    private static final int MINE_ICON_X = 88;

    private static final int MINE_ICON_SOURCE_X = 10;
    private static final int MINE_ICON_SOURCE_Y = 0;

    private static final int MOD_ICON_X = 106;
    private static final int MOD_ICON_SOURCE_X = 20;

    private static final int MOD_ICON_SOURCE_Y = 0;
    /**
     * Digits 0 to 9 sit side by side in panelImage starting at y 21, each DIGIT_WIDTH wide, so
     * digit d is reached by shifting the sheet d digit widths to the left.
     */
    private static final int DIGIT_WIDTH = 6;
    private static final int DIGIT_HEIGHT = 9;

    private static final int DIGIT_SOURCE_X = 0;
    private static final int DIGIT_SOURCE_Y = 21;
    private static final int DOCK_ICON_WIDTH = 9;
    private static final int DOCK_ICON_HEIGHT = 15;

    private static final int DOCK_ICON_SOURCE_X = 67;
    private static final int DOCK_ICON_SOURCE_Y = 0;
    private static final int STAT_ICON_WIDTH = 7;
    private static final int STAT_ICON_HEIGHT = 7;

    private static final int STAT_ICON_SOURCE_X = 0;
    private static final int STAT_ICON_SOURCE_Y = 30;

    private static final int OBSTACLE_WIDTH = 32;
    private static final int OBSTACLE_HEIGHT = 32;

    private static final int CAMOUFLAGE_WIDTH = 40;
    private static final int CAMOUFLAGE_HEIGHT = 40;

    /**
     * These are indexes into keyCodes and the action codes used by applyAction. sendAction
     * subtracts 4 from the weapon actions, so TORPEDO, MINE and MOD reach tryUseWeapon as 0, 1 and
     * 2.
     */
    public static final int KEY_FORWARD = 0;
    public static final int KEY_BACK = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_TORPEDO = 4;
    public static final int KEY_MINE = 5;
    public static final int KEY_MOD = 6;
    public static final int KEY_RADAR = 7;
    public static final int KEY_STATS = 8;
    public static final int KEY_ICONS = 9;
    public static final int KEY_STOP = 10;
    public static final int KEY_COUNT = 11;

    /**
     * Sprite sizes in pixels; the drawing methods pass the same sizes as literal numbers.
     */
    private static final int BASE_WIDTH = 40;
    private static final int BASE_HEIGHT = 40;

    private static final int SHIP_WIDTH = 24;
    private static final int SHIP_HEIGHT = 24;

    private static final int MINE_WIDTH = 8;
    private static final int MINE_HEIGHT = 8;

    private static final int MOD_WIDTH = 8;
    private static final int MOD_HEIGHT = 8;
    private static final int SHIELD_WIDTH = 29;
    private static final int SHIELD_HEIGHT = 29;

    private static final int EMP_H_WIDTH = 22;
    private static final int EMP_H_HEIGHT = 7;
    private static final int EMP_V_WIDTH = 7;
    private static final int EMP_V_HEIGHT = 22;

    /**
     * Event types come from the server and are applied in applyServerEvent once their time in the
     * turn passes. Types 6 and 7, base health and base removal, are handled there as plain
     * numbers.
     */
    private static final int EVENT_HEALTH = 0;
    private static final int EVENT_DESTROYED = 1;
    private static final int EVENT_TORPEDOES = 2;
    private static final int EVENT_MINES = 3;
    private static final int EVENT_MODS = 4;
    private static final int EVENT_EXPLOSION = 5;

    /**
     * A ship record in gameState holds 19 ints: team, model, level, mineType, kind, x, y, heading,
     * velocityX, velocityY, thrust, health, active, three cooldowns, modTimer, range and state.
     * Unit.stateIndex points at the state field, so x sits 13 places before it, as the OFFSET_
     * values below give.
     */
    private static final int SHIP_RECORD_OFFSET = 13;

    /**
     * gameState holds 250 ints, so one turn's records for all ships, torpedoes, mines and events
     * must fit in it. textLines and the event arrays hold 50 entries each, and serverImages holds
     * five sheets.
     */
    public static final int STATE_BUFFER_SIZE = 250;
    public static final int MESSAGE_BUFFER_SIZE = 50;
    public static final int IMAGE_COUNT = 5;
    public static final int EVENT_BUFFER_SIZE = 50;

    private static final int OFFSET_X = -13;
    private static final int OFFSET_Y = -12;
    private static final int OFFSET_HEADING = -11;
    private static final int OFFSET_VELOCITY_X = -10;
    private static final int OFFSET_VELOCITY_Y = -9;
    private static final int OFFSET_THRUST = -8;
    private static final int OFFSET_HEALTH = -7;
    private static final int OFFSET_MISSILE_COOLDOWN = -5;
    private static final int OFFSET_MINE_COOLDOWN = -4;
    private static final int OFFSET_MOD_TIMER = -2;
    private static final int MOVE_DOCKING = 4;
    private static final int MOVE_DOCKED_EAST = 5;
    private static final int MOVE_DOCKED_WEST = 6;
    private static final int MOVE_NONE = -1;

    /**
     * Ship state values in the records: 1 and 2 are explosion frames that drawUnits advances, and
     * 3 is dead and not drawn. 4 is approaching a base, 5 and 6 are docked on either side, and 7
     * is braking to a stop. A -1 from the state is read back as 0.
     */
    private static final int STATE_EXPLODING = 1;
    private static final int STATE_DEAD = 3;
    private static final int STATE_DOCKING = 4;
    private static final int STATE_DOCKED_EAST = 5;
    private static final int STATE_DOCKED_WEST = 6;
    private static final int STATE_STOPPING = 7;

    /**
     * The stat arrays have seven slots: 0 to 2 for the skill levels on the default map, 3 to 5 for
     * the same levels on the other map, and 6 for the online totals that onStatsResult fills.
     */
    public static final int STAT_SLOTS = 7;

    public static final int ONLINE_STAT_SLOT = 6;


    /**
     * Holds the key code bound to each KEY_ action. handleKey compares incoming codes against
     * these before falling back to the canvas game actions.
     */
    public int keyCodes[];

    public String userId;

    public String password;

    public String sessionId;

    public String pickupNames;

    public String[] textLines;

    public int mineType;
    public int powerType;
    public int modType;

    public int[] gamesPlayed;
    public int[] scores;
    public int[] kills;
    public int[] damageDealt;
    public int[] deaths;
    public int[] damageTaken;
    public long[] timePlayed;

    public int onlineRank;

    /**
     * True when the state comes from a server. It decides whether run sends the actions, whether
     * tick simulates turns locally, and whether collisions and damage are computed on this device.
     */
    public boolean multiplayer;

    public int statIndex;

    /**
     * Chooses how stepShip applies throttle. True adds steps to the ship's current velocity per
     * axis; false sets an absolute speed from speedLevel along the new heading.
     */
    public boolean clientPhysics;

    public boolean useDefaultMap;

    public int skillLevel;

    private ValvaTec app;

    private MenuCanvas canvas;

    private int screenWidth;

    private int screenHeight;

    private Graphics graphics;

    /**
     * The value is 1 while render is drawing and after releaseResources, and 2 once a frame is
     * complete. waitForRender polls it, and update skips rendering while it is 1.
     */
    private int renderState;

    private boolean needsRepaint;

    /**
     * Set by startGame until the canvas shake it starts has finished. While it is set, tick only
     * repaints and all input is ignored.
     */
    private boolean loading;

    /**
     * Set while waitForRender polls, so that tick does not run update at the same time.
     */
    private boolean renderLocked;

    /**
     * Set during handleCommand so that tick skips its frame while a command changes the game
     * state.
     */
    private boolean inCommand;

    private Image mapBackgroundImage;

    private Image obstacleImage;

    private Image camouflageImage;

    private Image baseImage;

    private Image baseColorImage;

    private Image torpedoImage;

    private Image mineImage;

    private Image torpExplodeImage;

    private Image shieldImage;

    private Image emp1Image;

    private Image emp2Image;

    private Image mineExplodeImage;

    private Image shipImage;

    private Image ship1Image;

    private Image panelImage;

    private Image radarImage;

    private Image modsImage;

    private Image thrustImage;

    // turn number of the last received game state
    private int lives;

    /**
     * Ready flag from the state header; the turn timer bar is green only while it is set and a
     * signal is present.
     */
    private boolean ready;

    /**
     * Gates handleKey and the IM command. It is cleared while paused, on error, and briefly while
     * sendAction resets the inputs.
     */
    private boolean commandsActive;

    /**
     * HUD strip geometry set in startGame: a 28-pixel bar at the bottom of the play area, with a
     * turn timer bar starting 14 pixels below its top and 10 pixels long.
     */
    private int hudY;

    private int hudHeight;

    private int hudX;

    private int timerBarY;

    private int timerBarLength;

    /**
     * Flips between 1 and -1 each time a state is parsed, so the timer mark runs down one turn and
     * up the next.
     */
    private int flashDir;

    /**
     * Throttle requested for the coming turn, from -maxSpeedChange to +maxSpeedChange steps, or
     * 999 meaning brake to a stop. sendAction resets it after each turn.
     */
    private int speedInput;

    /**
     * Turn requested for the coming turn: -1, 0 or 1 heading steps.
     */
    private int turnInput;

    /**
     * Weapon queued for the coming turn: -1 for none, or one of KEY_TORPEDO, KEY_MINE and KEY_MOD.
     */
    private int activeAction;

    /**
     * Ship limits from the map data. maxSpeedChange bounds speedInput, and maxSpeed bounds the
     * velocity step in setVelocity.
     */
    private int maxHealth;

    private int maxSpeedChange;

    private int maxSpeed;

    private int maxTorpedoes;

    private int maxMines;

    private int maxModCharges;

    private int pendingTicks;

    /**
     * Speed table index of the player's fastest axis. It is set after each parsed state and shown
     * by the HUD speed bar in fifths.
     */
    private int speedLevel;

    private int torpedoes;

    private int reserveCount;

    private int mines;

    private int modCharges;

    /**
     * Respawn countdown in turns: -1 when idle, otherwise counted down by updateRespawn until the
     * spawn prompt appears at 0.
     */
    private int spawnCountdown;

    /**
     * Chat and alert counts from the last state. lastMessageTotal keeps their sum, so the message
     * sound only plays when the sum rises from zero.
     */
    private int chatCount;

    private int alertCount;

    private int lastMessageTotal;

    private int eventCount;

    private int mapFlags;

    private int steerBias;

    /**
     * Text of the HUD message line; an empty string hides the line.
     */
    private String message;

    private String lastMessage;

    /**
     * Number of font-0 characters that fit across the play area, less a two-pixel margin.
     */
    private int cellWidth;

    private int pendingError;

    /**
     * Result code of the last server reply or local error. parseGameState only applies its
     * sections while this is 0.
     */
    private int lastResult;

    /**
     * Text shown over the play area. When it ends in three dots, render animates them.
     */
    public String statusText;

    private int dotTicks;

    /**
     * Set by tick once loading ends, and cleared by endGame and quitGame. run only sends actions
     * or starts joins and spawns while it is set.
     */
    private boolean running;

    /**
     * Prefix given to startGame and put in front of every request. The request type follows it: 0
     * join, 1 spawn, 2 turn, 3 quit, 4 quick IM.
     */
    private String gameArgs;

    private List imList;

    /**
     * Screen position where the top-left corner of the player's 24-pixel ship is drawn; every
     * other object is placed relative to it.
     */
    private int centerX;

    private int centerY;

    private int rank;

    /**
     * Index of the player's ship in shipUnits, taken from each state header.
     */
    private int playerIndex;

    /**
     * Walls, camouflage fields and bases are built once by parseMapData. Ships, torpedoes, mines
     * and server animations live in fixed slot arrays whose used length is the matching count.
     */
    private int wallCount;

    private int camouflageCount;

    private int baseCount;

    private int shipCount;

    private int missileCount;

    private int mineCount;

    private int explosionCount;

    private Unit walls[];

    private Unit camouflageUnits[];

    private Unit baseUnits[];

    private Unit shipUnits[];

    private Unit missiles[];

    private Unit mineUnits[];

    /**
     * Local explosion animations started by addEffect; a slot is free while its active field is 0.
     */
    private Unit effects[];

    /**
     * Server-driven animations read from the state and drawn by drawMissiles from serverImages.
     */
    private Unit explosions[];

    // collision boxes per object kind: 0 obstacle, 1 camouflage, 2 base, 3 mine, 4 ship, 5.. torpedo by heading
    private int boxLeft[] = {
        3, 0, 4, 1, 3, 1, 2, 1, 1, 1, 1, 1, 2
    };

    private int boxTop[] = {
        3, 0, 4, 1, 4, 1, 2, 1, 2, 1, 1, 1, 1
    };

    private int boxWidth[] = {
        26, 40, 32, 6, 18, 6, 5, 6, 6, 6, 6, 6, 6
    };

    private int boxHeight[] = {
        26, 40, 29, 6, 16, 6, 5, 6, 5, 6, 6, 6, 5
    };

    /**
     * Offset from a ship's top-left to its 18-pixel thrust sprite, one entry per heading, used
     * while thrustTimer is positive.
     */
    private int thrustDx[] = {
        -8, -4, 3, 10, 14, 9, 3, -3
    };

    private int thrustDy[] = {
        2, -4, -6, -4, 3, 9, 11, 9
    };

    /**
     * Offset to the 12-pixel sprite drawn while thrustTimer is negative, again one entry per
     * heading.
     */
    private int flameDx[] = {
        14, 10, 6, 2, -1, 2, 6, 10
    };

    private int flameDy[] = {
        7, 10, 11, 10, 6, 2, 2, 3
    };

    /**
     * Built-in map that beginJoin appends after its 13 header values, so parseMapData reads it in
     * order. The layout is map width, map height, then wall, camouflage and base counts. After
     * these come x and y of each wall, x and y of each camouflage field, and x, y and team of each
     * base.
     */
    private int defaultMap[] = {
        480, 480, 15, 20, 1, 0, 0, 32, 128, 64, 160, 96, 192, 128, 224, 160, 224, 192, 224, 224, 224,
        256, 256, 160, 256, 32, 192, 128, 64, 224, 0, 256, 0, 256, 32, 32, 160, 64, 192, 96, 224, 128, 256, 256,
        224, 170, 360, 200, 340, 200, 380, 240, 330, 240, 390, 280, 340, 280, 380, 320, 340, 320, 380, 360, 340,
        360, 380, 300, 300, 340, 420, 380, 300, 380, 420, 340, 100, 0
    };

    /**
     * Same layout as defaultMap, used when useDefaultMap is false.
     */
    private int alternateMap[] = {
        480, 480, 22, 15, 1, 176, 160, 208, 160, 240, 160, 272, 160, 176, 288, 208, 288, 240, 288, 272,
        288, 96, 208, 96, 240, 352, 208, 352, 240, 0, 352, 96, 352, 192, 352, 288, 352, 384, 352, 48, 400, 144, 400,
        240, 400, 336, 400, 432, 400, 0, 0, 0, 80, 40, 40, 80, 0, 80, 40, 80, 80, 120, 40, 200, 40, 120, 120, 40,
        120, 0, 160, 160, 0, 160, 80, 40, 440, 120, 440, 220, 220, 0
    };

    private int phase;

    /**
     * Phase to return to when a pause ends. It also lets updateRespawn switch a paused game to the
     * spawn prompt.
     */
    private int savedState;

    /**
     * Play area of at most 176 by 220 pixels, centred on the screen; viewRight and viewBottom are
     * its far edges used for clipping.
     */
    private int viewX;

    private int viewRight;

    private int viewY;

    private int viewBottom;

    private int viewWidth;

    private int viewHeight;

    /**
     * Map size in pixels. Unit positions are reduced modulo these sizes and wrap at the edges.
     */
    private int mapWidth;

    private int mapHeight;

    /**
     * Slot counts from the map data. effectSlots is derived as missile slots plus mine slots plus
     * two per ship, since a destroyed ship starts two effects.
     */
    private int shipSlots;

    private int explosionSlots;

    private int missileSlots;

    private int mineSlots;

    private int effectSlots;

    /**
     * Session counters shown in the stats box. In single player damageUnit updates them and
     * sendTurn writes them into the header.
     */
    private int enemiesDestroyed;

    private int shipsDestroyed;

    private int score;

    /**
     * startTime is when the game started, for the stats clock; lastTime is when play time was last
     * added to timePlayed.
     */
    private long startTime;

    private long lastTime;

    private boolean showStats;

    private boolean showRadar;

    private boolean showMods;

    private String statsText;

    private int statsX;

    private int statsY;

    private int statsWidth;

    private int statsHeight;

    private int radarX;

    private int radarY;

    private int radarWidth;

    private int radarHeight;

    /**
     * Milliseconds per turn as given by the state. Cooldowns in turns are derived by dividing by
     * it, so it must be above zero before the first local turn.
     */
    private int roundTicks;

    /**
     * Milliseconds since the last state was parsed. update advances it by canvas.timerPeriod, and
     * it is used to interpolate positions.
     */
    private int elapsedTicks;

    /**
     * Set to -1 after each parsed state so that the next update restarts elapsedTicks at 0.
     */
    private long nextCycleStart;

    /**
     * Time the last action was sent. In multiplayer, run waits roundTicks after it before sending
     * the next one.
     */
    private long lastCommandTime;

    /**
     * Milliseconds of turns that ended without a state. While it is above 0, render shows static
     * instead of the map and the timer bar turns red.
     */
    private long noSignalTicks;

    /**
     * Busy flag that marks gameState as in use. waitBusy waits for it and can claim it; update and
     * parseGameState release it.
     */
    public boolean waitingForServer;

    // integer game state exchanged with the server, see parseGameState for the layout
    public int gameState[];

    /**
     * Texts offered in the quick IM list.
     */
    public String messages[];

    /**
     * Sprite sheets for server animations, indexed by the animation's model value 0 to 4.
     */
    public Image serverImages[] = {
        null, null, null, null, null
    };

    /**
     * For each event: its time in the turn in milliseconds, its type, a target index and a value.
     * A time of -1 marks an event that has already been applied.
     */
    public int eventTimes[];

    public int eventType[];

    public int eventTarget[];

    public int eventValue[];

    /**
     * Number of ints currently in gameState. 0 means no state has arrived, which reportError
     * treats as result 1.
     */
    public int gameStateLength;

    public int textLineCount;

    public int serverImageCount;

    /**
     * Velocity in pixels per second for each speed step 0 to 6; a velocity's step is its position
     * in this table.
     */
    private int speedTable[] = {
        0, 2, 4, 8, 12, 18, 24
    };

    /**
     * Shared work record: moveTo, predictPosition, setVelocity and planApproach return their
     * results in it. A caller must read the results before the next such call.
     */
    private Unit scratchUnit;

    /**
     * Area box for the EMP pulse in clearSpawnArea.
     */
    private Unit boxUnit;

    /**
     * AI reload time in milliseconds: a random 0 to reloadJitter-1 is added to reloadBase before
     * dividing by roundTicks.
     */
    private int reloadBase;

    private int reloadJitter;

    /**
     * Sound queued during a turn and played after the state is parsed. The first sound queued in a
     * turn wins, because later ones only queue while it is empty.
     */
    private String pendingSound;

    private int soundDelay;

    /**
     * Copies the canvas geometry and back buffer and sets keypad defaults. It starts the thread
     * last, after every field has been set.
     */
    public GameLoop(ValvaTec app)
    {
        keyCodes = new int[11];

        userId = "";

        password = "";

        sessionId = "";

        pickupNames = "";

        textLines = new String[MESSAGE_BUFFER_SIZE];

        mineType = 0;
        powerType = 0;
        modType = 0;

        // Seven stat slots each, see STAT_SLOTS.
        gamesPlayed = new int[7];
        scores = new int[7];
        kills = new int[7];
        damageDealt = new int[7];
        deaths = new int[7];
        damageTaken = new int[7];
        timePlayed = new long[7];

        onlineRank = 0;

        multiplayer = false;

        statIndex = 0;

        clientPhysics = true;

        useDefaultMap = true;

        skillLevel = 0;

        renderState = 1;

        needsRepaint = false;

        loading = false;

        renderLocked = false;

        inCommand = false;

        mapBackgroundImage = null;

        obstacleImage = null;

        camouflageImage = null;

        baseImage = null;

        baseColorImage = null;

        torpedoImage = null;

        mineImage = null;

        torpExplodeImage = null;

        shieldImage = null;

        emp1Image = null;

        emp2Image = null;

        mineExplodeImage = null;

        shipImage = null;

        ship1Image = null;

        panelImage = null;

        radarImage = null;

        modsImage = null;

        thrustImage = null;

        lives = 0;

        flashDir = 1;

        maxHealth = 100;
        maxSpeedChange = 2;
        maxSpeed = 4;
        maxTorpedoes = 8;
        maxMines = 4;
        maxModCharges = 1;

        mapFlags = 0;

        statusText = "";

        dotTicks = 0;

        running = false;

        playerIndex = 0;

        enemiesDestroyed = 0;
        shipsDestroyed = 0;
        score = 0;

        gameState = new int[STATE_BUFFER_SIZE];
        messages = new String[5];

        eventTimes = new int[EVENT_BUFFER_SIZE];
        eventType = new int[EVENT_BUFFER_SIZE];
        eventTarget = new int[EVENT_BUFFER_SIZE];
        eventValue = new int[EVENT_BUFFER_SIZE];

        serverImageCount = 0;

        scratchUnit = new Unit();
        boxUnit = new Unit();

        reloadBase = 0;
        reloadJitter = 0;

        pendingSound = "";

        soundDelay = 0;

        this.app = app;
        canvas = app.canvas;

        screenWidth = canvas.canvasWidth;
        screenHeight = canvas.canvasHeight;

        graphics = canvas.backGraphics;

        // Default bindings on the numeric keypad; handleKey also accepts the canvas arrow and fire
        // game actions.
        keyCodes[KEY_FORWARD] = Canvas.KEY_NUM2;
        keyCodes[KEY_BACK] = Canvas.KEY_NUM5;
        keyCodes[KEY_LEFT] = Canvas.KEY_NUM4;
        keyCodes[KEY_RIGHT] = Canvas.KEY_NUM6;
        keyCodes[KEY_RADAR] = Canvas.KEY_NUM1;
        keyCodes[KEY_STATS] = Canvas.KEY_NUM3;
        keyCodes[KEY_TORPEDO] = Canvas.KEY_NUM7;
        keyCodes[KEY_MINE] = Canvas.KEY_NUM8;
        keyCodes[KEY_MOD] = Canvas.KEY_NUM9;
        keyCodes[KEY_ICONS] = Canvas.KEY_STAR;
        keyCodes[KEY_STOP] = Canvas.KEY_NUM0;
        start();
    }

    /**
     * Resets per-game state, loads any missing images, lays out the view and HUD and draws the
     * first frame. It ends by setting phase STARTING, which run turns into a join once tick has
     * ended the loading shake.
     */
    public void startGame(String args)
    {
        canvas.screenId = 2;

        renderState = 1;

        System.gc();

        phase = -1;

        gameStateLength = 0;
        textLineCount = 0;

        lives = 0;
        score = 0;
        enemiesDestroyed = 0;
        shipsDestroyed = 0;
        startTime = System.currentTimeMillis();
        lastTime = startTime;

        speedInput = 0;
        turnInput = 0;
        activeAction = -1;
        commandsActive = false;

        speedLevel = 0;

        steerBias = 0;

        message = "";

        pendingError = 0;
        lastResult = 0;

        flashDir = 1;

        ready = true;

        showStats = false;
        showRadar = false;

        spawnCountdown = -1;

        canvas.setHighlightRange(-1, -1);

        canvas.lineSpacing = 0;

        waitingForServer = false;

        statusText = "";

        // Stats go to slot skillLevel, or three higher on the alternate map; for example, hard on
        // the alternate map uses slot 5.
        statIndex = skillLevel;

        if(!useDefaultMap)
        {
            statIndex += 3;
        }

        // AI reload in milliseconds before division by roundTicks: hard 2500 to 3499, medium 3000
        // to 3999, easy 5000 to 7999.
        if(skillLevel == SKILL_HARD)
        {
            reloadBase = 2500;
            reloadJitter = 1000;
        } else
        if(skillLevel == SKILL_MEDIUM)
        {
            reloadBase = 3000;
            reloadJitter = 1000;
        } else
        {
            reloadBase = 5000;
            reloadJitter = 3000;
        }

        try
        {
            // Each image is loaded only while its field is null, so images kept by
            // releaseResources are reused by the next game.
            if(obstacleImage == null)
            {
                obstacleImage = Image.createImage("/mapObstacle.png");
            }

            if(camouflageImage == null)
            {
                camouflageImage = Image.createImage("/mapCamouflage.png");
            }

            if(baseImage == null)
            {
                baseImage = Image.createImage("/base.png");
            }

            if(baseColorImage == null)
            {
                baseColorImage = Image.createImage("/baseColor.png");
            }

            if(shipImage == null)
            {
                shipImage = Image.createImage("/ship.png");
            }

            // While app.paused is set, the second ship sheet reuses the first and the optional
            // images below are not loaded; the code that draws them checks for null.
            if(ship1Image == null)
            {
                if(app.paused)
                {
                    ship1Image = shipImage;
                } else
                {
                    ship1Image = Image.createImage("/ship1.png");
                }
            }

            if(torpedoImage == null)
            {
                torpedoImage = Image.createImage("/torpedo.png");
            }

            if(mineImage == null)
            {
                mineImage = Image.createImage("/mine.png");
            }

            if(torpExplodeImage == null)
            {
                torpExplodeImage = Image.createImage("/torpExplode.png");
            }

            if(mineExplodeImage == null)
            {
                mineExplodeImage = Image.createImage("/mineExplode.png");
            }

            if(!app.paused)
            {
                if(shieldImage == null)
                {
                    shieldImage = Image.createImage("/shield.png");
                }

                if(emp1Image == null)
                {
                    emp1Image = Image.createImage("/emp1.png");
                }

                if(emp2Image == null)
                {
                    emp2Image = Image.createImage("/emp2.png");
                }

                if(thrustImage == null)
                {
                    thrustImage = Image.createImage("/thrust.png");
                }

                if(radarImage == null)
                {
                    radarImage = Image.createImage("/radar.png");
                }

                if(mapBackgroundImage == null)
                {
                    mapBackgroundImage = Image.createImage("/mapBackground.png");
                }
            }

            if(modsImage == null)
            {
                modsImage = Image.createImage("/mods.png");
            }

            if(panelImage == null)
            {
                panelImage = Image.createImage("/panelElements.png");
            }
        }
        catch(Exception exception)
        {
            // A failed load ends the try block, so the images after it in the list stay null.
            exception.printStackTrace();
        }

        // The play area is 176 by 220 centred on the screen, or the whole screen if that is
        // smaller. On 240 by 320 it runs from x 32 to 208 and y 50 to 270; on a 128-wide screen it
        // runs from x 0 to 128.
        viewX = Math.max(0, (screenWidth - 176) / 2);
        viewRight = Math.min(screenWidth, screenWidth - (screenWidth - 176) / 2);

        viewY = Math.max(0, (screenHeight - 220) / 2);
        viewBottom = Math.min(screenHeight, screenHeight - (screenHeight - 220) / 2);

        viewWidth = Math.min(screenWidth, 176);
        viewHeight = Math.min(screenHeight, 220);

        // HUD content is 120 pixels wide and centred in the play area. The HUD bar takes the
        // bottom 28 pixels, for example hudY 242 on a 240 by 320 screen.
        hudX = viewX + (viewWidth - 120) / 2;

        hudHeight = 28;
        hudY = Math.min(screenHeight, screenHeight - (screenHeight - 220) / 2) - hudHeight;
        timerBarY = hudY + 14;
        timerBarLength = 10;

        // The player's ship is centred in the area above the HUD: with a full play area, centerX
        // is viewX + 76 and centerY is viewY + 84.
        centerX = viewX + (viewWidth - 24) / 2;
        centerY = viewY + (viewHeight - hudHeight - 24) / 2;

        statsX = viewX + 4;
        statsY = viewY + 4;
        statsWidth = canvas.charWidths[0] * 13;
        statsHeight = canvas.charHeights[0] * 5;

        radarWidth = 50;
        radarHeight = 50;
        radarX = viewX + 4;
        radarY = hudY - radarHeight - 4;

        cellWidth = (viewWidth - 2) / canvas.charWidths[0];

        canvas.drawDialogBox(176, 220);

        render();

        // loading makes tick only repaint until the shake ends. run does nothing before tick then
        // sets running.
        inCommand = false;
        loading = true;
        canvas.startShake(-1, 0);
        // Games played are counted here only for local games.
        if(!multiplayer)
        {
            gamesPlayed[statIndex]++;
        }
        gameArgs = args;
        phase = PHASE_STARTING;
        // In multiplayer this sets app.serverThread.idle, which endGame clears again.
        if(multiplayer)
        {
            app.serverThread.idle = true;
        }
    }

    /**
     * Thread body that never returns. While running it sends the multiplayer action once
     * roundTicks have passed since the last one; otherwise it starts a pending join or spawn, or
     * sleeps 50 ms. While not running it sleeps one second.
     */
    public void run()
    {
        while(true)
        {
            if(running)
            {
                // The else branch, which sends an action, is taken only in multiplayer while
                // playing (or paused from playing), once roundTicks milliseconds have passed since
                // lastCommandTime. Single-player actions are sent from tick instead.
                if(!multiplayer || !running || (System.currentTimeMillis() - lastCommandTime) < roundTicks || phase != PHASE_PLAYING && (phase != PHASE_PAUSED || savedState != PHASE_PLAYING))
                {
                    if(phase == PHASE_STARTING)
                    {
                        beginJoin();
                    } else
                    if(phase == PHASE_SPAWN)
                    {
                        beginSpawn();
                    } else
                    {
                        sleep(50);
                    }
                } else
                {
                    sendAction(speedInput, turnInput, activeAction);
                }
            } else
            {
                sleep(1000);
            }
        }
    }

    /**
     * Sleeps without letting an interrupt escape.
     */
    private void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception exception) { }
    }

    /**
     * Waits up to one second, in 50 steps of 20 ms, for render to leave renderState 1.
     * renderLocked is held meanwhile so that tick does not start a new update.
     */
    private void waitForRender()
    {
        renderLocked = true;

        int i = 50;
        while(renderState == 1 && i > 0)
        try
        {
            Thread.sleep(20L);
            i--;
        }
        catch(Exception exception) { }

        renderLocked = false;
    }

    /**
     * Adds the whole seconds since lastTime to the current stat slot and saves. The fraction is
     * lost when lastTime is reset, so 2.9 s adds 2.
     */
    private void accumulateTime()
    {
        timePlayed[statIndex] += (System.currentTimeMillis() - lastTime) / 1000L;
        app.saveGame();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Clears running and phase so run idles, and removes all game commands. It then books the play
     * time, frees resources and returns to the title screen.
     */
    private void endGame()
    {
        app.serverThread.idle = false;
        running = false;
        savedState = 0;
        phase = -1;
        app.stopMusic();
        canvas.removeCommand(canvas.menuCommand);
        canvas.removeCommand(canvas.imCommand);
        canvas.removeCommand(canvas.spawnCommand);
        canvas.removeCommand(canvas.okCommand);
        canvas.removeCommand(canvas.cancelCommand);

        accumulateTime();

        releaseResources();
        app.screens.showTitle(true);
    }

    /**
     * Menu command. While playing or waiting to spawn, it pauses and asks for confirmation with OK
     * and Cancel, keeping the phase in savedState; otherwise it ends the game at once.
     */
    private void leaveGame()
    {
        if(phase == PHASE_PLAYING || phase == PHASE_WAITING_SPAWN)
        {
            canvas.removeCommand(canvas.menuCommand);
            canvas.removeCommand(canvas.imCommand);
            canvas.removeCommand(canvas.spawnCommand);
            canvas.addCommand(canvas.cancelCommand);
            canvas.addCommand(canvas.okCommand);

            statusText = "Press OK to leave game and go back to main menu.";

            savedState = phase;
            phase = PHASE_PAUSED;
            commandsActive = false;
            accumulateTime();
        } else
        {
            endGame();
        }
    }

    /**
     * OK in the confirmation: tells the server about the quit only if the game was in play, then
     * ends the game.
     */
    private void quitGame()
    {
        statusText = "";
        running = false;
        if(savedState == PHASE_PLAYING)
        {
            sendQuit();
        }
        endGame();
    }

    /**
     * Cancel in the confirmation: restores the phase saved by leaveGame and the commands that
     * belong to it.
     */
    private void resumeGame()
    {
        statusText = "";

        canvas.removeCommand(canvas.cancelCommand);
        canvas.removeCommand(canvas.okCommand);

        if(savedState == PHASE_PLAYING && multiplayer)
        {
            canvas.addCommand(canvas.imCommand);
        } else
        if(savedState == PHASE_WAITING_SPAWN)
        {
            canvas.addCommand(canvas.spawnCommand);

            statusText = "Press Spawn to enter game";
        }

        canvas.addCommand(canvas.menuCommand);

        phase = savedState;
        savedState = 0;
        commandsActive = true;
    }

    // shows the quick IMs; choosing one sends it to the game server, see handleCommand
    private void onInfo()
    {
        imList = new List("Quick IMs", List.IMPLICIT, messages, null);
        imList.addCommand(canvas.backCommand);
        imList.setCommandListener(canvas);
        app.display.setCurrent(imList);
    }

    /**
     * Changes the pending input for the next turn. Throttle moves one step within ±maxSpeedChange;
     * with 2, three forward presses give 1, 2, 2. KEY_STOP toggles 999, which also clears the turn
     * and blocks throttle and turn changes until it is pressed again.
     */
    private void applyAction(int action)
    {
        if(action == KEY_FORWARD && speedInput < maxSpeedChange && speedInput != 999)
        {
            speedInput++;
        } else
        if(action == KEY_BACK && speedInput > -maxSpeedChange && speedInput != 999)
        {
            speedInput--;
        } else
        if(action == KEY_STOP)
        {
            if(speedInput != 999)
            {
                speedInput = 999;
                turnInput = 0;
            } else
            {
                speedInput = 0;
            }
        } else
        if(action == KEY_LEFT && speedInput != 999)
        {
            turnInput = Math.max(-1, turnInput - 1);
        } else
        if(action == KEY_RIGHT && speedInput != 999)
        {
            turnInput = Math.min(1, turnInput + 1);
        } else
        if((action == KEY_TORPEDO && shipUnits[playerIndex].missileCooldown == 0 && torpedoes > 0 || action == KEY_MINE && shipUnits[playerIndex].mineCooldown == 0 && mines > 0 || action == KEY_MOD && shipUnits[playerIndex].modCooldown == 0 && modCharges > 0))
        {
            // A weapon is queued only when its cooldown is 0 and ammunition remains; pressing the
            // queued weapon again cancels it.
            if(activeAction != action)
            {
                activeAction = action;
            } else
            {
                activeAction = -1;
            }
        }
    }

    /**
     * Handles the soft keys and the IM list. It is ignored while loading, and runs only after the
     * current frame is drawn so that the phase does not change under render.
     */
    public void handleCommand(Command command)
    {
        if(loading)
        {
            return;
        }
        inCommand = true;
        waitForRender();

        int i = renderState;
        if(command == canvas.menuCommand)
        {
            leaveGame();
        } else
        if(command == canvas.okCommand)
        {
            quitGame();
        } else
        if(command == canvas.cancelCommand)
        {
            resumeGame();
        } else
        if(command == canvas.spawnCommand && phase == PHASE_WAITING_SPAWN)
        {
            // run picks up PHASE_SPAWN and calls beginSpawn on its own thread.
            phase = PHASE_SPAWN;
            statusText = "Spawing|...";
        } else
        if(command == canvas.imCommand && commandsActive)
        {
            onInfo();
        } else
        if(command == List.SELECT_COMMAND)
        {
            // Sends the chosen quick IM as a type 4 request with no callback.
            app.serverThread.submitRequest(gameArgs + "4|" + canvas.encodeWithToken(messages[imList.getSelectedIndex()]), -1);
            app.display.setCurrent(canvas);
        } else
        if(command == canvas.backCommand)
        {
            app.display.setCurrent(canvas);
        }
        inCommand = false;
    }

    /**
     * Maps a key to an action: bound key codes win, then the canvas game actions for the arrows
     * and fire. The stats, radar and icon toggles work only while playing.
     */
    public void handleKey(int keyCode, int gameAction)
    {
        if(loading || !commandsActive)
        {
            return;
        }

        if(keyCode == keyCodes[KEY_FORWARD])
        {
            applyAction(KEY_FORWARD);
        } else
        if(keyCode == keyCodes[KEY_BACK])
        {
            applyAction(KEY_BACK);
        } else
        if(keyCode == keyCodes[KEY_LEFT])
        {
            applyAction(KEY_LEFT);
        } else
        if(keyCode == keyCodes[KEY_RIGHT])
        {
            applyAction(KEY_RIGHT);
        } else
        if(keyCode == keyCodes[KEY_TORPEDO])
        {
            applyAction(KEY_TORPEDO);
        } else
        if(keyCode == keyCodes[KEY_MINE])
        {
            applyAction(KEY_MINE);
        } else
        if(keyCode == keyCodes[KEY_MOD])
        {
            applyAction(KEY_MOD);
        } else
        if(keyCode == keyCodes[KEY_STOP])
        {
            applyAction(KEY_STOP);
        } else
        if(keyCode == keyCodes[KEY_STATS] && phase == PHASE_PLAYING)
        {
            showStats = !showStats;
        } else
        if(keyCode == keyCodes[KEY_RADAR] && phase == PHASE_PLAYING)
        {
            showRadar = !showRadar;
        } else
        if(keyCode == keyCodes[KEY_ICONS] && phase == PHASE_PLAYING)
        {
            showMods = !showMods;
        } else
        {
            // fall back to the game actions of the canvas
            switch(gameAction)
            {
            case Canvas.UP:
                applyAction(KEY_FORWARD);
                break;

            case Canvas.DOWN:
                applyAction(KEY_BACK);
                break;

            case Canvas.LEFT:
                applyAction(KEY_LEFT);
                break;

            case Canvas.RIGHT:
                applyAction(KEY_RIGHT);
                break;

            case Canvas.FIRE:
                applyAction(KEY_TORPEDO);
                break;

            }
            return;
        }
    }

    /**
     * Called once per timer period. While loading it repaints until the canvas shake ends and then
     * starts the game. Afterwards it updates and repaints, and at the end of each turn gets the
     * next state.
     */
    public void tick()
    {
        if(inCommand)
        {
            return;
        }
        if(loading)
        {
            canvas.repaint();
            canvas.serviceRepaints();
            if(!canvas.shaking)
            {
                loading = false;
                canvas.addCommand(canvas.menuCommand);
                running = true;
            }
            return;
        }
        if(!renderLocked)
        {
            update();
            if(needsRepaint)
            {
                needsRepaint = false;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // A turn ends when the next timer step would reach roundTicks. In single player the
            // action is simulated here and fills gameState at once. In multiplayer the state may
            // not have arrived yet; each missed turn adds roundTicks to noSignalTicks.
            if((phase == PHASE_PLAYING || phase == PHASE_PAUSED && savedState == PHASE_PLAYING) && elapsedTicks + canvas.timerPeriod >= roundTicks)
            {
                if(!multiplayer)
                {
                    sendAction(speedInput, turnInput, activeAction);
                }
                if(gameStateLength > 0)
                {
                    parseGameState();
                    flashDir = -flashDir;
                } else
                {
                    noSignalTicks += roundTicks;
                }
            }
        }
    }

    /**
     * Applies damage in local games. A unit of kind 0 with its mod timer running takes none.
     * Health only drops on the player's ship or when the damage is credited to the player. Score
     * follows: the player loses the damage taken and gains the damage dealt, and a destruction
     * adds or takes away 100 more.
     */
    private void damageUnit(Unit unit, int dmg, boolean inflictedByPlayer)
    {
        if(unit.kind != 0 || unit.modTimer == 0)
        {
            if(unit == shipUnits[playerIndex])
            {
                damageTaken[statIndex] += dmg;
                score -= dmg;
                scores[statIndex] -= dmg;
                gameState[6] = score;
            } else
            if(inflictedByPlayer)
            {
                damageDealt[statIndex] += dmg;
                score += dmg;
                scores[statIndex] += dmg;
                gameState[6] = score;
            }
            if(unit == shipUnits[playerIndex] || inflictedByPlayer)
            {
                unit.health = Math.max(0, unit.health - dmg);
            }
            // When the unit has a record in gameState (stateIndex above 0), its health field at
            // stateIndex - 7 is updated too.
            if(unit.stateIndex > 0)
            {
                gameState[unit.stateIndex - 7] = unit.health;
            }
            if(unit.health == 0)
            {
                if(unit == shipUnits[playerIndex])
                {
                    deaths[statIndex]++;
                    shipsDestroyed++;
                    score -= 100;
                    scores[statIndex] -= 100;
                    gameState[5] = shipsDestroyed;
                    gameState[6] = score;
                } else
                if(inflictedByPlayer)
                {
                    kills[statIndex]++;
                    enemiesDestroyed++;
                    score += 100;
                    scores[statIndex] += 100;
                    gameState[4] = enemiesDestroyed;
                    gameState[6] = score;
                }
                // Two explosions using the mine explosion sheet, offset 5 pixels each way, show
                // the destruction. State 1 starts the explosion frames in drawUnits.
                addEffect(unit.x - 3 - 5, unit.y - 4 - 5, 30, 32, 3, 1, 1);
                addEffect(unit.x - 3 + 5, unit.y - 4 + 5, 30, 32, 3, 1, 1);
                app.playMusic("explosion", 1, 1250L, true);
                unit.state = 1;
                if(unit.stateIndex > 0)
                {
                    gameState[unit.stateIndex] = 1;
                }
            }
        }
    }

    // hides a ship whose centre lies inside a camouflage field
    private void updateDetection(Unit unit, int l)
    {
        // The test uses the ship's centre, 12 pixels in from its corner, against each 40-pixel
        // field. A still ship (l, its speed, is 0) is always hidden. A moving one is hidden only
        // when a random 0 to 39 exceeds its speed, so at speed 12 in about 27 of 40 calls.
        int i = unit.x + 12;
        int j = unit.y + 12;
        int k = 0;
        for(int i1 = 0; i1 < camouflageCount; i1++)
        {
            if(i < camouflageUnits[i1].x || i > camouflageUnits[i1].x + 40 || j < camouflageUnits[i1].y || j > camouflageUnits[i1].y + 40)
            {
                continue;
            }
            // Setting the index to camouflageCount ends the loop after the first field that
            // contains the ship.
            i1 = camouflageCount;
            if(l == 0)
            {
                k = 1;
            } else
            if(Math.abs(ValvaTec.random.nextInt()) % 40 > l)
            {
                k = 1;
            }
        }

        // active 1 hides the ship from the radar; 0 shows it.
        unit.active = k;
    }

    // box overlap test, also tried once shifted by the map size to handle wrap-around
    private boolean collides(Unit unit, Unit unit1)
    {
        // Boxes that only touch count as overlapping, since every comparison is inclusive.
        boolean flag = false;
        if(((unit1.top >= unit.top && unit1.top <= unit.bottom) || (unit1.bottom <= unit.bottom && unit1.bottom >= unit.top) || (unit1.bottom > unit.bottom && unit1.top < unit.top)) && ((unit1.left >= unit.left && unit1.left <= unit.right) || (unit1.right >= unit.left && unit1.right <= unit.right) || (unit1.left < unit.left && unit1.right > unit.right)))
        {
            flag = true;
        }
        // If the first box reaches past the right map edge, the second is shifted one map width
        // right, tested again and put back. The next three blocks do the same for the bottom edge
        // and for the second box. For example, a box from 470 to 490 on a 480-wide map meets one
        // from 5 to 15.
        if(!flag && unit.right > mapWidth)
        {
            unit1.left += mapWidth;
            unit1.right += mapWidth;
            if(((unit1.top >= unit.top && unit1.top <= unit.bottom) || (unit1.bottom <= unit.bottom && unit1.bottom >= unit.top) || (unit1.bottom > unit.bottom && unit1.top < unit.top)) && ((unit1.left >= unit.left && unit1.left <= unit.right) || (unit1.right >= unit.left && unit1.right <= unit.right) || (unit1.left < unit.left && unit1.right > unit.right)))
            {
                flag = true;
            }
            unit1.left -= mapWidth;
            unit1.right -= mapWidth;
        }
        if(!flag && unit.bottom > mapHeight)
        {
            unit1.top += mapHeight;
            unit1.bottom += mapHeight;
            if(((unit1.top >= unit.top && unit1.top <= unit.bottom) || (unit1.bottom <= unit.bottom && unit1.bottom >= unit.top) || (unit1.bottom > unit.bottom && unit1.top < unit.top)) && ((unit1.left >= unit.left && unit1.left <= unit.right) || (unit1.right >= unit.left && unit1.right <= unit.right) || (unit1.left < unit.left && unit1.right > unit.right)))
            {
                flag = true;
            }
            unit1.top -= mapHeight;
            unit1.bottom -= mapHeight;
        }
        if(!flag && unit1.right > mapWidth)
        {
            unit.left += mapWidth;
            unit.right += mapWidth;
            if(((unit1.top >= unit.top && unit1.top <= unit.bottom) || (unit1.bottom <= unit.bottom && unit1.bottom >= unit.top) || (unit1.bottom > unit.bottom && unit1.top < unit.top)) && ((unit1.left >= unit.left && unit1.left <= unit.right) || (unit1.right >= unit.left && unit1.right <= unit.right) || (unit1.left < unit.left && unit1.right > unit.right)))
            {
                flag = true;
            }
            unit.left -= mapWidth;
            unit.right -= mapWidth;
        }
        if(!flag && unit1.bottom > mapHeight)
        {
            unit.top += mapHeight;
            unit.bottom += mapHeight;
            if(((unit1.top >= unit.top && unit1.top <= unit.bottom) || (unit1.bottom <= unit.bottom && unit1.bottom >= unit.top) || (unit1.bottom > unit.bottom && unit1.top < unit.top)) && ((unit1.left >= unit.left && unit1.left <= unit.right) || (unit1.right >= unit.left && unit1.right <= unit.right) || (unit1.left < unit.left && unit1.right > unit.right)))
            {
                flag = true;
            }
            unit.top -= mapHeight;
            unit.bottom -= mapHeight;
        }
        return flag;
    }

    /**
     * Single-player collision step for a moving ship or projectile. It checks walls, bases, other
     * live ships and, for projectiles, live mines and torpedoes. Any hit stops the unit, and a
     * ship is also put back to its last accepted position.
     */
    private boolean resolveCollisions(Unit unit, boolean isShip)
    {
        boolean flag = false;
        for(int i = 0; i < wallCount; i++)
        {
            if(collides(unit, walls[i]))
            {
                flag = true;
            }
        }

        for(int j = 0; j < baseCount; j++)
        {
            if(!flag && collides(unit, baseUnits[j]))
            {
                flag = true;
            }
        }

        for(int k = 0; k < shipCount; k++)
        {
            if(!flag && unit != shipUnits[k] && shipUnits[k].health > 0 && collides(unit, shipUnits[k]))
            {
                flag = true;
                if(isShip)
                {
                    // Ramming damages the other ship by three per speed above 1 on the faster
                    // axis, so speed 12 gives 33, without credit to the player. A projectile deals
                    // 50, credited to the player.
                    damageUnit(shipUnits[k], Math.max(0, Math.max(Math.abs(unit.velocityX), Math.abs(unit.velocityY)) - 1) * 3, false);
                } else
                {
                    damageUnit(shipUnits[k], 50, true);
                }
            }
        }

        if(!isShip)
        {
            for(int l = 0; l < mineCount; l++)
            {
                // A projectile also sets off a live mine or torpedo it meets. This starts an
                // explosion and, if that unit has a record, writes -1 into its state field.
                if(!flag && unit != mineUnits[l] && mineUnits[l].active == 0 && collides(unit, mineUnits[l]))
                {
                    flag = true;
                    addEffect(mineUnits[l].x - 11, mineUnits[l].y - 12, 30, 32, 3, 1, 1);
                    mineUnits[l].active = 1;
                    mineUnits[l].velocityX = 0;
                    mineUnits[l].velocityY = 0;
                    mineUnits[l].range = 0;
                    if(mineUnits[l].stateIndex > 0)
                    {
                        gameState[mineUnits[l].stateIndex] = -1;
                    }
                }
            }

            for(int i1 = 0; i1 < missileCount; i1++)
            {
                if(!flag && unit != missiles[i1] && missiles[i1].active == 0 && collides(unit, missiles[i1]))
                {
                    flag = true;
                    addEffect(missiles[i1].x - 1, missiles[i1].y - 1, 11, 11, 3, 0, 1);
                    missiles[i1].active = 1;
                    missiles[i1].velocityX = 0;
                    missiles[i1].velocityY = 0;
                    missiles[i1].range = 0;
                    if(missiles[i1].stateIndex > 0)
                    {
                        gameState[missiles[i1].stateIndex] = -1;
                    }
                }
            }

        }
        if(flag)
        {
            unit.velocityX = 0;
            unit.velocityY = 0;
            unit.range = 0;
            if(isShip)
            {
                // spawnX and spawnY hold the position stepUnit accepted before this step, so the
                // ship returns to the last place where it had no hit.
                unit.x = unit.spawnX;
                unit.y = unit.spawnY;
            }
            // Resetting home and range keeps the unit still for the rest of the turn. If it has a
            // record, its state field is set to -1.
            unit.homeX = unit.x;
            unit.homeY = unit.y;
            unit.remaining = 0;
            if(unit.stateIndex > 0)
            {
                gameState[unit.stateIndex] = -1;
            }
        }
        return flag;
    }

    /**
     * Moves a unit to its interpolated position in the turn and reports whether it has finished.
     * The position is home plus velocity times elapsed milliseconds. Range -1 means no limit, a
     * positive range caps the distance and ends the unit when reached, and 0 means already spent.
     * l picks the collision box, or -1 for none.
     */
    private boolean stepUnit(Unit unit, int l, boolean isShip)
    {
        boolean expired = false;
        int i1 = 0;
        int j1 = 0;
        if(unit.range == 0)
        {
            expired = true;
        } else
        {
            i1 = (unit.velocityX * elapsedTicks) / 1000;
            j1 = (unit.velocityY * elapsedTicks) / 1000;
            // For example, velocity 24 after 1000 ms moves 24 pixels; with range 16 the move is
            // clamped to 16 in each moving axis's direction and the unit ends.
            if(unit.range > -1 && Math.max(Math.abs(i1), Math.abs(j1)) >= unit.range)
            {
                if(i1 != 0)
                {
                    i1 = (Math.abs(i1) / i1) * unit.range;
                }
                if(j1 != 0)
                {
                    j1 = (Math.abs(j1) / j1) * unit.range;
                }
                expired = true;
            }
            // Adding the map size before the modulo keeps negative offsets inside the map, as long
            // as the move is shorter than one map.
            unit.x = (unit.homeX + i1 + mapWidth) % mapWidth;
            unit.y = (unit.homeY + j1 + mapHeight) % mapHeight;
            if(l > 0)
            {
                unit.left = unit.x + boxLeft[l];
                unit.top = unit.y + boxTop[l];
                unit.right = unit.left + boxWidth[l];
                unit.bottom = unit.top + boxHeight[l];
            }
            // Only moving units in a local game test collisions. A hit ends the unit and, for a
            // ship, rebuilds its box at the restored position.
            if(!multiplayer && (unit.velocityX != 0 || unit.velocityY != 0) && resolveCollisions(unit, isShip))
            {
                expired = true;
                if(isShip)
                {
                    unit.left = unit.x + boxLeft[l];
                    unit.top = unit.y + boxTop[l];
                    unit.right = unit.left + boxWidth[l];
                    unit.bottom = unit.top + boxHeight[l];
                }
            }
            unit.spawnX = unit.x;
            unit.spawnY = unit.y;
        }
        return expired;
    }

    /**
     * Advances all units to the current point in the turn: ships, then torpedoes, mines and server
     * animations.
     */
    private void updateWorld()
    {
        for(int i = 0; i < shipCount; i++)
        {
            if(shipUnits[i].health <= 0)
            {
                continue;
            }
            int l = Math.max(Math.abs(shipUnits[i].velocityX), Math.abs(shipUnits[i].velocityY));
            // A stationary ship is not stepped. A local ship that hits something takes four damage
            // per speed above 1, so speed 12 gives 44, and the player hears a collision sound.
            if(l > 0 && stepUnit(shipUnits[i], 4, true) && !multiplayer)
            {
                damageUnit(shipUnits[i], Math.max(0, (l - 1) * 4), false);
                if(i == playerIndex)
                {
                    app.playMusic("collide", 1, 750L, false);
                }
            }
            updateDetection(shipUnits[i], l);
        }

        for(int j = 0; j < missileCount; j++)
        {
            if(missiles[j].active != 0)
            {
                continue;
            }
            boolean flag = false;
            // A homing torpedo (state is the target index + 1) explodes in local games once its
            // target has no health left.
            if(!multiplayer && missiles[j].state > 0 && shipUnits[missiles[j].state - 1].health <= 0)
            {
                flag = true;
            }
            if(stepUnit(missiles[j], 5 + missiles[j].heading, false) || flag)
            {
                addEffect(missiles[j].x - 1, missiles[j].y - 1, 11, 11, 3, 0, 1);
                missiles[j].active = 1;
                app.playMusic("missileExplode", 1, 500L, false);
            }
        }

        for(int k = 0; k < mineCount; k++)
        {
            if(mineUnits[k].active == 0 && stepUnit(mineUnits[k], 3, false))
            {
                addEffect(mineUnits[k].x - 11, mineUnits[k].y - 12, 30, 32, 3, 1, 1);
                mineUnits[k].active = 1;
                app.playMusic("explosion", 1, 1250L, true);
            }
        }

        // Server animations step without a box; kind is their current frame, cycled through
        // modTimer frames.
        for(int i1 = 0; i1 < explosionCount; i1++)
        {
            if(explosions[i1].active != 0)
            {
                stepUnit(explosions[i1], -1, false);
                if(explosions[i1].modTimer > 0)
                {
                    explosions[i1].kind = (explosions[i1].kind + 1) % explosions[i1].modTimer;
                }
            }
        }

    }


    /**
     * Waits up to 500 ms, in 50 steps of 10 ms, for waitingForServer to clear. Returns true if it
     * is still set; otherwise, when flag is true, claims it.
     */
    public boolean waitBusy(boolean flag)
    {
        int i = 50;
        boolean flag1 = false;
        while(waitingForServer && i > 0)
        {
            i--;
            sleep(10);
        }

        if(waitingForServer)
        {
            flag1 = true;
        } else
        if(flag)
        {
            waitingForServer = true;
        }
        return flag1;
    }

    /**
     * Per-tick step: claims gameState, advances elapsedTicks, moves the world, fires due server
     * events, then releases the flag and renders.
     */
    private void update()
    {
        if(waitBusy(true))
        {
            // If the flag is still held after the wait, the game goes into the error phase.
            showError(-1, "Synchronization error");
        }
        if(nextCycleStart == -1L)
        {
            nextCycleStart = System.currentTimeMillis();
            elapsedTicks = 0;
        } else
        {
            elapsedTicks += canvas.timerPeriod;
        }
        if(phase == PHASE_PLAYING || phase == PHASE_PAUSED)
        {
            updateWorld();
        }
        // Each due event is applied only once, since applyServerEvent sets its time to -1.
        if(multiplayer && eventCount > 0)
        {
            for(int i = 0; i < eventCount; i++)
            {
                if(eventTimes[i] >= 0 && elapsedTicks >= eventTimes[i])
                {
                    applyServerEvent(i);
                }
            }

        }
        waitingForServer = false;
        if(renderState != 1)
        {
            render();
        }
    }

    /**
     * Waits for a frame to finish. Unless app.ready is set, it then drops every image, the fonts
     * and all unit arrays before asking for garbage collection.
     */
    private void releaseResources()
    {
        waitForRender();
        renderState = 1;
        if(!app.ready)
        {
            mapBackgroundImage = null;
            obstacleImage = null;
            camouflageImage = null;
            baseImage = null;
            baseColorImage = null;
            shipImage = null;
            ship1Image = null;
            torpedoImage = null;
            mineImage = null;
            torpExplodeImage = null;
            mineExplodeImage = null;
            shieldImage = null;
            emp1Image = null;
            emp2Image = null;
            modsImage = null;
            thrustImage = null;
            panelImage = null;
            radarImage = null;
            canvas.unloadFonts();
            if(walls != null)
            {
                for(int i = 0; i < wallCount; i++)
                {
                    walls[i] = null;
                }

            }
            walls = null;
            if(camouflageUnits != null)
            {
                for(int j = 0; j < camouflageCount; j++)
                {
                    camouflageUnits[j] = null;
                }

            }
            camouflageUnits = null;
            if(baseUnits != null)
            {
                for(int k = 0; k < baseCount; k++)
                {
                    baseUnits[k] = null;
                }

            }
            baseUnits = null;
            if(shipUnits != null)
            {
                for(int l = 0; l < shipSlots; l++)
                {
                    shipUnits[l] = null;
                }

            }
            shipUnits = null;
            if(explosions != null)
            {
                for(int i1 = 0; i1 < explosionSlots; i1++)
                {
                    explosions[i1] = null;
                }

            }
            explosions = null;
            if(missiles != null)
            {
                for(int j1 = 0; j1 < missileSlots; j1++)
                {
                    missiles[j1] = null;
                }

            }
            missiles = null;
            if(mineUnits != null)
            {
                for(int k1 = 0; k1 < mineSlots; k1++)
                {
                    mineUnits[k1] = null;
                }

            }
            mineUnits = null;
            if(effects != null)
            {
                for(int l1 = 0; l1 < effectSlots; l1++)
                {
                    effects[l1] = null;
                }

            }
            effects = null;
        }
        System.gc();
    }

    // EMP pulse: stuns ships and stops torpedoes and mines around the unit
    private void clearSpawnArea(Unit unit)
    {
        // The box is 274 pixels square and starts 125 pixels before the ship's corner, so it
        // reaches 137 pixels each way from the ship's centre at x + 12.
        boxUnit.left = unit.x - 125;
        boxUnit.right = boxUnit.left + 274;
        boxUnit.top = unit.y - 125;
        boxUnit.bottom = boxUnit.top + 274;
        for(int i = 0; i < shipCount; i++)
        {
            // A ship that is already stunned is skipped, so a pulse repeated every frame does not
            // extend the stun. A new stun lasts 20000 / roundTicks turns (40 at 500 ms), cancels
            // the ship's mod timer and ends an approach to a base.
            if(shipUnits[i].stunTicks == 0 && shipUnits[i].health > 0 && shipUnits[i] != unit && collides(shipUnits[i], boxUnit))
            {
                shipUnits[i].stunTicks = Math.max(20000 / roundTicks, 1);
                shipUnits[i].modTimer = 0;
                if(shipUnits[i].state == 4)
                {
                    shipUnits[i].state = 0;
                }
                if(shipUnits[i].stateIndex > 0)
                {
                    // If the ship has a record, the change is copied into it too: stateIndex - 2
                    // is its modTimer field.
                    gameState[shipUnits[i].stateIndex - 2] = 0;
                    gameState[shipUnits[i].stateIndex] = shipUnits[i].state;
                }
            }
        }

        // Torpedoes and mines inside the area lose their speed and range, and any record they have
        // is marked -1.
        for(int j = 0; j < missileCount; j++)
        {
            if(missiles[j].active == 0 && collides(missiles[j], boxUnit))
            {
                missiles[j].velocityX = 0;
                missiles[j].velocityY = 0;
                missiles[j].range = 0;
                if(missiles[j].stateIndex > 0)
                {
                    gameState[missiles[j].stateIndex] = -1;
                }
            }
        }

        for(int k = 0; k < mineCount; k++)
        {
            if(mineUnits[k].active == 0 && collides(mineUnits[k], boxUnit))
            {
                mineUnits[k].velocityX = 0;
                mineUnits[k].velocityY = 0;
                mineUnits[k].range = 0;
                if(mineUnits[k].stateIndex > 0)
                {
                    gameState[mineUnits[k].stateIndex] = -1;
                }
            }
        }

    }

    /**
     * Draws the bottom bar: an optional message line, the turn timer, health and speed bars,
     * weapon counts with the queued weapon highlighted, and the turn and throttle indicators.
     */
    private void drawHud()
    {
        int i = 0;
        // With no message, the clip leaves out the 13-pixel message strip at the top.
        if(message.length() > 0)
        {
            i = 1;
        }

        graphics.setColor(0, 0, 0);
        if(i != 0)
        {
            graphics.setClip(viewX, hudY, viewWidth, hudHeight);
        } else
        {
            graphics.setClip(viewX, hudY + 13, viewWidth, hudHeight - 13);
        }
        graphics.fillRect(viewX, hudY, viewWidth, hudHeight);
        graphics.setColor(112, 104, 112);
        graphics.drawLine(viewX, hudY, viewX + viewWidth, hudY);
        graphics.setColor(192, 184, 168);
        graphics.drawLine(viewX, hudY + 1, viewX + viewWidth, hudY + 1);

        graphics.drawLine(viewX, hudY + 13, viewX + viewWidth, hudY + 13);

        graphics.drawLine(viewX + 1, hudY + 13, viewX + 1, hudY + 27);
        graphics.drawLine(viewX + viewWidth, hudY + 13, viewX + viewWidth, hudY + 27);

        graphics.setColor(40, 32, 64);
        graphics.drawLine(viewX, hudY + 2, viewX + viewWidth, hudY + 2);

        graphics.drawLine(viewX, hudY + 27, viewX + viewWidth, hudY + 27);

        graphics.setColor(178, 168, 152);
        graphics.drawLine(viewX, hudY + 14, viewX + viewWidth, hudY + 14);
        graphics.setColor(142, 142, 142);

        graphics.fillRect(viewX, hudY + 15, viewWidth, 4);
        graphics.setColor(128, 120, 120);
        graphics.fillRect(viewX, hudY + 19, viewWidth, 2);
        graphics.setColor(112, 104, 112);
        graphics.fillRect(viewX, hudY + 21, viewWidth, 2);
        graphics.setColor(112, 104, 112);
        graphics.fillRect(viewX, hudY + 21, viewWidth, 2);
        graphics.setColor(88, 80, 96);
        graphics.fillRect(viewX, hudY + 23, viewWidth, 2);
        graphics.setColor(72, 64, 80);
        graphics.fillRect(viewX, hudY + 25, viewWidth, 2);

        graphics.setColor(192, 184, 168);
        graphics.drawLine(viewX, hudY + 13, viewX, hudY + 27);
        graphics.drawLine(viewX + viewWidth - 1, hudY + 13, viewX + viewWidth - 1, hudY + 27);
        graphics.setColor(178, 168, 152);
        graphics.drawLine(viewX + 2, hudY + 14, viewX + 2, hudY + 27);
        graphics.drawLine(viewX + viewWidth - 3, hudY + 14, viewX + viewWidth - 3, hudY + 27);
        graphics.setColor(40, 32, 64);
        graphics.drawLine(viewX + 1, hudY + 14, viewX + 1, hudY + 27);
        graphics.drawLine(viewX + viewWidth - 2, hudY + 14, viewX + viewWidth - 2, hudY + 27);
        // The timer marks the turn's progress on both sides of the bar. For example, 250 of 500 ms
        // puts it 5 of 10 pixels down, or 5 up from the bottom on alternate turns. With no signal,
        // the whole bar is drawn in red.
        if((phase == PHASE_PLAYING || phase == PHASE_PAUSED && savedState == PHASE_PLAYING) && roundTicks > 0)
        {
            int j = 3;

            if(ready && noSignalTicks == 0L)
            {
                graphics.setColor(0, 255, 0);
            } else
            {
                graphics.setColor(255, 0, 0);
            }
            int k;
            if(noSignalTicks > 0L)
            {
                k = timerBarY;
                j += timerBarLength;
            } else
            if(flashDir == 1)
            {
                k = timerBarY + (timerBarLength * Math.min(elapsedTicks, roundTicks)) / roundTicks;
            } else
            {
                k = timerBarY + timerBarLength - (timerBarLength * Math.min(elapsedTicks, roundTicks)) / roundTicks;
            }
            graphics.drawLine(viewX + 1, k, viewX + 1, k + j);
            graphics.drawLine(viewX + viewWidth - 2, k, viewX + viewWidth - 2, k + j);
        }
        if(i != 0)
        {
            canvas.setFonts(0, 0);
            canvas.drawWrappedText(message, viewX + 1, hudY + 3, viewWidth - 2, canvas.charHeights[0], 0, 1);

        }
        int x = hudX;
        int y = hudY;
        graphics.setClip(x + HEALTH_BAR_X, y + HEALTH_BAR_Y, HEALTH_BAR_WIDTH, HEALTH_BAR_HEIGHT);

        graphics.setColor(40, 32, 64);
        graphics.fillRect(x + HEALTH_BAR_X, y + HEALTH_BAR_Y, HEALTH_BAR_WIDTH, HEALTH_BAR_HEIGHT);
        // Health bar width is 24 * health / maxHealth, so 75 of 100 gives 18 pixels.
        if(maxHealth > 0 && shipUnits != null && shipUnits[playerIndex].health > 0)
        {
            graphics.setColor(148, 15, 37);
            graphics.fillRect(x + HEALTH_BAR_X, y + HEALTH_BAR_Y, (HEALTH_BAR_WIDTH * shipUnits[playerIndex].health) / maxHealth, HEALTH_BAR_HEIGHT);
        }
        graphics.drawImage(panelImage, (x + HEALTH_BAR_X) - HEALTH_SOURCE_X, (y + HEALTH_BAR_Y) - HEALTH_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + SPEED_BAR_X, y + SPEED_BAR_Y, SPEED_BAR_WIDTH, SPEED_BAR_HEIGHT);

        graphics.setColor(192, 192, 192);
        graphics.fillRect(x + SPEED_BAR_X, y + SPEED_BAR_Y, SPEED_BAR_WIDTH, SPEED_BAR_HEIGHT);
        if(speedLevel > 0)
        {
            graphics.setColor(0, 184, 248);
            // speedLevel 5 fills the 20 pixels, and each step adds 4.
            graphics.fillRect(x + SPEED_BAR_X, y + SPEED_BAR_Y, (SPEED_BAR_WIDTH * speedLevel) / 5, SPEED_BAR_HEIGHT);
        }
        graphics.drawImage(panelImage, (x + SPEED_BAR_X) - PANEL_SOURCE_X, (y + SPEED_BAR_Y) - PANEL_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        // Torpedo counts of 10 and more also draw a tens digit one digit further left, so 12 draws
        // 1 and then 2.
        if(torpedoes >= 10)
        {
            int i1 = torpedoes / 10;
            graphics.setClip((x + TORPEDO_ICON_X) - 2 * DIGIT_WIDTH + 1, (y + WEAPON_ICON_Y) + 1, DIGIT_WIDTH, DIGIT_HEIGHT);
            graphics.drawImage(panelImage, ((x + TORPEDO_ICON_X) - 2 * DIGIT_WIDTH + 1) - i1 * DIGIT_WIDTH, ((y + WEAPON_ICON_Y) + 1) - DIGIT_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        }
        int j1 = torpedoes % 10;
        graphics.setClip((x + TORPEDO_ICON_X) - DIGIT_WIDTH, (y + WEAPON_ICON_Y) + 1, DIGIT_WIDTH, DIGIT_HEIGHT);
        graphics.drawImage(panelImage, ((x + TORPEDO_ICON_X) - DIGIT_WIDTH) - j1 * DIGIT_WIDTH, ((y + WEAPON_ICON_Y) + 1) - DIGIT_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + TORPEDO_ICON_X, y + WEAPON_ICON_Y, WEAPON_ICON_WIDTH, WEAPON_ICON_HEIGHT);
        graphics.drawImage(panelImage, (x + TORPEDO_ICON_X) - TORPEDO_ICON_SOURCE_X, (y + WEAPON_ICON_Y) - TORPEDO_ICON_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        // The highlighted icon lies one icon height lower in the sheet; drawing the sheet that
        // much higher brings it into the clip.
        if(activeAction == KEY_TORPEDO)
        {
            graphics.drawImage(panelImage, (x + TORPEDO_ICON_X) - TORPEDO_ICON_SOURCE_X, ((y + WEAPON_ICON_Y) - TORPEDO_ICON_SOURCE_Y) - WEAPON_ICON_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }

        // Mine and mod counts use a single digit.
        graphics.setClip((x + MINE_ICON_X) - DIGIT_WIDTH, (y + WEAPON_ICON_Y) + 1, DIGIT_WIDTH, DIGIT_HEIGHT);

        graphics.drawImage(panelImage, ((x + MINE_ICON_X) - DIGIT_WIDTH) - mines * DIGIT_WIDTH, ((y + WEAPON_ICON_Y) + 1) - DIGIT_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + MINE_ICON_X, y + WEAPON_ICON_Y, WEAPON_ICON_WIDTH, WEAPON_ICON_HEIGHT);
        graphics.drawImage(panelImage, (x + MINE_ICON_X) - MINE_ICON_SOURCE_X, (y + WEAPON_ICON_Y) - MINE_ICON_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        if(activeAction == KEY_MINE)
        {
            graphics.drawImage(panelImage, (x + MINE_ICON_X) - MINE_ICON_SOURCE_X, ((y + WEAPON_ICON_Y) - MINE_ICON_SOURCE_Y) - WEAPON_ICON_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip((x + MOD_ICON_X) - DIGIT_WIDTH, (y + WEAPON_ICON_Y) + 1, DIGIT_WIDTH, DIGIT_HEIGHT);

        graphics.drawImage(panelImage, ((x + MOD_ICON_X) - DIGIT_WIDTH) - modCharges * DIGIT_WIDTH, ((y + WEAPON_ICON_Y) + 1) - DIGIT_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + MOD_ICON_X, y + WEAPON_ICON_Y, WEAPON_ICON_WIDTH, WEAPON_ICON_HEIGHT);
        graphics.drawImage(panelImage, (x + MOD_ICON_X) - MOD_ICON_SOURCE_X, (y + WEAPON_ICON_Y) - MOD_ICON_SOURCE_Y, Graphics.TOP | Graphics.LEFT);
        if(activeAction == KEY_MOD)
        {
            graphics.drawImage(panelImage, (x + MOD_ICON_X) - MOD_ICON_SOURCE_X, ((y + WEAPON_ICON_Y) - MOD_ICON_SOURCE_Y) - WEAPON_ICON_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
        // Turn indicator from panelImage at 54,0, 12 pixels wide, with a lit version 5 pixels
        // lower. The right half lights for a right turn, the left half for a left turn, and the
        // whole indicator while braking (999).
        graphics.setClip(x + 28, y + 15, 12, 5);
        graphics.drawImage(panelImage, (x + 28) - 54, (y + 15) - 0, Graphics.TOP | Graphics.LEFT);
        if(turnInput != 0 || speedInput == 999)
        {
            if(speedInput == 999)
            {
                graphics.setClip(x + 28, y + 15, 12, 5);
            } else
            if(turnInput > 0)
            {
                graphics.setClip(x + 28 + 6, y + 15, 6, 5);
            } else
            {
                graphics.setClip(x + 28, y + 15, 6, 5);
            }
            graphics.drawImage(panelImage, (x + 28) - 54, ((y + 15) - 0) - 5, Graphics.TOP | Graphics.LEFT);
        }
        // Throttle indicator from panelImage at 50,11, 17 pixels wide, with a lit version 5 pixels
        // lower. Forward steps light 4 pixels each to the right of the middle, backward steps 4
        // each leftwards from the middle, and braking lights 16 pixels. For example, speedInput 2
        // lights x + 50 to 57.
        graphics.setClip(x + 41, y + 15, 17, 5);
        graphics.drawImage(panelImage, (x + 41) - 50, (y + 15) - 11, Graphics.TOP | Graphics.LEFT);
        if(speedInput != 0)
        {
            if(speedInput == 999)
            {
                graphics.setClip((x + 41) + 1, y + 15, 16, 5);
            } else
            if(speedInput > 0)
            {
                graphics.setClip((x + 41 + 8) + 1, y + 15, Math.min(2, speedInput) * 4, 5);
            } else
            {
                graphics.setClip((x + 41) + (2 - Math.min(2, Math.abs(speedInput))) * 4, y + 15, Math.min(2, Math.abs(speedInput)) * 4, 5);
            }
            graphics.drawImage(panelImage, (x + 41) - 50, ((y + 15) - 11) - 5, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Plots one unit on the radar. The offset from the player wraps to the nearer side of the map,
     * is scaled down by 7 and is kept if its squared length is below l. Missiles (flag1) are white
     * dots; others are red for another team and green for the player's. Bases (flag) are drawn 3
     * by 3, ships 2 by 2.
     */
    private void drawBlip(int l, Unit unit, boolean flag, boolean flag1)
    {
        int i = shipUnits[playerIndex].x - unit.x;
        int j = shipUnits[playerIndex].y - unit.y;
        if(Math.abs(i) > mapWidth / 2)
        {
            if(i < 0)
            {
                i += mapWidth;
            } else
            {
                i -= mapWidth;
            }
        }
        if(Math.abs(j) > mapHeight / 2)
        {
            if(j < 0)
            {
                j += mapHeight;
            } else
            {
                j -= mapHeight;
            }
        }
        // For example, a ship 140 pixels right of the player appears 20 pixels right of the radar
        // centre.
        int i1 = i / 7;
        int k = j / 7;
        if(i1 * i1 + k * k < l)
        {
            if(flag1)
            {
                graphics.setColor(255, 255, 255);
            } else
            if(unit.team != shipUnits[playerIndex].team)
            {
                graphics.setColor(238, 24, 14);
            } else
            {
                graphics.setColor(24, 238, 14);
            }
            if(flag1)
            {
                graphics.drawLine((radarX + radarWidth / 2) - i1, (radarY + radarHeight / 2) - k, (radarX + radarWidth / 2) - i1, (radarY + radarHeight / 2) - k);
            } else
            if(flag)
            {
                graphics.drawRect((radarX + radarWidth / 2) - i1 - 1, (radarY + radarHeight / 2) - k - 1, 2, 2);
            } else
            {
                graphics.drawRect((radarX + radarWidth / 2) - i1, (radarY + radarHeight / 2) - k, 1, 1);
            }
        }
    }

    private void drawRadar()
    {
        // Squared radius in radar pixels: 49 * 49 / 4 = 600 for the 50-pixel radar. Blips
        // therefore reach about 24 radar pixels, around 170 map pixels.
        int radius = (radarWidth - 1) * (radarHeight - 1) / 4;
        graphics.setClip(radarX, radarY, radarWidth + 1, radarHeight + 1);
        // Without radar.png the dish is drawn from arcs and lines.
        if(radarImage != null)
        {
            graphics.drawImage(radarImage, radarX, radarY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.setColor(0, 48, 87);
            graphics.fillArc(radarX, radarY, radarWidth, radarHeight, 0, 360);
            graphics.setColor(4, 68, 118);
            graphics.drawLine(radarX + radarWidth / 2, radarY + 2, radarX + radarWidth / 2, radarY + radarHeight - 2);
            graphics.drawLine(radarX + 2, radarY + radarHeight / 2, radarX + radarWidth - 2, radarY + radarHeight / 2);
            graphics.drawLine(radarX + radarWidth / 6, radarY + radarHeight / 6, radarX + radarWidth - radarWidth / 6, (radarY + radarHeight) - radarHeight / 6);
            graphics.drawLine(radarX + radarWidth - radarWidth / 6, radarY + radarHeight / 6, radarX + radarWidth / 6, (radarY + radarHeight) - radarHeight / 6);
            for(int i = 5; i < radarWidth / 2; i += 5)
            {
                graphics.drawArc(radarX + i, radarY + i, radarWidth - 2 * i, radarHeight - 2 * i, 0, 360);
            }

            graphics.setColor(99, 92, 108);
            graphics.drawArc(radarX, radarY, radarWidth, radarHeight, 0, 360);
        }
        for(int j = 0; j < shipCount; j++)
        {
            // Hidden ships (active 1, inside camouflage) and dead ones are left off.
            if(j != playerIndex && shipUnits[j].active != 1 && shipUnits[j].health > 0)
            {
                drawBlip(radius, shipUnits[j], false, false);
            }
        }

        for(int k = 0; k < baseCount; k++)
        {
            if(baseUnits[k].active != 0)
            {
                drawBlip(radius, baseUnits[k], true, false);
            }
        }

        for(int l = 0; l < missileCount; l++)
        {
            drawBlip(radius, missiles[l], false, true);
        }

    }

    /**
     * Draws a framed box with labels in one column and values in a second, both as |-separated
     * lines. Time is mm:ss since the game started, so 125 s gives 02:05. Rank is shown only in
     * multiplayer.
     */
    private void drawStats()
    {
        graphics.setClip(statsX - 2, statsY - 2, statsWidth + 4, statsHeight + 4);
        graphics.setColor(85, 85, 85);
        graphics.fillRect(statsX - 2, statsY - 2, statsWidth + 4, statsHeight + 4);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(statsX, statsY, statsWidth, statsHeight);
        graphics.setColor(204, 204, 204);
        graphics.drawLine(statsX, statsY + statsHeight, statsX + statsWidth, statsY + statsHeight);

        graphics.drawLine(statsX - 1, statsY + statsHeight + 1, statsX + statsWidth, statsY + statsHeight + 1);
        graphics.drawLine(statsX + statsWidth, statsY - 1, statsX + statsWidth, statsY + statsHeight);
        graphics.drawLine(statsX + statsWidth + 1, statsY - 2, statsX + statsWidth + 1, statsY + statsHeight + 1);
        canvas.setFonts(0, 0);
        statsText = "Score:|Rank:|Kills:|Killed:|Time:";
        canvas.drawWrappedText(statsText, statsX, statsY, statsWidth, statsHeight, 0, 0);
        String s = "";
        long l = Math.max(System.currentTimeMillis() - startTime, 0L) / 1000L;
        long l2 = l / 60L;
        long l3 = l - l2 * 60L;
        if(l2 < 10L)
        {
            s = "0" + l2;
        } else
        {
            s = "" + l2;
        }
        if(l3 < 10L)
        {
            s += ":0" + l3;
        } else
        {
            s += ":" + l3;
        }
        statsText = "";
        statsText += score + "|";
        if(multiplayer)
        {
            statsText += rank + "|";
        } else
        {
            statsText += "n/a|";
        }
        statsText += enemiesDestroyed + "|";
        statsText += shipsDestroyed + "|";
        statsText += s;
        canvas.drawWrappedText(statsText, statsX, statsY, statsWidth, statsHeight, 0, 2);
    }

    /**
     * Tiles the 32-pixel background at an offset of the player's position modulo 32, so it scrolls
     * with the ship; x 70 starts the tiles 6 pixels left of the area. The area is black without
     * the image.
     */
    private void drawBackground()
    {
        int i = 0;
        int j = 0;
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if(shipUnits != null)
        {
            i = shipUnits[playerIndex].x % 32;
            j = shipUnits[playerIndex].y % 32;
        }
        if(mapBackgroundImage != null)
        {
            for(int k = viewX - i; k < viewX + viewWidth; k += 32)
            {
                for(int l = viewY - j; l < viewY + viewHeight; l += 32)
                {
                    graphics.drawImage(mapBackgroundImage, k, l, Graphics.TOP | Graphics.LEFT);
                }

            }

        } else
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
    }

    // draws a map object relative to the player's ship, clipped to the view and wrapped around the map edges
    private void drawImageClipped(int i, int j, int k, int l, Image image, int i1, int j1)
    {
        // Parameters are world x and y, drawn width and height, the sheet, and the source offset
        // within it. The screen position is the ship's draw point plus the distance from the
        // player.
        int k1 = centerX - (shipUnits[playerIndex].x - i);
        int l1 = centerY - (shipUnits[playerIndex].y - j);
        int i2 = k;
        int j2 = l;
        // The position shifts by one map size when the object lies beyond the far edge or entirely
        // before the near one. For example, on a 480 map with the player at 470, an object at 10
        // with centerX 76 first lands at -384 and is moved to 96, 20 pixels right of the player.
        if(k1 > viewRight)
        {
            k1 -= mapWidth;
        }
        if(l1 > viewBottom)
        {
            l1 -= mapHeight;
        }
        if(k1 + i2 < viewX)
        {
            k1 += mapWidth;
        }
        if(l1 + j2 < viewY)
        {
            l1 += mapHeight;
        }
        int k2 = k1;
        int l2 = l1;
        // Narrows the clip to the play area; the drawing origin stays at k1, l1 so the source
        // offset is unchanged.
        if(k1 < viewX)
        {
            i2 = (k1 + i2) - viewX;
            k2 = viewX;
        }
        if(l1 < viewY)
        {
            j2 = (l1 + j2) - viewY;
            l2 = viewY;
        }
        if(k1 + i2 > viewRight)
        {
            i2 = viewRight - k1;
        }
        if(l1 + j2 > viewBottom)
        {
            j2 = viewBottom - l1;
        }
        // Nothing is drawn once the object is fully clipped; a missing sheet becomes a white
        // rectangle.
        if(i2 > 0 && j2 > 0)
        {
            graphics.setClip(k2, l2, i2, j2);
            if(image != null)
            {
                graphics.drawImage(image, k1 - i1, l1 - j1, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(k2, l2, i2, j2);
            }
        }
    }


    /**
     * Walls use the 32-pixel obstacle sprite.
     */
    private void drawObstacles()
    {
        for(int i = 0; i < wallCount; i++)
        {
            drawImageClipped(walls[i].x, walls[i].y, 32, 32, obstacleImage, 0, 0);
        }

    }

    /**
     * Draws the server animations. model picks the sheet, left and top give the source position of
     * frame 0, right and bottom give the frame size, and kind is the current frame, so frame n is
     * taken n frame widths to the right.
     */
    private void drawMissiles()
    {
        for(int i = 0; i < explosionCount; i++)
        {
            if(explosions[i].model >= 0 && explosions[i].model < 5 && serverImages[explosions[i].model] != null && explosions[i].active != 0)
            {
                drawImageClipped(explosions[i].x, explosions[i].y, explosions[i].right, explosions[i].bottom, serverImages[explosions[i].model], explosions[i].left + explosions[i].kind * explosions[i].right, explosions[i].top);
            }
        }

    }

    private void drawCamouflage()
    {
        for(int i = 0; i < camouflageCount; i++)
        {
            drawImageClipped(camouflageUnits[i].x, camouflageUnits[i].y, 40, 40, camouflageImage, 0, 0);
        }

    }

    /**
     * Bases of another team get the colour overlay, placed 12 and 6 pixels in.
     */
    private void drawBases()
    {
        for(int i = 0; i < baseCount; i++)
        {
            if(baseUnits[i].active != 0)
            {
                drawImageClipped(baseUnits[i].x, baseUnits[i].y, 40, 40, baseImage, 0, 0);
                if(baseUnits[i].team != shipUnits[playerIndex].team)
                {
                    drawImageClipped(baseUnits[i].x + 12, baseUnits[i].y + 6, baseColorImage.getWidth(), baseColorImage.getHeight(), baseColorImage, 0, 0);
                }
            }
        }

    }

    /**
     * Draws the active mod effect: a shield ring 2 pixels outside the ship for kind 0, four EMP
     * bars for kind 3, otherwise a blinking 8-pixel mod icon at a spot that follows the heading.
     * The icon is hidden whenever modTimer is a multiple of three timer periods.
     */
    private void drawStatusEffect(Unit unit)
    {
        int i = 0;
        int j = 0;
        if(unit.kind == 0 && shieldImage != null)
        {
            drawImageClipped(unit.x - 2, unit.y - 2, 29, 29, shieldImage, 0, 0);
        } else
        if(unit.kind == 3 && emp1Image != null && emp2Image != null)
        {
            drawImageClipped(unit.x + 1, unit.y - 7 - 1, 22, 7, emp1Image, 0, 0);
            drawImageClipped(unit.x + 1, unit.y + 24 + 1, 22, 7, emp1Image, 0, 7);
            drawImageClipped(unit.x - 7 - 1, unit.y + 1, 7, 22, emp2Image, 0, 0);
            drawImageClipped(unit.x + 24 + 1, unit.y + 1, 7, 22, emp2Image, 7, 0);
        } else
        if(unit.modTimer % (3 * canvas.timerPeriod) != 0)
        {
            switch(unit.heading)
            {
            default:
                break;

            case 0:
                i = 1;
                j = 7;
                break;

            case 1:
                i = 4;
                j = 3;
                break;

            case 2:
                i = 8;
                j = 3;
                break;

            case 3:
                i = 12;
                j = 3;
                break;

            case 4:
                i = 15;
                j = 7;
                break;

            case 5:
                i = 12;
                j = 10;
                break;

            case 6:
                i = 8;
                j = 13;
                break;

            case 7:
                i = 3;
                j = 10;
                break;
            }
            drawImageClipped(unit.x + i, unit.y + j, 8, 8, modsImage, unit.kind * 8, 0);
        }
    }

    /**
     * Draws stacked info icons above the ship's centre. First comes a fixed icon, then one chosen
     * by model from the stat row, then level, mineType and kind icons from modsImage, the last two
     * placed beside it.
     */
    private void drawModIcons(Unit unit)
    {
        int i = unit.x + 8;
        int j = (unit.y + 12 - 7) - 0;

        drawImageClipped(i, j, 7, 7, panelImage, 56, 30);
        j -= 7;
        drawImageClipped(i, j, 7, 7, panelImage, 0 + (unit.model - 1) * 7, 30);
        j -= 8;
        j--;
        drawImageClipped(i, j, 8, 8, modsImage, 56 + unit.level * 8, 0);
        drawImageClipped(i + 8 + 1, j + 5, 8, 8, modsImage, 40 + unit.mineType * 8, 0);
        drawImageClipped(i - 8 - 1, j + 5, 8, 8, modsImage, unit.kind * 8, 0);
    }

    /**
     * Draws ships with thrust, sprite, mod effect, optional icons and dock marker. Drawing also
     * advances per-frame state: explosion states 1 to 3, thrustTimer back towards 0, and modTimer
     * down by one timer period.
     */
    private void drawUnits()
    {
        for(int i = 0; i < shipCount; i++)
        {
            if(shipUnits[i].state == 3)
            {
                continue;
            }
            // States 1 and 2 advance once per frame, so an exploding ship is gone after two
            // frames; a record the ship has is updated as well.
            if(shipUnits[i].state >= 1 && shipUnits[i].state < 3)
            {
                shipUnits[i].state++;
                if(shipUnits[i].stateIndex > 0)
                {
                    gameState[shipUnits[i].stateIndex] = shipUnits[i].state;
                }
            }
            if(thrustImage != null)
            {
                if(shipUnits[i].thrustTimer > 0)
                {
                    drawImageClipped(shipUnits[i].x + thrustDx[shipUnits[i].heading], shipUnits[i].y + thrustDy[shipUnits[i].heading], 18, 18, thrustImage, 0, 0);
                    shipUnits[i].thrustTimer = Math.max(0, shipUnits[i].thrustTimer - 1);
                } else
                if(shipUnits[i].thrustTimer < 0)
                {
                    drawImageClipped(shipUnits[i].x + flameDx[shipUnits[i].heading], shipUnits[i].y + flameDy[shipUnits[i].heading], 12, 12, thrustImage, 18, 0);
                    shipUnits[i].thrustTimer = Math.min(0, shipUnits[i].thrustTimer + 1);
                }
            }
            // Team 0 uses the ship1 sheet; each sheet holds one 24-pixel frame per heading.
            if(shipUnits[i].team == 0)
            {
                drawImageClipped(shipUnits[i].x, shipUnits[i].y, 24, 24, ship1Image, shipUnits[i].heading * 24, 0);
            } else
            {
                drawImageClipped(shipUnits[i].x, shipUnits[i].y, 24, 24, shipImage, shipUnits[i].heading * 24, 0);
            }
            if(shipUnits[i].modTimer > 0)
            {
                shipUnits[i].modTimer = Math.max(0, shipUnits[i].modTimer - canvas.timerPeriod);
                drawStatusEffect(shipUnits[i]);
                // An active EMP pulses again every frame, but clearSpawnArea skips ships that are
                // already stunned.
                if(shipUnits[i].modTimer > 0 && shipUnits[i].kind == 3)
                {
                    clearSpawnArea(shipUnits[i]);
                }
            }
            if(showMods)
            {
                drawModIcons(shipUnits[i]);
            }
            // Dock markers go on the left side of the ship for state 5 and on the right side for
            // state 6.
            if(shipUnits[i].state == 5)
            {
                drawImageClipped(shipUnits[i].x - 5, shipUnits[i].y + 5, 9, 15, panelImage, 67, 0);
            }
            if(shipUnits[i].state == 6)
            {
                drawImageClipped((shipUnits[i].x + 24) - 4, shipUnits[i].y + 5, 9, 15, panelImage, 67, 15);
            }
        }

    }

    /**
     * Starts a local explosion in the first free effect slot; if no slot is free, the effect is
     * dropped. Fields are reused: homeX and homeY hold the frame size, active and range the frames
     * left and in total, kind 0 or 1 chooses the torpedo or mine sheet, and velocityX and level
     * hold the renders per frame minus one and its countdown.
     */
    private void addEffect(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        for(int i2 = 0; i2 < effectSlots; i2++)
        {
            if(effects[i2].active == 0)
            {
                effects[i2].x = (i + mapWidth) % mapWidth;
                effects[i2].y = (j + mapHeight) % mapHeight;
                effects[i2].homeX = k;
                effects[i2].homeY = l;
                effects[i2].active = i1;
                effects[i2].range = i1;
                effects[i2].kind = j1;
                effects[i2].velocityX = Math.max(0, k1 - 1);
                effects[i2].level = effects[i2].velocityX;
                // Setting the index to the end stops the search after the first free slot.
                i2 = effectSlots;
            }
        }

    }

    /**
     * Draws each running effect and advances it. Frame n is taken n frame widths into the sheet,
     * where n is the total minus the frames left. With one render per frame, as every caller here
     * asks, three frames last three renders.
     */
    private void updateEffects()
    {
        for(int i = 0; i < effectSlots; i++)
        {
            if(effects[i].active == 0)
            {
                continue;
            }
            if(effects[i].kind == 0)
            {
                drawImageClipped(effects[i].x, effects[i].y, effects[i].homeX, effects[i].homeY, torpExplodeImage, (effects[i].range - effects[i].active) * effects[i].homeX, 0);
            } else
            {
                drawImageClipped(effects[i].x, effects[i].y, effects[i].homeX, effects[i].homeY, mineExplodeImage, (effects[i].range - effects[i].active) * effects[i].homeX, 0);
            }
            effects[i].level--;
            if(effects[i].level <= 0)
            {
                effects[i].level = effects[i].velocityX;
                effects[i].active--;
                // When a mine-sheet effect ends in a local game, it damages every live ship
                // overlapping its 30 by 32 area by 25, credited to the player. This damage is
                // applied during rendering.
                if(effects[i].kind != 0 && effects[i].active == 0 && !multiplayer)
                {
                    effects[i].left = effects[i].x;
                    effects[i].top = effects[i].y;
                    effects[i].right = effects[i].x + 30;
                    effects[i].bottom = effects[i].y + 32;
                    for(int j = 0; j < shipCount; j++)
                    {
                        if(shipUnits[j].health > 0 && collides(effects[i], shipUnits[j]))
                        {
                            damageUnit(shipUnits[j], 25, true);
                        }
                    }

                }
            }
        }

    }

    /**
     * The torpedo sheet holds one 8-pixel frame per heading.
     */
    private void drawTorpedoes()
    {
        for(int i = 0; i < missileCount; i++)
        {
            if(missiles[i].active == 0)
            {
                drawImageClipped(missiles[i].x, missiles[i].y, 8, 8, torpedoImage, missiles[i].heading * 8, 0);
            }
        }

    }

    private void drawMines()
    {
        for(int i = 0; i < mineCount; i++)
        {
            if(mineUnits[i].active == 0)
            {
                drawImageClipped(mineUnits[i].x, mineUnits[i].y, 8, 8, mineImage, 0, 0);
            }
        }

    }

    /**
     * Draws one frame into the back buffer: background first, then, while playing, either static
     * for a lost signal or the object layers in order. Camouflage is drawn after the units so it
     * covers them, followed by the HUD and status text. renderState is 1 during drawing and
     * becomes 2, with needsRepaint set, afterwards.
     */
    private void render()
    {
        renderState = 1;
        drawBackground();
        if(phase == PHASE_PLAYING)
        {
            // 200 random white pixels stand for a lost signal; after more than one missed turn a
            // message is added.
            if(noSignalTicks > 0L)
            {
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                for(int i = 0; i < 200; i++)
                {
                    int x = viewX + Math.abs(ValvaTec.random.nextInt()) % viewWidth;
                    int y = viewY + Math.abs(ValvaTec.random.nextInt()) % viewHeight;
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y, 1, 1);
                }

                if(noSignalTicks > roundTicks)
                {
                    canvas.setFonts(0, 0);
                    canvas.drawWrappedText("Lost communication with ship!  Reestablishing comm link.", viewX + 4, viewY + canvas.charHeights[2], viewWidth - 8, viewHeight - 2 * canvas.charHeights[2], 0, 1);
                }
            } else
            {
                drawObstacles();
                drawBases();
                drawUnits();
                drawTorpedoes();
                drawMines();
                drawMissiles();
                updateEffects();
                drawCamouflage();
                if(showRadar)
                {
                    drawRadar();
                }
                if(showStats)
                {
                    drawStats();
                }
            }
        }
        drawHud();
        if(statusText.length() > 0)
        {
            canvas.setFonts(0, 0);
            canvas.drawWrappedText(statusText, viewX + 4, viewY + canvas.charHeights[2], viewWidth - 8, viewHeight - 2 * canvas.charHeights[2], 0, 1);
            // Every fourth frame adds a dot, and at six dots it drops back to three.
            if(statusText.endsWith("..."))
            {
                dotTicks++;
                if(dotTicks > 3)
                {
                    if(statusText.endsWith("......"))
                    {
                        statusText = statusText.substring(0, statusText.length() - 3);
                    } else
                    {
                        statusText = statusText + ".";
                    }
                    dotTicks = 0;
                }
            }
        }
        needsRepaint = true;
        renderState = 2;
    }

    /**
     * Enters the error phase with the given code and text, disables input and removes the IM and
     * Spawn commands; the menu command is left alone.
     */
    public void showError(int result, String text)
    {
        lastResult = result;
        statusText = text;
        phase = PHASE_ERROR;
        commandsActive = false;
        canvas.removeCommand(canvas.imCommand);
        canvas.removeCommand(canvas.spawnCommand);
    }

    /**
     * Bounds check for indexes that come from the server.
     */
    private boolean isUnitIndex(int index, Unit[] units)
    {
        return units != null && index >= 0 && index < units.length;
    }

    /**
     * Applies one scheduled event and marks it done. The health, destruction and base events check
     * the index first. The ammunition events only act on the player's own index, and an explosion
     * event uses target and value as map x and y.
     */
    private void applyServerEvent(int i)
    {
        eventTimes[i] = -1;
        if(eventType[i] == EVENT_HEALTH && isUnitIndex(eventTarget[i], shipUnits))
        {
            shipUnits[eventTarget[i]].health = eventValue[i];
        } else
        if(eventType[i] == EVENT_DESTROYED && isUnitIndex(eventTarget[i], shipUnits))
        {
            int j = eventTarget[i];
            addEffect(shipUnits[j].x - 3 - 5, shipUnits[j].y - 4 - 5, 30, 32, 3, 1, 1);
            addEffect(shipUnits[j].x - 3 + 5, shipUnits[j].y - 4 + 5, 30, 32, 3, 1, 1);
            shipUnits[j].state = 1;
        } else
        if(eventType[i] == EVENT_TORPEDOES && eventTarget[i] == playerIndex)
        {
            torpedoes = eventValue[i];
        } else
        if(eventType[i] == EVENT_MINES && eventTarget[i] == playerIndex)
        {
            mines = eventValue[i];
        } else
        if(eventType[i] == EVENT_MODS && eventTarget[i] == playerIndex)
        {
            modCharges = eventValue[i];
        } else
        if(eventType[i] == EVENT_EXPLOSION)
        {
            addEffect(eventTarget[i], eventValue[i], 30, 32, 3, 1, 1);
        } else
        if(eventType[i] == 6 && isUnitIndex(eventTarget[i], baseUnits))
        {
            baseUnits[eventTarget[i]].health = eventValue[i];
        } else
        if(eventType[i] == 7 && isUnitIndex(eventTarget[i], baseUnits))
        {
            baseUnits[eventTarget[i]].active = 0;
        }
    }

    /**
     * Re-checks the current state's result: ready stays set only if the result is 0; otherwise an
     * error is shown.
     */
    public void retryReceive()
    {
        ready = true;
        if(reportError("Error receiving next game state") != 0)
        {
            ready = false;
        }
    }

    /**
     * On success it clears the status. In multiplayer it also takes the turn number from the
     * state, adds the IM command, sends an empty action and waits half a turn before reading the
     * state. In both modes input is then enabled and the music stopped.
     */
    public void onSpawnResult()
    {
        if(reportError("Error spawning") == 0)
        {
            statusText = "";
            if(multiplayer)
            {
                // sendAction sends lives + 1, so the next request carries the number found in this
                // reply.
                lives = gameState[1] - 1;
                canvas.addCommand(canvas.imCommand);
                sendAction(0, 0, -1);
                sleep(roundTicks / 2);
                parseGameState();
            } else
            {
                parseGameState();
            }
            commandsActive = true;
            app.stopMusic();
        }
    }

    /**
     * Returns the result code in gameState[0] and shows an error for any non-zero code, preferring
     * the server's first text line. An empty state counts as code 1.
     */
    private int reportError(String errorText)
    {
        if(gameStateLength == 0)
        {
            gameState[0] = 1;
        }
        if(gameState[0] != 0)
        {
            if(textLineCount != 0 && textLines[0].length() != 0)
            {
                showError(gameState[0], textLines[0]);
            } else
            {
                showError(gameState[0], errorText + " (" + gameState[0] + ").  Try again later.");
            }
        }
        lastResult = gameState[0];
        return gameState[0];
    }

    /**
     * On success it reads the map and switches to the spawn prompt with background music.
     */
    public void onJoinResult()
    {
        if(reportError("Error joining game") == 0)
        {
            parseMapData();
        }
        if(lastResult == 0)
        {
            phase = PHASE_WAITING_SPAWN;
            statusText = "Press Spawn to enter game";
            canvas.removeCommand(canvas.imCommand);
            canvas.addCommand(canvas.spawnCommand);
            app.playMusic("background", -1, -1L, true);
        }
    }

    /**
     * On success it stores up to three returned text lines as stats name, key and code, then
     * saves. The buffers are emptied either way.
     */
    public int onUploadResult()
    {
        int i = 0;
        if(reportError("Error uploading player stats") == 0)
        {
            if(textLineCount > i)
            {
                app.statsName = textLines[i++];
            }
            if(textLineCount > i)
            {
                app.statsKey = textLines[i++];
            }
            if(textLineCount > i)
            {
                app.specialCode = textLines[i++];
            }
            app.saveGame();
        }
        gameStateLength = 0;
        textLineCount = 0;
        return lastResult;
    }

    /**
     * On success it copies the online totals, from gameState[1] onwards, into slot 6 in a fixed
     * order, stopping where the reply ends. A reply of length 4, for example, fills only games
     * played, score and rank.
     */
    public int onStatsResult()
    {
        int i = 1;
        if(reportError("Error receiving player stats") == 0)
        {
            if(gameStateLength > i)
            {
                gamesPlayed[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                scores[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                onlineRank = gameState[i++];
            }
            if(gameStateLength > i)
            {
                kills[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                damageDealt[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                deaths[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                damageTaken[6] = gameState[i++];
            }
            if(gameStateLength > i)
            {
                timePlayed[6] = gameState[i++];
            }
            app.saveGame();
        }
        gameStateLength = 0;
        textLineCount = 0;
        return lastResult;
    }

    // reads the game state: header, ships, bases, torpedoes, mines, animations, chat, alerts and events, each section closed by 999
    private void parseGameState()
    {
        // Reading starts after the result code. The header gives the turn number, turn length,
        // ready flag, player index, counters, ammunition and respawn countdown.
        int i = 1;
        waitBusy(true);
        lives = gameState[i++];
        roundTicks = gameState[i++];
        if(gameState[i++] == 1)
        {
            ready = true;
        } else
        {
            ready = false;
        }
        playerIndex = gameState[i++];
        enemiesDestroyed = gameState[i++];
        shipsDestroyed = gameState[i++];
        score = gameState[i++];
        rank = gameState[i++];
        torpedoes = gameState[i++];
        mines = gameState[i++];
        modCharges = gameState[i++];
        spawnCountdown = gameState[i++];
        if(gameState[i++] != 999)
        {
            showError(-1, "Error getting game state from server (-1)");
        }
        // Each section is applied only while lastResult is 0, so after a missing marker the rest
        // of the state is ignored.
        if(lastResult == 0)
        {
            // Counts beyond the slot arrays are capped, positions are wrapped to the map, and
            // headings are reduced to 0 to 7.
            shipCount = Math.min(shipSlots, gameState[i++]);
            for(int j = 0; j < shipCount; j++)
            {
                shipUnits[j].team = gameState[i++];
                shipUnits[j].model = gameState[i++];
                shipUnits[j].level = gameState[i++];
                shipUnits[j].mineType = gameState[i++];
                shipUnits[j].kind = gameState[i++];
                shipUnits[j].x = gameState[i++] % mapWidth;
                shipUnits[j].y = gameState[i++] % mapHeight;
                shipUnits[j].heading = Math.abs(gameState[i++]) % 8;
                shipUnits[j].velocityX = gameState[i++];
                shipUnits[j].velocityY = gameState[i++];
                int thrust = gameState[i++];
                shipUnits[j].health = gameState[i++];
                shipUnits[j].active = gameState[i++];
                shipUnits[j].missileCooldown = gameState[i++];
                shipUnits[j].mineCooldown = gameState[i++];
                shipUnits[j].modCooldown = gameState[i++];
                shipUnits[j].modTimer = gameState[i++];
                shipUnits[j].range = gameState[i++];
                shipUnits[j].state = gameState[i++];
                // The thrust sign shows the thrust sprite, or the smaller reverse sprite, for the
                // next two frames.
                if(thrust > 0)
                {
                    shipUnits[j].thrustTimer = 2;
                } else
                if(thrust < 0)
                {
                    shipUnits[j].thrustTimer = -2;
                }
                // A stunned ship only counts down its stun. Otherwise a normal state is kept, and
                // a finished stop (7) returns to 0; for a local player who is still moving, the
                // brake request is renewed. State -1 and the explosion states 1 to 3 freeze the
                // ship at its previous home.
                if(shipUnits[j].stunTicks > 0)
                {
                    shipUnits[j].stunTicks = Math.max(0, shipUnits[j].stunTicks - 1);
                } else
                if(shipUnits[j].state != -1 && (shipUnits[j].state < 1 || shipUnits[j].state > 3))
                {
                    if(shipUnits[j].state == 7)
                    {
                        shipUnits[j].state = 0;
                        if(!multiplayer && j == playerIndex && (shipUnits[j].velocityX != 0 || shipUnits[j].velocityY != 0))
                        {
                            speedInput = 999;
                        }
                    }
                } else
                {
                    shipUnits[j].x = shipUnits[j].homeX;
                    shipUnits[j].y = shipUnits[j].homeY;
                    shipUnits[j].velocityX = 0;
                    shipUnits[j].velocityY = 0;
                }
                if(shipUnits[j].state == -1)
                {
                    shipUnits[j].state = 0;
                }
                // The received position becomes the start of the coming turn, and stateIndex is
                // cleared until stepShip writes a new record.
                shipUnits[j].homeX = shipUnits[j].x;
                shipUnits[j].homeY = shipUnits[j].y;
                shipUnits[j].stateIndex = 0;
                // Collision boxes are kept only in local games, which compute their own
                // collisions.
                if(!multiplayer)
                {
                    shipUnits[j].left = shipUnits[j].x + boxLeft[4];
                    shipUnits[j].top = shipUnits[j].y + boxTop[4];
                    shipUnits[j].right = shipUnits[j].left + boxWidth[4];
                    shipUnits[j].bottom = shipUnits[j].top + boxHeight[4];
                }
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-2, "Error getting game state from server (-2)");
        }
        if(lastResult == 0)
        {
            int count = Math.min(baseCount, gameState[i++]);
            for(int j = 0; j < count; j++)
            {
                baseUnits[j].health = gameState[i++];
                baseUnits[j].active = gameState[i++];
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-3, "Error getting game state from server (-3)");
        }
        if(lastResult == 0)
        {
            missileCount = Math.min(missileSlots, gameState[i++]);
            for(int j = 0; j < missileCount; j++)
            {
                missiles[j].x = gameState[i++] % mapWidth;
                missiles[j].y = gameState[i++] % mapHeight;
                missiles[j].heading = Math.abs(gameState[i++]) % 8;
                missiles[j].velocityX = gameState[i++];
                missiles[j].velocityY = gameState[i++];
                missiles[j].range = gameState[i++];
                missiles[j].remaining = gameState[i++];
                missiles[j].state = gameState[i++];
                missiles[j].homeX = missiles[j].x;
                missiles[j].homeY = missiles[j].y;
                missiles[j].active = 0;
                missiles[j].stateIndex = 0;
                if(!multiplayer)
                {
                    missiles[j].left = missiles[j].x + boxLeft[5 + missiles[j].heading];
                    missiles[j].top = missiles[j].y + boxTop[5 + missiles[j].heading];
                    missiles[j].right = missiles[j].left + boxWidth[5 + missiles[j].heading];
                    missiles[j].bottom = missiles[j].top + boxHeight[5 + missiles[j].heading];
                    // A record whose state is -1 is dropped: the count is reduced and the same
                    // slot is read again, so the next record takes its place.
                    if(missiles[j].state == -1)
                    {
                        missileCount--;
                        j--;
                    }
                }
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-4, "Error getting game state from server (-4)");
        }
        if(lastResult == 0)
        {
            mineCount = Math.min(mineSlots, gameState[i++]);
            for(int j = 0; j < mineCount; j++)
            {
                mineUnits[j].x = gameState[i++] % mapWidth;
                mineUnits[j].y = gameState[i++] % mapHeight;
                mineUnits[j].heading = Math.abs(gameState[i++]) % 8;
                mineUnits[j].velocityX = gameState[i++];
                mineUnits[j].velocityY = gameState[i++];
                mineUnits[j].range = gameState[i++];
                mineUnits[j].remaining = gameState[i++];
                mineUnits[j].state = gameState[i++];
                mineUnits[j].homeX = mineUnits[j].x;
                mineUnits[j].homeY = mineUnits[j].y;
                mineUnits[j].active = 0;
                mineUnits[j].stateIndex = 0;
                if(!multiplayer)
                {
                    mineUnits[j].left = mineUnits[j].x + boxLeft[3];
                    mineUnits[j].top = mineUnits[j].y + boxTop[3];
                    mineUnits[j].right = mineUnits[j].left + boxWidth[3];
                    mineUnits[j].bottom = mineUnits[j].top + boxHeight[3];
                    if(mineUnits[j].state == -1)
                    {
                        mineCount--;
                        j--;
                    }
                }
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-5, "Error getting game state from server (-5)");
        }
        if(lastResult == 0)
        {
            explosionCount = Math.min(explosionSlots, gameState[i++]);
            for(int j = 0; j < explosionCount; j++)
            {
                explosions[j].x = gameState[i++] % mapWidth;
                explosions[j].y = gameState[i++] % mapHeight;
                explosions[j].left = gameState[i++];
                explosions[j].top = gameState[i++];
                explosions[j].model = gameState[i++];
                explosions[j].right = gameState[i++];
                explosions[j].bottom = gameState[i++];
                explosions[j].modTimer = gameState[i++];
                explosions[j].kind = gameState[i++];
                explosions[j].velocityX = gameState[i++];
                explosions[j].velocityY = gameState[i++];
                explosions[j].range = gameState[i++];
                explosions[j].homeX = explosions[j].x;
                explosions[j].homeY = explosions[j].y;
                explosions[j].active = 1;
                explosions[j].stateIndex = 0;
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-6, "Error getting game state from server (-6)");
        }
        // Only the first chat line is shown.
        if(lastResult == 0)
        {
            chatCount = gameState[i++];
            if(chatCount > 0)
            {
                message = textLines[0];
            } else
            {
                message = "";
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-7, "Error getting game state from server (-7)");
        }
        if(lastResult == 0)
        {
            alertCount = gameState[i++];
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-8, "Error getting game state from server (-8)");
        }
        if(lastResult == 0)
        {
            // At most 50 events are kept, matching the buffer size.
            eventCount = Math.min(gameState[i++], 50);
            for(int j = 0; j < eventCount; j++)
            {
                eventTimes[j] = gameState[i++];
                eventType[j] = gameState[i++];
                eventTarget[j] = gameState[i++];
                eventValue[j] = gameState[i++];
            }
        }
        if(gameState[i++] != 999 && lastResult == 0)
        {
            showError(-9, "Error getting game state from server (-9)");
        }
        // The buffers are emptied and the busy flag released, so the next state can be written.
        gameStateLength = 0;
        textLineCount = 0;
        waitingForServer = false;
        // For example, a player velocity of (12, -4) gives speed step 4.
        speedLevel = speedToStep(Math.max(Math.abs(shipUnits[playerIndex].velocityX), Math.abs(shipUnits[playerIndex].velocityY)));
        if(multiplayer && spawnCountdown == 0)
        {
            updateRespawn();
        }
        if(lastResult == 0 && phase == PHASE_SPAWNING)
        {
            phase = PHASE_PLAYING;
        }
        noSignalTicks = 0L;
        nextCycleStart = -1L;
        // The message sound plays only when messages appear after a turn without any; otherwise a
        // thrusting player hears the thrust sound.
        if(chatCount + alertCount > 0 && pendingSound.length() == 0 && lastMessageTotal == 0)
        {
            pendingSound = "message";
            soundDelay = 1000;
        } else
        if(shipUnits[playerIndex].thrustTimer != 0 && pendingSound.length() == 0)
        {
            pendingSound = "thrust";
            soundDelay = 500;
        }
        if(pendingSound.length() != 0)
        {
            app.playMusic(pendingSound, 1, soundDelay, false);
            pendingSound = "";
        }
        lastMessageTotal = chatCount + alertCount;
    }

    /**
     * Reads the map reply: ship limits, turn length, slot counts, flags and map size, then the
     * walls, camouflage fields and bases. It allocates fresh unit arrays for ships, animations,
     * torpedoes, mines and effects. The local game's 4 ships and 16 torpedo and 16 mine slots give
     * 40 effect slots.
     */
    private void parseMapData()
    {
        int i = 1;
        wallCount = 0;
        camouflageCount = 0;
        baseCount = 0;
        maxSpeed = gameState[i++];
        maxSpeedChange = gameState[i++];
        maxHealth = gameState[i++];
        maxTorpedoes = gameState[i++];
        maxMines = gameState[i++];
        maxModCharges = gameState[i++];
        roundTicks = gameState[i++];
        // Negative counts become 0, so the arrays can still be allocated.
        shipSlots = Math.max(0, gameState[i++]);
        explosionSlots = Math.max(0, gameState[i++]);
        missileSlots = Math.max(0, gameState[i++]);
        mineSlots = Math.max(0, gameState[i++]);
        effectSlots = missileSlots + mineSlots + 2 * shipSlots;
        mapFlags = gameState[i++];
        mapWidth = gameState[i++];
        mapHeight = gameState[i++];
        wallCount = Math.max(0, gameState[i++]);
        walls = new Unit[wallCount];
        for(int j = 0; j < wallCount; j++)
        {
            walls[j] = new Unit();
        }

        camouflageCount = Math.max(0, gameState[i++]);
        camouflageUnits = new Unit[camouflageCount];
        for(int j = 0; j < camouflageCount; j++)
        {
            camouflageUnits[j] = new Unit();
        }

        baseCount = Math.max(0, gameState[i++]);
        baseUnits = new Unit[baseCount];
        for(int j = 0; j < baseCount; j++)
        {
            baseUnits[j] = new Unit();
        }

        for(int j = 0; j < wallCount; j++)
        {
            walls[j].x = gameState[i++];
            walls[j].y = gameState[i++];
            walls[j].left = walls[j].x + boxLeft[0];
            walls[j].top = walls[j].y + boxTop[0];
            walls[j].right = walls[j].left + boxWidth[0];
            walls[j].bottom = walls[j].top + boxHeight[0];
        }

        for(int j = 0; j < camouflageCount; j++)
        {
            camouflageUnits[j].x = gameState[i++];
            camouflageUnits[j].y = gameState[i++];
            camouflageUnits[j].left = camouflageUnits[j].x + boxLeft[1];
            camouflageUnits[j].top = camouflageUnits[j].x + boxTop[1];
            camouflageUnits[j].right = camouflageUnits[j].left + boxWidth[1];
            camouflageUnits[j].bottom = camouflageUnits[j].top + boxHeight[1];
        }

        for(int j = 0; j < baseCount; j++)
        {
            baseUnits[j].x = gameState[i++];
            baseUnits[j].y = gameState[i++];
            baseUnits[j].team = gameState[i++];
            baseUnits[j].active = 1;
            baseUnits[j].left = baseUnits[j].x + boxLeft[2];
            baseUnits[j].top = baseUnits[j].y + boxTop[2];
            baseUnits[j].right = baseUnits[j].left + boxWidth[2];
            baseUnits[j].bottom = baseUnits[j].top + boxHeight[2];
        }

        shipUnits = new Unit[shipSlots];
        for(int j = 0; j < shipSlots; j++)
        {
            shipUnits[j] = new Unit();
        }

        explosions = new Unit[explosionSlots];
        for(int j = 0; j < explosionSlots; j++)
        {
            explosions[j] = new Unit();
        }

        missiles = new Unit[missileSlots];
        for(int j = 0; j < missileSlots; j++)
        {
            missiles[j] = new Unit();
        }

        mineUnits = new Unit[mineSlots];
        for(int j = 0; j < mineSlots; j++)
        {
            mineUnits[j] = new Unit();
        }

        effects = new Unit[effectSlots];
        for(int j = 0; j < effectSlots; j++)
        {
            effects[j] = new Unit();
            effects[j].heading = 0;
        }

        gameStateLength = 0;
        textLineCount = 0;
    }

    // puts the unit at a random free place on the map
    private void initUnit(Unit unit)
    {
        // Makes up to 100 random tries. Each tests a box 10 pixels larger than a ship on every
        // side against walls, bases and other ships. After 100 failures, the last try is kept.
        boolean placed = false;
        int tries = 100;
        unit.velocityX = 0;
        unit.velocityY = 0;
        while(!placed)
        {
            int left = tries;
            tries = left - 1;
            if(left <= 0)
            {
                break;
            }
            unit.x = Math.abs(ValvaTec.random.nextInt()) % mapWidth - 1;
            unit.y = Math.abs(ValvaTec.random.nextInt()) % mapHeight - 1;
            unit.left = unit.x - 10;
            unit.top = unit.y - 10;
            unit.right = unit.left + 44;
            unit.bottom = unit.top + 44;
            placed = true;
            for(int i = 0; i < wallCount && placed; i++)
            {
                if(collides(unit, walls[i]))
                {
                    placed = false;
                }
            }

            for(int i = 0; i < baseCount && placed; i++)
            {
                if(collides(unit, baseUnits[i]))
                {
                    placed = false;
                }
            }

            for(int i = 0; i < shipCount; i++)
            {
                if(unit != shipUnits[i] && collides(unit, shipUnits[i]))
                {
                    placed = false;
                }
            }

        }
        // The new place becomes the start of the turn, and dockTimer 30000 keeps a fresh ship from
        // docking for 30 seconds.
        unit.homeX = unit.x;
        unit.homeY = unit.y;
        unit.state = 0;
        unit.dockTimer = 30000;
        unit.thrustTimer = 0;
    }

    /**
     * Runs on the game thread after the Spawn command. Multiplayer asks the server. A local game
     * either repositions and refills the player's ship and simulates a turn, after the first
     * spawn, or builds the opening state; it then handles the result.
     */
    private void beginSpawn()
    {
        phase = PHASE_SPAWNING;
        statusText = "Spawning|...";
        canvas.removeCommand(canvas.spawnCommand);
        if(multiplayer)
        {
            app.serverThread.submitRequest(gameArgs + "1", ServerRequestThread.CALLBACK_SPAWN);
        } else
        {
            gameStateLength = 0;
            textLineCount = 0;
            // lives holds the last turn number, so 0 means no local state has been built yet.
            if(lives > 0)
            {
                initUnit(shipUnits[playerIndex]);
                shipUnits[playerIndex].health = maxHealth;
                torpedoes = maxTorpedoes;
                mines = maxMines;
                modCharges = maxModCharges;
                accumulateTime();
                sendTurn(0, 0, -1);
            } else
            {
                // first spawn: build the opening game state locally with the player and three opponents
                gameState[gameStateLength++] = 0;
                // Header: turn 0, the map's turn length, ready, player index 0, counters, rank and
                // full ammunition, with countdown -1. Then come 999 and the ship count of 4.
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = roundTicks;
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = enemiesDestroyed;
                gameState[gameStateLength++] = shipsDestroyed;
                gameState[gameStateLength++] = score;
                gameState[gameStateLength++] = onlineRank;
                gameState[gameStateLength++] = maxTorpedoes;
                gameState[gameStateLength++] = maxMines;
                gameState[gameStateLength++] = maxModCharges;
                gameState[gameStateLength++] = -1;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 4;
                // Player record: team 0, model 1, level from powerType, mineType, kind from
                // modType, a random free place and heading 6. The ship starts still, with full
                // health, no cooldowns, range -1 and state 0.
                initUnit(shipUnits[0]);
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = powerType;
                gameState[gameStateLength++] = mineType;
                gameState[gameStateLength++] = modType;
                gameState[gameStateLength++] = shipUnits[0].x;
                gameState[gameStateLength++] = shipUnits[0].y;
                gameState[gameStateLength++] = 6;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = maxHealth;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = -1;
                gameState[gameStateLength++] = 0;
                // Each opponent is team 1 with its own model, level, mine type and kind, 100
                // health, and a random speed step 0 to 4 along scratchUnit's heading.
                initUnit(scratchUnit);
                setVelocity(scratchUnit, Math.abs(ValvaTec.random.nextInt()) % 5, 4, true);
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 2;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = scratchUnit.x;
                gameState[gameStateLength++] = scratchUnit.y;
                gameState[gameStateLength++] = scratchUnit.heading;
                gameState[gameStateLength++] = scratchUnit.velocityX;
                gameState[gameStateLength++] = scratchUnit.velocityY;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 100;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = -1;
                gameState[gameStateLength++] = 0;
                initUnit(scratchUnit);
                setVelocity(scratchUnit, Math.abs(ValvaTec.random.nextInt()) % 5, 4, true);
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 3;
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = scratchUnit.x;
                gameState[gameStateLength++] = scratchUnit.y;
                gameState[gameStateLength++] = scratchUnit.heading;
                gameState[gameStateLength++] = scratchUnit.velocityX;
                gameState[gameStateLength++] = scratchUnit.velocityY;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 100;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = -1;
                gameState[gameStateLength++] = 0;
                initUnit(scratchUnit);
                setVelocity(scratchUnit, Math.abs(ValvaTec.random.nextInt()) % 5, 4, true);
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 4;
                gameState[gameStateLength++] = 2;
                gameState[gameStateLength++] = 1;
                gameState[gameStateLength++] = 3;
                gameState[gameStateLength++] = scratchUnit.x;
                gameState[gameStateLength++] = scratchUnit.y;
                gameState[gameStateLength++] = scratchUnit.heading;
                gameState[gameStateLength++] = scratchUnit.velocityX;
                gameState[gameStateLength++] = scratchUnit.velocityY;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 100;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = -1;
                gameState[gameStateLength++] = 0;
                // Closes the ship section and writes empty base, torpedo, mine, animation, chat,
                // alert and event sections, each as count 0 followed by a 999 marker.
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
                gameState[gameStateLength++] = 0;
                gameState[gameStateLength++] = 999;
            }
            // Local results are handled at once, on this thread.
            onSpawnResult();
        }
    }

    /**
     * Starts joining. Multiplayer sends the chosen powers and the version to the server; a local
     * game writes a map reply directly and handles it as if it came from the server.
     */
    private void beginJoin()
    {
        phase = PHASE_JOINING;
        statusText = "Joining game|...";
        if(multiplayer)
        {
            app.serverThread.submitRequest(gameArgs + "0|" + powerType + "|" + modType + "|" + mineType + "|" + ValvaTec.version + "~", ServerRequestThread.CALLBACK_JOIN);
        } else
        {
            statusText = "Building map|...";
            gameStateLength = 0;
            textLineCount = 0;
            gameState[gameStateLength++] = 0;
            // Local limits by powerType: 2 gives speed step 5 instead of 4, 1 gives 150 health,
            // and 0 gives 12 torpedoes and 8 mines instead of 8 and 4. The guided mod gives two
            // charges instead of one.
            if(powerType == 2)
            {
                gameState[gameStateLength++] = 5;
            } else
            {
                gameState[gameStateLength++] = 4;
            }
            gameState[gameStateLength++] = 2;
            if(powerType == 1)
            {
                gameState[gameStateLength++] = 150;
            } else
            {
                gameState[gameStateLength++] = 100;
            }
            if(powerType == 0)
            {
                gameState[gameStateLength++] = 12;
                gameState[gameStateLength++] = 8;
            } else
            {
                gameState[gameStateLength++] = 8;
                gameState[gameStateLength++] = 4;
            }
            if(modType == MOD_GUIDED)
            {
                gameState[gameStateLength++] = 2;
            } else
            {
                gameState[gameStateLength++] = 1;
            }
            // Turn length 500 ms, 4 ship slots, no server animations, 16 torpedo and 16 mine
            // slots, and map flags 0; the chosen map follows.
            gameState[gameStateLength++] = 500;
            gameState[gameStateLength++] = 4;
            gameState[gameStateLength++] = 0;
            gameState[gameStateLength++] = 16;
            gameState[gameStateLength++] = 16;
            gameState[gameStateLength++] = 0;
            if(useDefaultMap)
            {
                for(int i = 0; i < defaultMap.length; i++)
                {
                    gameState[gameStateLength++] = defaultMap[i];
                }

            } else
            {
                for(int i = 0; i < alternateMap.length; i++)
                {
                    gameState[gameStateLength++] = alternateMap[i];
                }

            }
            onJoinResult();
        }
    }

    /**
     * Only multiplayer games tell the server about a quit.
     */
    private void sendQuit()
    {
        if(multiplayer)
        {
            app.serverThread.submitRequest(gameArgs + "3", -1);
        }
    }

    /**
     * Sends the pending input as one turn and clears it, so each input counts for one turn only.
     * Weapon actions are shifted by 4 to 0 to 2. Multiplayer sends a type 2 request with the next
     * turn number; a local game simulates the turn into gameState at once.
     */
    private void sendAction(int speed, int turn, int action)
    {
        commandsActive = false;
        if(action != -1)
        {
            action -= 4;
        }
        speedInput = 0;
        turnInput = 0;
        activeAction = -1;
        commandsActive = true;
        if(multiplayer)
        {
            app.serverThread.submitRequest(gameArgs + "2|" + (lives + 1) + "|" + speed + "|" + turn + "|" + action, ServerRequestThread.CALLBACK_TURN);
        } else
        {
            sendTurn(speed, turn, action);
        }
        lastCommandTime = System.currentTimeMillis();
    }

    // index of the speed table entry, signed like the velocity
    private int speedToStep(int i)
    {
        // Velocities not in the table give 0: 12 gives 4, -12 gives -4 and 10 gives 0.
        int step = 0;
        for(int j = 0; j < 7; j++)
        {
            if(speedTable[j] == Math.abs(i))
            {
                if(i > 0)
                {
                    step = j;
                } else
                {
                    step = -j;
                }
            }
        }

        return step;
    }

    /**
     * Returns the signed throttle that, applied along the heading, brings the velocity steps
     * towards zero, at most 2, or 0 if the heading does not oppose the motion. Headings 0 and 4
     * act on x, 2 and 6 on y, and the diagonals need steps whose signs match that diagonal. For
     * example, stepX 3 with heading 0 gives -2.
     */
    private int computeMove(int stepX, int stepY, int heading)
    {
        int result = 0;
        if(heading != 0 && heading != 4 || Math.abs(stepX) <= 0)
        {
            if(heading != 2 && heading != 6 || Math.abs(stepY) <= 0)
            {
                if(heading != 1 && heading != 5 || (stepY <= 0 || stepX <= 0) && (stepY >= 0 || stepX >= 0))
                {
                    if((heading == 3 || heading == 7) && (stepY > 0 && stepX < 0 || stepY < 0 && stepX > 0))
                    {
                        result = Math.min(2, Math.min(Math.abs(stepX), Math.abs(stepY)));
                        if(stepY > 0 && heading == 3 || stepY < 0 && heading == 7)
                        {
                            result = -result;
                        }
                    }
                } else
                {
                    result = Math.min(2, Math.min(Math.abs(stepX), Math.abs(stepY)));
                    if(stepY > 0 && heading == 1 || stepY < 0 && heading == 5)
                    {
                        result = -result;
                    }
                }
            } else
            {
                result = Math.min(2, Math.abs(stepY));
                if(stepY > 0 && heading == 2 || stepY < 0 && heading == 6)
                {
                    result = -result;
                }
            }
        } else
        {
            result = Math.min(2, Math.abs(stepX));
            if(stepX > 0 && heading == 0 || stepX < 0 && heading == 4)
            {
                result = -result;
            }
        }
        return result;
    }

    // finds a heading next to the unit's one along which it can brake
    private void planEvade(Unit unit, Unit unit1)
    {
        // Tries the unit's heading, then one step up and one step down. unit1 gets the first
        // heading that can brake, with its throttle in velocityX, or the last heading tried with
        // 0.
        int stepX = speedToStep(unit.velocityX);
        int stepY = speedToStep(unit.velocityY);
        unit1.heading = unit.heading;
        unit1.velocityX = computeMove(stepX, stepY, unit1.heading);
        if(unit1.velocityX == 0)
        {
            unit1.heading = (unit.heading + 1) % 8;
            unit1.velocityX = computeMove(stepX, stepY, unit1.heading);
            if(unit1.velocityX == 0)
            {
                unit1.heading = (unit.heading + 7) % 8;
                unit1.velocityX = computeMove(stepX, stepY, unit1.heading);
            }
        }
    }

    /**
     * Sets velocity from a throttle i limited to ±j steps. With flag set the speed is absolute:
     * step |i| along the heading on each moving axis. Without it, i is added to the current steps
     * along the heading, and each axis is clamped to ±j and turned back into speed. Heading 1,
     * velocity (12, 0), i 1 and j 4 give steps (5, 1), clamped to (4, 1), so velocity (12, 2).
     */
    private void setVelocity(Unit unit, int i, int j, boolean flag)
    {
        int step = Math.max(-j, Math.min(j, i));
        int stepX = 0;
        int stepY = 0;
        if(!flag)
        {
            stepX = speedToStep(unit.velocityX);
            stepY = speedToStep(unit.velocityY);
        } else
        {
            step = Math.abs(step);
        }
        unit.velocityX = 0;
        unit.velocityY = 0;
        switch(unit.heading)
        {
        case 0:
            if(flag)
            {
                unit.velocityX = speedTable[step];
                break;
            }
            stepX += i;
            break;

        case 1:
            if(flag)
            {
                unit.velocityX = speedTable[step];
                unit.velocityY = speedTable[step];
                break;
            }
            stepX += i;
            stepY += i;
            break;

        case 2:
            if(flag)
            {
                unit.velocityY = speedTable[step];
                break;
            }
            stepY += i;
            break;

        case 3:
            if(flag)
            {
                unit.velocityX = -speedTable[step];
                unit.velocityY = speedTable[step];
                break;
            }
            stepX -= i;
            stepY += i;
            break;

        case 4:
            if(flag)
            {
                unit.velocityX = -speedTable[step];
                break;
            }
            stepX -= i;
            break;

        case 5:
            if(flag)
            {
                unit.velocityX = -speedTable[step];
                unit.velocityY = -speedTable[step];
                break;
            }
            stepX -= i;
            stepY -= i;
            break;

        case 6:
            if(flag)
            {
                unit.velocityY = -speedTable[step];
                break;
            }
            stepY -= i;
            break;

        case 7:
            if(flag)
            {
                unit.velocityX = speedTable[step];
                unit.velocityY = -speedTable[step];
                break;
            }
            stepX += i;
            stepY -= i;
            break;

        default:
            break;
        }
        if(!flag)
        {
            int clampedX = Math.max(-j, Math.min(j, stepX));
            int clampedY = Math.max(-j, Math.min(j, stepY));
            unit.velocityX = speedTable[Math.abs(clampedX)];
            unit.velocityY = speedTable[Math.abs(clampedY)];
            if(clampedX < 0)
            {
                unit.velocityX = -unit.velocityX;
            }
            if(clampedY < 0)
            {
                unit.velocityY = -unit.velocityY;
            }
        }
    }

    /**
     * Writes into unit1 where the unit will be at the end of the turn, wrapped to the map; home x
     * 100 with velocity 24 and 500 ms turns gives 112.
     */
    private void predictPosition(Unit unit, Unit unit1)
    {
        unit1.x = (unit.homeX + (unit.velocityX * roundTicks) / 1000 + mapWidth) % mapWidth;
        unit1.y = (unit.homeY + (unit.velocityY * roundTicks) / 1000 + mapHeight) % mapHeight;
    }

    // writes a new torpedo or mine record; with a team given it homes on the nearest enemy ship
    private void encodeFire(int x, int y, int heading, int speed, int range, int ownerTeam)
    {
        int vx = 0;
        int vy = 0;
        int target = 0;
        // Start offset from the firer's top-left for each heading; the same speed is used on each
        // moving axis.
        switch(heading)
        {
        case 0:
            x += 24;
            y += 8;
            vx = speed;
            break;

        case 1:
            x += 20;
            y += 20;
            vx = speed;
            vy = speed;
            break;

        case 2:
            x += 8;
            y += 22;
            vy = speed;
            break;

        case 3:
            x -= 3;
            y += 20;
            vx = -speed;
            vy = speed;
            break;

        case 4:
            x -= 8;
            y += 8;
            vx = -speed;
            break;

        case 5:
            x--;
            y -= 5;
            vx = -speed;
            vy = -speed;
            break;

        case 6:
            x += 8;
            y -= 5;
            vy = -speed;
            break;

        case 7:
            x += 18;
            y -= 5;
            vx = speed;
            vy = -speed;
            break;

        default:
            break;
        }
        // Homing picks the enemy ship whose centre is nearest by squared wrapped distance, stores
        // its index + 1 as the target and raises the range to 600.
        if(ownerTeam != -1)
        {
            int best = 0;
            for(int i = 0; i < shipCount; i++)
            {
                if(shipUnits[i].team != ownerTeam)
                {
                    int dx = (shipUnits[i].x + 12) % mapWidth - (x + 4) % mapWidth;
                    int dy = (shipUnits[i].y + 12) % mapHeight - (y + 4) % mapHeight;
                    if(Math.abs(dx) > mapWidth / 2)
                    {
                        if(dx < 0)
                        {
                            dx += mapWidth;
                        } else
                        {
                            dx -= mapWidth;
                        }
                    }
                    if(Math.abs(dy) > mapHeight / 2)
                    {
                        if(dy < 0)
                        {
                            dy += mapHeight;
                        } else
                        {
                            dy -= mapHeight;
                        }
                    }
                    if(best == 0 || dx * dx + dy * dy < best)
                    {
                        best = dx * dx + dy * dy;
                        target = i + 1;
                        range = 600;
                    }
                }
            }

        }
        // Record fields: x, y, heading, velocity, range -1 for unlimited stepping, the distance
        // left, and the target.
        gameState[gameStateLength++] = x;
        gameState[gameStateLength++] = y;
        gameState[gameStateLength++] = heading;
        gameState[gameStateLength++] = vx;
        gameState[gameStateLength++] = vy;
        gameState[gameStateLength++] = -1;
        gameState[gameStateLength++] = range;
        gameState[gameStateLength++] = target;
    }

    /**
     * Gives a heading index from the signs alone: 0 is +x, 1 is +x +y, 2 is +y, and so on up to 7
     * for +x -y. A zero vector gives -1.
     */
    private int directionIndex(int i, int j)
    {
        int direction = -1;
        if(i == 0 && j > 0)
        {
            direction = 2;
        } else
        if(i == 0 && j < 0)
        {
            direction = 6;
        } else
        if(i > 0 && j == 0)
        {
            direction = 0;
        } else
        if(i < 0 && j == 0)
        {
            direction = 4;
        } else
        if(i > 0 && j > 0)
        {
            direction = 1;
        } else
        if(i > 0 && j < 0)
        {
            direction = 7;
        } else
        if(i < 0 && j > 0)
        {
            direction = 3;
        } else
        if(i < 0 && j < 0)
        {
            direction = 5;
        }
        return direction;
    }

    // stores in scratchUnit the wrapped distance to the target, its direction and the heading turned one step towards it
    private void moveTo(int i, int j, int k, int l, int heading)
    {
        int startHeading = heading;
        // Distance from (k, l) to (i, j), taken the short way round the wrapped map; offsets under
        // 8 pixels are treated as 0.
        int dx = i % mapWidth - k % mapWidth;
        int dy = j % mapHeight - l % mapHeight;
        if(Math.abs(dx) > mapWidth / 2)
        {
            if(dx < 0)
            {
                dx += mapWidth;
            } else
            {
                dx -= mapWidth;
            }
        }
        if(Math.abs(dy) > mapHeight / 2)
        {
            if(dy < 0)
            {
                dy += mapHeight;
            } else
            {
                dy -= mapHeight;
            }
        }
        if(Math.abs(dx) < 8)
        {
            dx = 0;
        }
        if(Math.abs(dy) < 8)
        {
            dy = 0;
        }
        int direction = directionIndex(dx, dy);
        if(direction == -1)
        {
            direction = heading;
        }
        scratchUnit.state = direction;
        // Turns one step the shorter way: up when counting up is shorter, otherwise down, so a
        // difference of 4 turns down. Heading 0 towards direction 3 becomes 1; towards direction 6
        // it becomes 7.
        if(direction != heading)
        {
            int turnLeft = 0;
            int turnRight = 0;
            int counterClockwise;
            int clockwise;
            if(direction < heading)
            {
                counterClockwise = heading - direction;
                clockwise = 8 - counterClockwise;
            } else
            {
                clockwise = direction - heading;
                counterClockwise = 8 - clockwise;
            }
            if(clockwise < counterClockwise)
            {
                heading = (heading + 1) % 8;
            } else
            {
                heading = (heading + 7) % 8;
            }
        }
        scratchUnit.x = dx;
        scratchUnit.y = dy;
        scratchUnit.heading = heading;
    }

    /**
     * Writes next-turn records for the torpedoes or mines still in flight (range -1) and returns
     * how many it wrote. Spent ones are left out, which removes them. Each record starts at the
     * predicted end position, and stateIndex is pointed at its state field.
     */
    private int encodeMissiles(Unit aunit[], int l)
    {
        int written = 0;
        for(int i = 0; i < l; i++)
        {
            int vx = aunit[i].velocityX;
            int vy = aunit[i].velocityY;
            int heading = aunit[i].heading;
            predictPosition(aunit[i], scratchUnit);
            int x = scratchUnit.x;
            int y = scratchUnit.y;
            if(aunit[i].range == -1)
            {
                // Distance left after this turn; speed 24 over 500 ms takes 12 from 96.
                int remaining = aunit[i].remaining - (Math.max(Math.abs(aunit[i].velocityX), Math.abs(Math.abs(aunit[i].velocityY))) * roundTicks) / 1000;
                int range = -1;
                // A homing unit turns one step towards its target's new record position and is set
                // to full speed, step 6. The target's record must already be written, and sendTurn
                // writes the ships first.
                if(aunit[i].state > 0)
                {
                    int target = aunit[i].state - 1;
                    moveTo(gameState[shipUnits[target].stateIndex - 13] + 12, gameState[shipUnits[target].stateIndex - 12] + 12, x + 4, y + 4, heading);
                    int oldVx = aunit[i].velocityX;
                    int oldVy = aunit[i].velocityY;
                    heading = scratchUnit.heading;
                    setVelocity(scratchUnit, 6, 6, true);
                    if(Math.abs(oldVy) > 24 && Math.abs(oldVx) < 24)
                    {
                        scratchUnit.velocityX = oldVx / 2;
                    } else
                    if(Math.abs(oldVx) > 24 && Math.abs(oldVy) < 24)
                    {
                        scratchUnit.velocityY = oldVy / 2;
                    }
                    vx = scratchUnit.velocityX;
                    vy = scratchUnit.velocityY;
                } else
                if(remaining < 0)
                {
                    // An unguided unit that would overshoot gets its last distance as range, so
                    // stepUnit stops it there. One with exactly 0 left gets range 0 and ends at
                    // once.
                    remaining = aunit[i].remaining;
                    range = aunit[i].remaining;
                } else
                if(remaining == 0)
                {
                    range = 0;
                }
                gameState[gameStateLength++] = x;
                gameState[gameStateLength++] = y;
                gameState[gameStateLength++] = heading;
                gameState[gameStateLength++] = vx;
                gameState[gameStateLength++] = vy;
                gameState[gameStateLength++] = range;
                gameState[gameStateLength++] = remaining;
                aunit[i].stateIndex = gameStateLength;
                gameState[gameStateLength++] = aunit[i].state;
                written++;
            }
        }

        return written;
    }

    /**
     * Counts down the respawn delay, one call per turn. From -1 it starts at 8 and drops straight
     * to 7. On reaching 0 it shows the spawn prompt, or when paused makes the pause return to it,
     * and then resets to -1. The prompt therefore comes on the ninth call.
     */
    private void updateRespawn()
    {
        if(spawnCountdown == -1)
        {
            spawnCountdown = 8;
        } else
        if(spawnCountdown == 0)
        {
            if(phase == PHASE_PAUSED)
            {
                savedState = PHASE_WAITING_SPAWN;
            } else
            {
                phase = PHASE_WAITING_SPAWN;
                statusText = "Press Spawn to enter game";
                app.playMusic("background", -1, -1L, true);
                canvas.removeCommand(canvas.imCommand);
                canvas.removeCommand(canvas.okCommand);
                canvas.removeCommand(canvas.cancelCommand);
                canvas.removeCommand(canvas.menuCommand);
                canvas.addCommand(canvas.spawnCommand);
                canvas.addCommand(canvas.menuCommand);
            }
        }
        spawnCountdown = Math.max(-1, spawnCountdown - 1);
    }

    // drops one mine behind the unit, or two to its sides
    private int encodeBase(Unit unit, int l)
    {
        // Position and heading come from the ship's record for this turn. Mines move at speed 4
        // for 16 pixels, and the return value is the count plus one or two.
        if(unit.mineType == 0)
        {
            encodeFire(gameState[unit.stateIndex - 13], gameState[unit.stateIndex - 12], (gameState[unit.stateIndex - 11] + 4) % 8, 4, 16, -1);
        } else
        {
            encodeFire(gameState[unit.stateIndex - 13], gameState[unit.stateIndex - 12], (gameState[unit.stateIndex - 11] + 2) % 8, 4, 16, -1);
            encodeFire(gameState[unit.stateIndex - 13], gameState[unit.stateIndex - 12], (gameState[unit.stateIndex - 11] + 6) % 8, 4, 16, -1);
            l++;
        }
        l++;
        return l;
    }

    /**
     * Adds one torpedo at speed 24 with 96 pixels of range; it homes while a guided mod (kind 1)
     * is running.
     */
    private int encodeMissileFire(Unit unit, int l)
    {
        if(unit.kind == 1 && unit.modTimer > 0)
        {
            encodeFire(gameState[unit.stateIndex - 13], gameState[unit.stateIndex - 12], gameState[unit.stateIndex - 11], 24, 96, unit.team);
        } else
        {
            encodeFire(gameState[unit.stateIndex - 13], gameState[unit.stateIndex - 12], gameState[unit.stateIndex - 11], 24, 96, -1);
        }
        l++;
        return l;
    }

    /**
     * AI check for laying mines. The player must be within 48 pixels on both axes of the ship's
     * centre, in the sector behind it (or beside it for side mines), and not moving in that
     * direction. A box 36 pixels larger than the ship must then be free of walls.
     */
    private boolean canLayMine(Unit unit)
    {
        boolean flag = false;
        int i = 0;
        moveTo(gameState[shipUnits[playerIndex].stateIndex - 13] + 12, gameState[shipUnits[playerIndex].stateIndex - 12] + 12, gameState[unit.stateIndex - 13] + 12, gameState[unit.stateIndex - 12] + 12, gameState[unit.stateIndex - 11]);
        if(Math.abs(scratchUnit.x) < 48 && Math.abs(scratchUnit.y) < 48)
        {
            int behind = (gameState[unit.stateIndex - 11] + 4) % 8;
            int side = (gameState[unit.stateIndex - 11] + 2) % 8;
            int otherSide = (gameState[unit.stateIndex - 11] + 6) % 8;
            int playerDirection = directionIndex(gameState[shipUnits[playerIndex].stateIndex - 10], gameState[shipUnits[playerIndex].stateIndex - 9]);
            if(unit.mineType == 0)
            {
                if(playerDirection != behind && (behind == scratchUnit.state || (behind + 1) % 8 == scratchUnit.state || (behind + 7) % 8 == scratchUnit.state))
                {
                    flag = true;
                }
            } else
            if(playerDirection != side && playerDirection != otherSide)
            {
                if(side != scratchUnit.state && (side + 1) % 8 != scratchUnit.state && (side + 7) % 8 != scratchUnit.state)
                {
                    if(otherSide == scratchUnit.state || (otherSide + 1) % 8 == scratchUnit.state || (otherSide + 7) % 8 == scratchUnit.state)
                    {
                        flag = true;
                    }
                } else
                {
                    flag = true;
                }
            }
        }
        if(flag)
        {
            scratchUnit.left = unit.left - 36;
            scratchUnit.right = unit.right + 36;
            scratchUnit.top = unit.top - 36;
            scratchUnit.bottom = unit.bottom + 36;
            for(int j = 0; j < wallCount; j++)
            {
                if(collides(scratchUnit, walls[j]))
                {
                    flag = false;
                    j = wallCount;
                }
            }

        }
        return flag;
    }

    /**
     * AI check for torpedoes: true if the player is within 96 pixels on both axes and lies in the
     * direction of the ship's heading. Otherwise, if the ship has neither turned nor thrust this
     * turn, its record heading is turned one step towards the player.
     */
    private boolean canFireTorpedo(Unit unit)
    {
        boolean flag = false;
        moveTo(gameState[shipUnits[playerIndex].stateIndex - 13] + 12, gameState[shipUnits[playerIndex].stateIndex - 12] + 12, gameState[unit.stateIndex - 13] + 12, gameState[unit.stateIndex - 12] + 12, gameState[unit.stateIndex - 11]);
        if(Math.abs(scratchUnit.x) < 96 && Math.abs(scratchUnit.y) < 96)
        {
            if(gameState[unit.stateIndex - 11] == scratchUnit.heading)
            {
                flag = true;
            } else
            if(gameState[unit.stateIndex - 11] == unit.heading && gameState[unit.stateIndex - 8] == 0)
            {
                gameState[unit.stateIndex - 11] = scratchUnit.heading;
            }
        }
        return flag;
    }

    /**
     * Starts cooldowns and spends ammunition for action i: 0 torpedo, 1 mine, 2 mod. Cooldowns are
     * in turns, so 3000 ms over 500 ms turns is 6. Returns the action to carry out: -1 when a
     * player with side mines has fewer than two, 0 when a guided mod fires its torpedo, otherwise
     * i.
     */
    private int tryUseWeapon(Unit unit, int i)
    {
        boolean isPlayer = false;
        if(unit == shipUnits[playerIndex])
        {
            isPlayer = true;
        }
        if(i == 0 && unit.missileCooldown == 0)
        {
            if(isPlayer)
            {
                torpedoes = Math.max(0, torpedoes - 1);
                unit.missileCooldown = Math.max(3000 / roundTicks, 1);
            } else
            {
                // AI reload comes from the skill settings; hard, at 2500 to 3499 ms, gives 5 or 6
                // turns at 500 ms.
                unit.missileCooldown = Math.max((reloadBase + Math.abs(ValvaTec.random.nextInt()) % reloadJitter) / roundTicks, 1);
            }
        } else
        if(i == 1 && unit.mineCooldown == 0)
        {
            if(isPlayer)
            {
                unit.mineCooldown = Math.max(4000 / roundTicks, 1);
                if(mineType == 0)
                {
                    mines = Math.max(0, mines - 1);
                } else
                if(mines > 1)
                {
                    mines = Math.max(0, mines - 2);
                } else
                {
                    i = -1;
                }
            } else
            {
                unit.mineCooldown = Math.max((reloadBase + Math.abs(ValvaTec.random.nextInt()) % reloadJitter) / roundTicks, 1);
            }
        } else
        if(i == 2 && unit.modCooldown == 0 && (unit.kind != 1 || unit.missileCooldown == 0 && torpedoes > 0))
        {
            pendingSound = "mod";
            soundDelay = 500;
            unit.modCooldown = Math.max(5000 / roundTicks, 1);
            // Mod durations in milliseconds: shield 10 s, EMP 2 s, repair 8 s, warp 1.5 s and
            // guided 3 s. The guided mod also fires a torpedo at once.
            if(unit.kind == 0)
            {
                unit.modTimer = 10000;
            } else
            if(unit.kind == 3)
            {
                unit.modTimer = 2000;
            } else
            if(unit.kind == 2)
            {
                unit.modTimer = 8000;
            } else
            if(unit.kind == 4)
            {
                unit.modTimer = 1500;
            } else
            if(unit.kind == 1)
            {
                unit.modTimer = 3000;
                unit.missileCooldown = Math.max(3000 / roundTicks, 1);
                i = 0;
                if(isPlayer)
                {
                    torpedoes = Math.max(0, torpedoes - 1);
                }
            }
            if(isPlayer)
            {
                modCharges = Math.max(0, modCharges - 1);
            }
        }
        return i;
    }

    // steers the ship beside the base; returns 4 while approaching, 5 or 6 once docked, 0 if out of reach
    private int planApproach(Unit unit, Unit unit1, int l)
    {
        int dx = 0;
        int i3 = 0;
        int i4 = 0;
        // The target y puts the ship's centre level with the base's centre. Moves are capped at 4
        // pixels per turn on each axis, so a ship 22 pixels too low moves 4 up.
        int offsetY = unit1.y + 20 - 12 - scratchUnit.y;
        int dy;
        if(offsetY > 0)
        {
            dy = Math.min(4, offsetY);
        } else
        {
            dy = Math.max(-4, offsetY);
        }
        int targetX;
        // A ship right of the base aims at its right side, and one left of it at the left side. A
        // ship overlapping the base horizontally gives up unless it is already approaching, in
        // which case the side is picked by comparing x.
        if(scratchUnit.x >= unit1.x + 40)
        {
            dx = Math.max(-4, unit1.x + 40 - scratchUnit.x);
            targetX = unit1.x + 40;
        } else
        if(scratchUnit.x + 24 <= unit1.x)
        {
            dx = Math.min(4, unit1.x - 24 - scratchUnit.x);
            targetX = unit1.x - 24;
        } else
        if(l != 4)
        {
            targetX = 999;
            dy = 0;
        } else
        if(scratchUnit.x < unit1.x)
        {
            targetX = unit1.x - 24;
        } else
        {
            targetX = unit1.x + 40;
        }
        int result;
        if(targetX == 999)
        {
            result = 0;
        } else
        if(Math.abs(dx) < 2 && Math.abs(dy) < 2)
        {
            // Within 2 pixels on both axes the ship snaps into place and docks (6 when left of the
            // base, 5 otherwise), restarting a 60-second dock lockout. Otherwise each axis that is
            // close enough snaps, and the approach continues.
            scratchUnit.y = unit1.y + 20 - 12;
            scratchUnit.x = targetX;
            dy = 0;
            dx = 0;
            unit.dockTimer = 60000;
            if(scratchUnit.x < unit1.x)
            {
                result = 6;
            } else
            {
                result = 5;
            }
        } else
        {
            if(Math.abs(dy) < 2)
            {
                scratchUnit.y = unit1.y + 20 - 12;
                dy = 0;
            }
            if(Math.abs(dx) < 2)
            {
                scratchUnit.x = targetX;
                dx = 0;
            }
            result = 4;
        }
        scratchUnit.velocityX = dx;
        scratchUnit.velocityY = dy;
        return result;
    }

    /**
     * Decides the docking state for a ship's planned move. Only a ship that is not stunned,
     * braking or docked, and is either approaching (4) or standing still facing heading 2, looks
     * for its own team's bases within 24 pixels to each side of its planned spot. Docking needs
     * dockTimer at 0; until then the player sees a countdown.
     */
    private int tryDock(Unit unit, int l, int i1, int j1, int k1)
    {
        if(l != 7 && l != 6 && l != 5 && unit.stunTicks == 0 && (l == 4 || i1 == 0 && j1 == 0 && k1 == 2))
        {
            for(int i = 0; i < baseCount; i++)
            {
                if(unit.team == baseUnits[i].team)
                {
                    scratchUnit.left = scratchUnit.x - 24;
                    scratchUnit.right = scratchUnit.left + 72;
                    scratchUnit.top = scratchUnit.y;
                    scratchUnit.bottom = scratchUnit.top + 24;
                    if(collides(scratchUnit, baseUnits[i]))
                    {
                        if(unit.dockTimer == 0)
                        {
                            l = planApproach(unit, baseUnits[i], l);
                        } else
                        if(unit == shipUnits[playerIndex])
                        {
                            textLines[textLineCount++] = "Dock in " + unit.dockTimer / 1000;
                        }
                        i = baseCount;
                    }
                }
            }

        }
        // Status lines for the player go into textLines, which sendTurn reports as chat and
        // parseGameState shows as the message.
        if(unit == shipUnits[playerIndex])
        {
            if(l == 4)
            {
                textLines[textLineCount++] = "Docking~";
            } else
            if(l == 6 || l == 5)
            {
                textLines[textLineCount++] = "Docked";
            }
        }
        return l;
    }

    // moves one ship for the locally simulated turn and writes its record; other ships are steered by a simple AI
    private void stepShip(Unit unit, int i, int j)
    {
        int k = 0;
        int state = unit.state;
        int sign = 0;
        // Cooldowns count turns, while modTimer and dockTimer count milliseconds.
        unit.missileCooldown = Math.max(0, unit.missileCooldown - 1);
        unit.mineCooldown = Math.max(0, unit.mineCooldown - 1);
        unit.modCooldown = Math.max(0, unit.modCooldown - 1);
        unit.modTimer = Math.max(0, unit.modTimer - roundTicks);
        unit.dockTimer = Math.max(0, unit.dockTimer - roundTicks);
        int heading = unit.heading;
        int vx = unit.velocityX;
        int vy = unit.velocityY;
        // A dead AI ship (state 3) is brought back at a random free place with full health, 150 at
        // level 1.
        if(unit != shipUnits[playerIndex] && state == 3)
        {
            initUnit(unit);
            scratchUnit.heading = unit.heading;
            setVelocity(scratchUnit, Math.abs(ValvaTec.random.nextInt()) % 5, 4, true);
            int respawnVx = scratchUnit.velocityX;
            int respawnVy = scratchUnit.velocityY;
            state = 0;
            if(unit.level == 1)
            {
                unit.health = 150;
            } else
            {
                unit.health = 100;
            }
        }
        // scratchUnit starts at the position at the end of this turn; the record written below
        // uses it.
        if(unit.velocityX == 0 && unit.velocityY == 0)
        {
            scratchUnit.x = unit.x;
            scratchUnit.y = unit.y;
        } else
        {
            predictPosition(unit, scratchUnit);
        }
        // A warp mod with under 1000 ms left makes the ship jump to a random free place.
        if(unit.modTimer > 0 && unit.kind == 4 && unit.modTimer < 1000)
        {
            initUnit(scratchUnit);
            unit.modTimer = 0;
        }
        if(unit == shipUnits[playerIndex] && unit.stunTicks > 0)
        {
            textLines[textLineCount++] = "EMP! ~reset~";
        }
        // AI steering replaces i and j. A still ship, or one whose longIdle has passed 5, gets a
        // random non-zero throttle and turn. Otherwise, with a chance of 10, 30 or 90 percent by
        // skill, it steers towards the player when more than 96 pixels away, braking if closer
        // than 112 and moving fast.
        if(unit != shipUnits[playerIndex])
        {
            i = 0;
            j = 0;
            if(unit.stunTicks == 0)
            {
                if(unit.velocityX == 0 && unit.velocityY == 0 || unit.longIdle > 5)
                {
                    i = ValvaTec.random.nextInt() % 4 - 2;
                    if(i >= 0)
                    {
                        i++;
                    }
                    j = ValvaTec.random.nextInt() % 2;
                    unit.longIdle = 0;
                } else
                if(Math.abs(ValvaTec.random.nextInt()) % 100 < 10 + skillLevel * skillLevel * 20)
                {
                    int x = scratchUnit.x;
                    int y = scratchUnit.y;
                    moveTo(gameState[shipUnits[playerIndex].stateIndex - 13] + 12, gameState[shipUnits[playerIndex].stateIndex - 12] + 12, x + 12, y + 12, unit.heading);
                    if(Math.abs(scratchUnit.x) > 96 || Math.abs(scratchUnit.y) > 96)
                    {
                        if(Math.abs(scratchUnit.x) < 112 && Math.abs(scratchUnit.y) < 112 && Math.max(Math.abs(unit.velocityX), Math.abs(unit.velocityY)) > 10)
                        {
                            i = -1;
                        } else
                        {
                            i = 1 + Math.abs(ValvaTec.random.nextInt()) % 2;
                        }
                        if(unit.heading == (scratchUnit.heading + 7) % 8)
                        {
                            j = 1;
                        } else
                        if(unit.heading != scratchUnit.heading)
                        {
                            j = -1;
                        }
                    }
                    scratchUnit.x = x;
                    scratchUnit.y = y;
                }
            }
        }
        int newHeading;
        // Throttle 999 means brake: state becomes 7, and planEvade picks a heading and a braking
        // throttle.
        if(i == 999)
        {
            state = 7;
            int unused = 0;
            planEvade(unit, scratchUnit);
            newHeading = scratchUnit.heading;
            i = scratchUnit.velocityX;
        } else
        {
            newHeading = (unit.heading + j + 8) % 8;
        }
        // The velocity for the next turn is planned into scratchUnit; tryDock may then replace it
        // with an approach move.
        if(clientPhysics)
        {
            scratchUnit.heading = newHeading;
            scratchUnit.velocityX = unit.velocityX;
            scratchUnit.velocityY = unit.velocityY;
            setVelocity(scratchUnit, i, maxSpeed, false);
        } else
        {
            scratchUnit.heading = newHeading;
            setVelocity(scratchUnit, speedLevel + i, maxSpeed, true);
        }
        int plannedVx = scratchUnit.velocityX;
        int plannedVy = scratchUnit.velocityY;
        // The throttle's sign is stored as thrust, which parseGameState turns into the thrust
        // sprite.
        if(i > 0)
        {
            sign = 1;
        } else
        if(i < 0)
        {
            sign = -1;
        }
        if(unit.health > 0 && unit.stunTicks == 0)
        {
            state = tryDock(unit, state, plannedVx, plannedVy, newHeading);
        }
        int finalVx = scratchUnit.velocityX;
        int finalVy = scratchUnit.velocityY;
        // Repair adds 10 health per turn, up to 100 or 150 at level 1, and ends once health is
        // full.
        if(unit.modTimer > 0 && unit.kind == 2)
        {
            int limit = 100;
            if(unit.level == 1)
            {
                limit = 150;
            }
            unit.health = Math.min(limit, unit.health + 10);
            if(unit.health == limit)
            {
                unit.modTimer = 0;
            }
        }
        // Writes the 19-field ship record with range -1. stateIndex points at the state field, so
        // later steps of the turn can read and patch the record.
        gameState[gameStateLength++] = unit.team;
        gameState[gameStateLength++] = unit.model;
        gameState[gameStateLength++] = unit.level;
        gameState[gameStateLength++] = unit.mineType;
        gameState[gameStateLength++] = unit.kind;
        gameState[gameStateLength++] = scratchUnit.x;
        gameState[gameStateLength++] = scratchUnit.y;
        gameState[gameStateLength++] = newHeading;
        gameState[gameStateLength++] = finalVx;
        gameState[gameStateLength++] = finalVy;
        gameState[gameStateLength++] = sign;
        gameState[gameStateLength++] = unit.health;
        gameState[gameStateLength++] = unit.active;
        gameState[gameStateLength++] = unit.missileCooldown;
        gameState[gameStateLength++] = unit.mineCooldown;
        gameState[gameStateLength++] = unit.modCooldown;
        gameState[gameStateLength++] = unit.modTimer;
        gameState[gameStateLength++] = -1;
        unit.stateIndex = gameStateLength;
        gameState[gameStateLength++] = state;
    }

    // simulates a turn locally and writes the resulting game state
    private void sendTurn(int speed, int turn, int action)
    {
        int unusedX = 0;
        int unusedY = 0;
        // A dead, approaching or stunned player ship ignores input, and a dead one also drives the
        // respawn countdown.
        if(shipUnits[playerIndex].health <= 0 || shipUnits[playerIndex].state == 4 || shipUnits[playerIndex].stunTicks > 0)
        {
            speed = 0;
            turn = 0;
            action = -1;
        }
        if(shipUnits[playerIndex].health <= 0)
        {
            updateRespawn();
        }
        // Weapon use is decided before the records are built, so the cooldowns and ammunition
        // written below are already updated.
        int used = tryUseWeapon(shipUnits[playerIndex], action);
        // A docked player who gives no input gains 10 health and one of each ammunition per turn,
        // up to the limits; any input leaves the dock.
        if(shipUnits[playerIndex].state == 6 || shipUnits[playerIndex].state == 5)
        {
            if(speed == 0 && turn == 0 && used == -1)
            {
                shipUnits[playerIndex].health = Math.min(maxHealth, shipUnits[playerIndex].health + 10);
                torpedoes = Math.min(maxTorpedoes, torpedoes + 1);
                mines = Math.min(maxMines, mines + 1);
                modCharges = Math.min(maxModCharges, modCharges + 1);
            } else
            {
                shipUnits[playerIndex].state = 0;
            }
        }
        // The new state reuses gameState from index 0, in the layout parseGameState reads: header,
        // ships, an empty base section, torpedoes, mines, empty animations, then the chat, alert
        // and event counts.
        gameStateLength = 0;
        textLineCount = 0;
        gameState[gameStateLength++] = 0;
        gameState[gameStateLength++] = lives + 1;
        gameState[gameStateLength++] = roundTicks;
        gameState[gameStateLength++] = 1;
        gameState[gameStateLength++] = playerIndex;
        gameState[gameStateLength++] = enemiesDestroyed;
        gameState[gameStateLength++] = shipsDestroyed;
        gameState[gameStateLength++] = score;
        gameState[gameStateLength++] = rank;
        gameState[gameStateLength++] = torpedoes;
        gameState[gameStateLength++] = mines;
        gameState[gameStateLength++] = modCharges;
        gameState[gameStateLength++] = spawnCountdown;
        gameState[gameStateLength++] = 999;
        // Ships are written first, because the torpedo, mine and AI checks below read ship
        // positions from these records.
        gameState[gameStateLength++] = shipCount;
        for(int i = 0; i < shipCount; i++)
        {
            stepShip(shipUnits[i], speed, turn);
        }

        gameState[gameStateLength++] = 999;
        gameState[gameStateLength++] = 0;
        gameState[gameStateLength++] = 999;
        // The torpedo and mine counts are reserved here and filled in once all records are
        // written.
        int missileCountIndex = gameStateLength;
        gameState[gameStateLength++] = 0;
        int missilesWritten = encodeMissiles(missiles, missileCount);
        if(used == 0)
        {
            missilesWritten = encodeMissileFire(shipUnits[playerIndex], missilesWritten);
            if(pendingSound.length() == 0)
            {
                pendingSound = "fireMissile";
                soundDelay = 1250;
            }
        }
        // AI ships only fire while the player lives. Each torpedo also patches that ship's
        // cooldown field (stateIndex - 5) in its record.
        if(shipUnits[playerIndex].health > 0)
        {
            for(int i = 0; i < shipCount; i++)
            {
                if(i != playerIndex && shipUnits[i].missileCooldown == 0 && shipUnits[i].stunTicks == 0 && shipUnits[i].health > 0)
                {
                    if(canFireTorpedo(shipUnits[i]))
                    {
                        tryUseWeapon(shipUnits[i], 0);
                        missilesWritten = encodeMissileFire(shipUnits[i], missilesWritten);
                        gameState[shipUnits[i].stateIndex - 5] = shipUnits[i].missileCooldown;
                        shipUnits[i].longIdle++;
                        if(pendingSound.length() == 0)
                        {
                            pendingSound = "fireMissile";
                            soundDelay = 1250;
                        }
                    } else
                    {
                        shipUnits[i].longIdle = 0;
                    }
                }
            }

        }
        gameState[gameStateLength++] = 999;
        int mineCountIndex = gameStateLength;
        gameState[gameStateLength++] = 0;
        int minesWritten = encodeMissiles(mineUnits, mineCount);
        if(used == 1)
        {
            minesWritten = encodeBase(shipUnits[playerIndex], minesWritten);
            if(pendingSound.length() == 0)
            {
                pendingSound = "fireMine";
                soundDelay = 1500;
            }
        }
        if(shipUnits[playerIndex].health > 0)
        {
            for(int i = 0; i < shipCount; i++)
            {
                // Mine laying patches the mine cooldown field (stateIndex - 4) in the same way.
                if(i != playerIndex && shipUnits[i].mineCooldown == 0 && shipUnits[i].stunTicks == 0 && shipUnits[i].health > 0 && canLayMine(shipUnits[i]))
                {
                    if(pendingSound.length() == 0)
                    {
                        pendingSound = "fireMine";
                        soundDelay = 1500;
                    }
                    tryUseWeapon(shipUnits[i], 1);
                    minesWritten = encodeBase(shipUnits[i], minesWritten);
                    gameState[shipUnits[i].stateIndex - 4] = shipUnits[i].mineCooldown;
                }
            }

        }
        gameState[missileCountIndex] = missilesWritten;
        gameState[mineCountIndex] = minesWritten;
        gameState[gameStateLength++] = 999;
        gameState[gameStateLength++] = 0;
        gameState[gameStateLength++] = 999;
        // The chat count is the number of lines stepShip and tryDock added this turn.
        gameState[gameStateLength++] = textLineCount;
        gameState[gameStateLength++] = 999;
        gameState[gameStateLength++] = 0;
        gameState[gameStateLength++] = 999;
        gameState[gameStateLength++] = 0;
        gameState[gameStateLength++] = 999;
    }

    /**
     * Mutable record used for every kind of object. Which fields matter depends on the array it
     * sits in, and effects reuse several fields for animation data.
     */
    public class Unit
    {

        /**
         * Position at the start of the turn; stepUnit adds the interpolated move to it.
         */
        int homeX;
        int homeY;
        int x;
        int y;
        /**
         * Last position stepUnit accepted; a colliding ship is put back here.
         */
        int spawnX;
        int spawnY;
        int heading;
        /**
         * Pixels per second, normally a signed speedTable value.
         */
        int velocityX;
        int velocityY;
        /**
         * Distance limit for stepUnit: -1 means none, 0 means spent, otherwise the number of
         * pixels allowed this turn.
         */
        int range;
        int team;
        int model;
        /**
         * Mod kind for ships (see the MOD_ constants), frame index for server animations, and
         * sheet choice for effects.
         */
        int kind;
        /**
         * Distance a torpedo or mine may still travel.
         */
        int remaining;
        int mineType;
        int level;
        /**
         * For ships, 1 while hidden in camouflage. For torpedoes and mines, 0 live and 1 exploded.
         * For bases, non-zero while standing. For effects, frames left.
         */
        int active;
        /**
         * Index of this unit's state field in gameState, or 0 when it has no record.
         */
        int stateIndex;
        /**
         * Collision box edges in map pixels.
         */
        int left;
        int top;
        int right;
        int bottom;
        int health;
        /**
         * Milliseconds left of the ship's mod; for server animations, the frame count.
         */
        int modTimer;
        /**
         * Ship state (see the STATE_ constants). For torpedoes and mines it is the target ship
         * index + 1, or 0 for none; -1 in a record marks it for removal.
         */
        int state;
        /**
         * Cooldowns in turns.
         */
        int missileCooldown;
        int mineCooldown;
        int modCooldown;
        /**
         * Frames left of the thrust sprite: positive for forward, negative for reverse.
         */
        int thrustTimer;
        /**
         * Milliseconds before the ship may dock.
         */
        int dockTimer;
        /**
         * Grows with each torpedo an AI ship fires, and resets when the ship is ready to fire but
         * does not; above 5 the AI makes a random move.
         */
        int longIdle;
        /**
         * Turns left of an EMP stun.
         */
        int stunTicks;
    }

}
