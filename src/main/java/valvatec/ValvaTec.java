/*
 * Serves as the MIDlet entry point. On the first startApp it builds the canvas, the menu screens
 * and the GameLoop, fills in default settings and stats, and then replaces them from the record
 * store. It then picks the stats slot, shows the splash screen and starts the ServerRequestThread
 * on its own Thread. It also drives one MIDI Player, which can stop after a set time and can hold
 * one queued tune that updateMusic starts. saveGame and loadGame read and write the same fields in
 * the same order, and saveVersion keeps records with any other layout from loading.
 */
package valvatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ValvaTec extends MIDlet {

    public final static String queryTail = "&b=APP_ID_PLACEHOLDER";
    public final static int screenWidth = 176; // pixels
    public final static int screenHeight = 220; // pixels

    public final static String serverUrl = "http://router.server.example/";
    public final static String version = "0.9.5.0";

    private static final String recordStoreName = "Belt"; // name of the store to store data in

    final static public int saveVersion = 31; // only records written with this format version are loaded

    public static final boolean enabled = true;

    /**
     * Set in the constructor so the static exit() can reach the running MIDlet; exit() sets it
     * back to null.
     */
    private static ValvaTec instance;

    public MenuCanvas canvas = null;
    public MenuScreen screens;
    public GameLoop gameState;
    public ServerRequestThread serverThread;
    public Thread thread;
    /**
     * Seeded with the wall-clock time in the constructor.
     */
    public static final Random random = new Random();

    public boolean soundOn = true;
    public boolean musicOn = true;
    /**
     * musicStartTime 0 means nothing is playing and musicDuration -1 means no time limit. A
     * non-empty musicName is a tune waiting for updateMusic to start it.
     */
    private long musicStartTime = 0;
    private long musicDuration = -1;
    private String musicName = "";
    private int musicLoops = 0;
    public int pending;
    public Display display;
    public String clientId = "";
    public String statsName = "-";
    public String statsKey = "-";
    public String specialCode = "-";
    public long playTimeA = 0;
    public long lastOfflineTime = 0;
    public long lastOnlineTime = 0;
    public long startTime = System.currentTimeMillis();
    public boolean paused = false;
    public boolean ready = false;
    private Player musicPlayer = null;
    public boolean soundSupported = true;

    public ValvaTec() {
        instance = this;

        long time = new Date().getTime();
        random.setSeed(time);
    }
    
    // startup
    protected void startApp() throws MIDletStateChangeException {

        // startApp can be called again after a pause, and a non-null canvas shows that setup has
        // already been done.
        if (canvas != null) {
	        return;
        }

        if (!soundSupported) {
            soundOn = false;
            musicOn = false;
        }

        canvas = new MenuCanvas(this);
        screens = new MenuScreen(this);
        screens.start();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);

        // GameLoop must exist before loadGame, which writes into it, and before
        // ServerRequestThread, which caches it in its constructor.
        gameState = new GameLoop(this);

        gameState.userId = "?";
        gameState.password = "";
        gameState.pickupNames = "-";
        gameState.statIndex = 0;

        // These defaults (5 messages and 7 stat slots) remain only if loadGame finds no record
        // with saveVersion.
        for (int i = 0; i < 5; i++) {
            gameState.messages[i] = "<none>";
        }

        for (int i = 0; i < 7; i++) {
            gameState.gamesPlayed[i] = 0;
            gameState.scores[i] = 0;
            gameState.kills[i] = 0;
            gameState.damageDealt[i] = 0;
            gameState.deaths[i] = 0;
            gameState.damageTaken[i] = 0;
            gameState.timePlayed[i] = 0;
        }

        gameState.onlineRank = 0;
        gameState.multiplayer = false;
        gameState.skillLevel = 0;
        gameState.useDefaultMap = true;

        loadGame();

        // Plays the "logo" tune once, because loopCount 0 becomes 1. updateMusic stops it after
        // 3250 ms.
        playMusic("logo", 0, 3250, true);

        // Picks one of the 7 slots of each stats array. Slot 6 is used when lastOnlineTime is after
        // lastOfflineTime. Otherwise it is skillLevel, plus 3 for a non-default map; for example,
        // skillLevel 2 on a custom map gives slot 5.
        if (lastOnlineTime > lastOfflineTime) {
            gameState.statIndex = GameLoop.ONLINE_STAT_SLOT;
        } else {
            gameState.statIndex = gameState.skillLevel;
            if (!gameState.useDefaultMap) {
                gameState.statIndex += 3;
            }
        }

        screens.showSplash();

        // start server request thread
        serverThread = new ServerRequestThread(this);
        thread = new Thread(serverThread);
        thread.start();
    }

    // pause
    public void pauseApp() {
    }

    // shutdown
    public void destroyApp(boolean unconditional) {
        stopMusic();

        // cancel timers
        if (canvas != null && canvas.repaintTimer != null) {
            canvas.repaintTimer.cancel();
            canvas.repaintTimer = null;
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * When a tune is already playing, a call that is not immediate is dropped. An immediate call
     * stops the current tune and queues the new one for updateMusic.
     */
    public void playMusic(String fileName, int loopCount, long duration, boolean immediate) {
        if (!soundOn) {
            return;
        }

        if (musicStartTime != 0) {
            if (immediate) {
                stopMusic();
                // queue the tune; updateMusic() starts it
                musicDuration = duration;
                musicLoops = loopCount;
                musicName = fileName;
            }
            return;
        }

        musicStartTime = System.currentTimeMillis();
        musicDuration = duration;
        // The queued name is cleared on start so that updateMusic does not start the same tune
        // again.
        musicName = "";
        // Player.setLoopCount does not accept 0, so 0 is treated as playing once.
        if (loopCount == 0) {
            loopCount = 1;
        }

        try {
	        // The resource path is built from the name; for example "logo" loads "/logo.mid".
	        // Errors are ignored, and musicStartTime is already set, so the duration timer still
	        // runs.
	        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + fileName + ".mid"), "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        // Setting musicStartTime to 0 is what playMusic and updateMusic take as "nothing playing".
        musicStartTime = 0;
        if (musicPlayer != null) {
	        try {
                musicPlayer.stop();
                musicPlayer.deallocate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Meant to be called repeatedly. It stops a timed tune once its duration has passed, and when
     * nothing is playing it starts any queued tune. For example, a tune started at time t with
     * duration 3250 stops on the first call after t+3250.
     */
    public void updateMusic() {

        if (musicStartTime > 0 && musicDuration != -1) {
            if (System.currentTimeMillis() - musicStartTime > musicDuration) {
                stopMusic();
                musicDuration = 0;
            }
        } else if (musicName.length() > 0) {
            playMusic(musicName, musicLoops, musicDuration, true);
        }
    }

    /**
     * Reads an int length and then that many chars, matching writeInt(length) plus writeChars in
     * saveGame. "ab" takes 4 + 2×2 = 8 bytes. On an error it returns the characters read so far.
     */
    public String readString(DataInputStream dataIn) {
        String text = "";

        try {
            int length = dataIn.readInt();
            for (int i = 0; i < length; i++) {
                char c = dataIn.readChar();
                text += c;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * The buffer grows to hold a record longer than 1024 bytes. Each record with the matching
     * version overwrites the fields, so with several records the last one enumerated wins.
     */
    public void loadGame() {
        // A ByteArrayInputStream starts with its mark at 0, so reset() goes back to the start of
        // the buffer before each record is read.
        byte[] data = new byte[1024];
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (rs.getRecordSize(id) > data.length) {
                    data = new byte[rs.getRecordSize(id)];
                    dataIn = new DataInputStream(new ByteArrayInputStream(data));
                }
                rs.getRecord(id, data, 0);
                dataIn.reset();

                // Records with any other version are skipped entirely.
                int version = dataIn.readInt();
                if (version == saveVersion) {
                    soundOn = dataIn.readBoolean();
                    musicOn = dataIn.readBoolean();

                    for (int i = 0; i < GameLoop.KEY_COUNT; i++) {
                        gameState.keyCodes[i] = dataIn.readInt();
                    }

                    gameState.userId = readString(dataIn);
                    gameState.password = readString(dataIn);
                    gameState.pickupNames = readString(dataIn);

                    for (int i = 0; i < 5; i++) {
                        gameState.messages[i] = readString(dataIn);
                        if (gameState.messages[i].length() == 0) {
                            gameState.messages[i] = "<none>";
                        }
                    }

                    for (int i = 0; i < 7; i++) {
                        gameState.gamesPlayed[i] = dataIn.readInt();
                        gameState.scores[i] = dataIn.readInt();
                        gameState.kills[i] = dataIn.readInt();
                        gameState.damageDealt[i] = dataIn.readInt();
                        gameState.deaths[i] = dataIn.readInt();
                        gameState.damageTaken[i] = dataIn.readInt();
                        gameState.timePlayed[i] = dataIn.readLong();
                    }

                    gameState.onlineRank = dataIn.readInt();
                    gameState.multiplayer = dataIn.readBoolean();
                    gameState.powerType = dataIn.readInt();
                    gameState.modType = dataIn.readInt();
                    gameState.mineType = dataIn.readInt();
                    gameState.skillLevel = dataIn.readInt();
                    gameState.useDefaultMap = dataIn.readBoolean();
                    startTime = dataIn.readLong();
                    playTimeA = dataIn.readLong();
                    lastOfflineTime = dataIn.readLong();
                    lastOnlineTime = dataIn.readLong();
                    clientId = readString(dataIn);
                    statsName = readString(dataIn);
                    statsKey = readString(dataIn);
                    specialCode = readString(dataIn);
                }
            }
            rs.closeRecordStore();
        }  catch (Exception e) {
            e.printStackTrace();
            try {
                // rs is still null if opening the store failed, and the inner catch absorbs the
                // exception that follows.
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The store is deleted first so that it ends up holding exactly one record. The fields must be
     * written in the same order as loadGame reads them, since records with any other saveVersion
     * are skipped on load.
     */
    public void saveGame() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        // delete old record(s)
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

            dataOut.writeInt(saveVersion);
            dataOut.writeBoolean(soundOn);
            dataOut.writeBoolean(musicOn);

            for (int i = 0; i < GameLoop.KEY_COUNT; i++) {
                dataOut.writeInt(gameState.keyCodes[i]);
            }

            // Each string is written as its length followed by UTF-16 chars, which is the form
            // readString expects.
            dataOut.writeInt(gameState.userId.length());
            dataOut.writeChars(gameState.userId);
            dataOut.writeInt(gameState.password.length());
            dataOut.writeChars(gameState.password);
            dataOut.writeInt(gameState.pickupNames.length());
            dataOut.writeChars(gameState.pickupNames);

            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(gameState.messages[i].length());
                dataOut.writeChars(gameState.messages[i]);
            }

            for (int i = 0; i < 7; i++) {
                dataOut.writeInt(gameState.gamesPlayed[i]);
                dataOut.writeInt(gameState.scores[i]);
                dataOut.writeInt(gameState.kills[i]);
                dataOut.writeInt(gameState.damageDealt[i]);
                dataOut.writeInt(gameState.deaths[i]);
                dataOut.writeInt(gameState.damageTaken[i]);
                dataOut.writeLong(gameState.timePlayed[i]);
            }

            dataOut.writeInt(gameState.onlineRank);
            dataOut.writeBoolean(gameState.multiplayer);
            dataOut.writeInt(gameState.powerType);
            dataOut.writeInt(gameState.modType);
            dataOut.writeInt(gameState.mineType);
            dataOut.writeInt(gameState.skillLevel);
            dataOut.writeBoolean(gameState.useDefaultMap);
            dataOut.writeLong(startTime);
            dataOut.writeLong(playTimeA);
            dataOut.writeLong(lastOfflineTime);
            dataOut.writeLong(lastOnlineTime);
            dataOut.writeInt(clientId.length());
            dataOut.writeChars(clientId);
            dataOut.writeInt(statsName.length());
            dataOut.writeChars(statsName);
            dataOut.writeInt(statsKey.length());
            dataOut.writeChars(statsKey);
            dataOut.writeInt(specialCode.length());
            dataOut.writeChars(specialCode);

            // The flush runs before toByteArray so that every buffered byte is included in the
            // record.
            dataOut.flush();

            // save
            byte[] data = byteOut.toByteArray();
            rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();

            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
