/*
 * Runs on its own thread and does one HTTP GET at a time, taken from a one-slot mailbox
 * (pendingUrl and pendingAction) that submitRequest fills and run() polls. The response is read
 * one character at a time into the GameLoop buffers it shares with the game. A '|' ends an integer
 * for gameState, '^' ends a Base64 image, '`' ends a line decoded by the canvas and '~' ends a
 * plain text line. Once the GET ends, with or without an error, it clears waitingForServer, calls
 * the handler chosen by the action code, and updates the timing figures.
 */
package valvatec;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ServerRequestThread implements Runnable {

    public static final int CALLBACK_SCORES = 0;
    public static final int CALLBACK_GAME_LIST = 1;
    public static final int CALLBACK_JOIN = 2;
    public static final int CALLBACK_SPAWN = 3;
    public static final int CALLBACK_TURN = 4;
    public static final int CALLBACK_UPLOAD = 5;
    public static final int CALLBACK_GAME_SELECT = 6;

    private ValvaTec game;
    private GameLoop state;
    private volatile int pendingAction;
    private volatile String pendingUrl = "";
    public String lastResponse = "";
    public boolean running = true;
    public boolean idle = false;

    // statistics
    public long totalElapsed = 0;
    public long averageElapsed = 0;
    private long requestCount = 0;
    
    // constructor
    public ServerRequestThread(ValvaTec game) {

        this.game = game;

        // The GameLoop is cached here, so game.gameState must already exist when this constructor
        // runs.
        this.state = game.gameState;
    }

    public void sleepFor(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    public void performRequest() {
        HttpConnection connection = null;
        InputStream in = null;
        StringBuffer text = new StringBuffer();
        boolean beginning = true;
        boolean firstImage = true;
        int ch;
        // The slot is copied before it is cleared, so submitRequest can queue the next request
        // while this one is still running.
        String url = pendingUrl;
        int callback = pendingAction;

        long startTime = System.currentTimeMillis();

        // clear up
        pendingAction = -1;
        // An empty pendingUrl marks the slot as free for waitForSlot and stops run() from starting
        // this request again.
        pendingUrl = "";

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
	        in = connection.openInputStream();

            while ((ch = in.read()) != -1) {
                // The buffers are reset only when the first byte arrives. An empty body therefore
                // keeps the results of the previous response.
                if (beginning == true) {
                    beginning = false;

                    if (state.waitBusy(true)) {
                        state.showError(-1, "Synchronization error");
                    }

                    state.gameStateLength = 0;
                    state.textLineCount = 0;
                }
                
	            // Characters build up in text until a delimiter arrives. For example, "12|-3|"
	            // gives gameState {12, -3} with gameStateLength 2. A value that is not a number
	            // makes parseInt throw, which ends in the error path.
	            if (ch == '|') { // end word
                    if (text.length() > 0) { // add to list
                        // Values past STATE_BUFFER_SIZE are thrown away without being parsed.
                        if (state.gameStateLength < GameLoop.STATE_BUFFER_SIZE) {
                            state.gameState[state.gameStateLength++] = Integer.parseInt(text.toString());
                        }
	                    text.delete(0, text.length());
                    }
                } else if (ch == '^') { // end of an encoded image chunk
                    if (text.length() > 0) {
                        byte[] dataBuf = MenuCanvas.decodeBase64(text.toString());
        	            text.delete(0, text.length());

        	            // the first image of a response replaces the previous ones
                        if (firstImage) {
                            firstImage = false;
                            for (int i = 0; i < state.serverImageCount; i++) {
                                state.serverImages[i] = null;
                            }
                            state.serverImageCount = 0;
        	            }

                        // add to list
                        if (state.serverImageCount < GameLoop.IMAGE_COUNT) {
                            state.serverImages[state.serverImageCount++] = Image.createImage(dataBuf, 0, dataBuf.length);
                        }
                    }
	            } else if (ch == '`') {
                    if (text.length() > 0) {
                        if (state.textLineCount < GameLoop.MESSAGE_BUFFER_SIZE) {
                            state.textLines[state.textLineCount++] = game.canvas.decodeWithToken(text.toString());
                        }
                        text.delete(0, text.length());
	                }
                } else if (ch == '~') {
                    if (text.length() > 0) {
                        if (state.textLineCount < GameLoop.MESSAGE_BUFFER_SIZE) {
                            state.textLines[state.textLineCount++] = text.toString();
                        }
                        text.delete(0, text.length());
                    }
                } else {
                    text.append((char)ch);
                }
            }

            // Any text after the last delimiter is thrown away.
            text.delete(0, text.length());
        } catch (Exception e) {
            // Any failure in connecting, parsing or decoding images leaves one state value of -1
            // and one message line. Entries parsed earlier stay in the arrays but fall outside the
            // new lengths.
            e.printStackTrace();

            state.gameStateLength = 1;
		    state.textLineCount = 1;
            state.gameState[0] = -1;
            state.textLines[0] = "Problem talking to server.  Please try again.";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs in finally, so the handler is called even after an error and can check for
            // gameState[0] == -1.
            state.waitingForServer = false;

            // callback to main thread
            if (callback == CALLBACK_SCORES) {
                game.screens.showStats();
            } else if (callback == CALLBACK_GAME_LIST) {
                game.screens.onGameListReceived();
            } else if (callback == CALLBACK_JOIN) {
                game.gameState.onJoinResult();
            } else if (callback == CALLBACK_SPAWN) {
                game.gameState.onSpawnResult();
            } else if (callback == CALLBACK_TURN) {
                game.gameState.retryReceive();
            } else if (callback == CALLBACK_UPLOAD) {
                game.screens.onNetworkResult();
            } else if (callback == CALLBACK_GAME_SELECT) {
                game.screens.onGameSelectResult();
            }
        }

        // The time measured includes the handler call. For example, requests of 300 ms and 500 ms
        // give totalElapsed 800 and averageElapsed 400, using integer division.
        long elapsed = System.currentTimeMillis() - startTime;

        totalElapsed += elapsed;

        requestCount++;

        averageElapsed = totalElapsed / requestCount;
    }

    /**
     * Checks every 20 ms, up to 100 times (about 2 seconds), for performRequest to empty the slot.
     * It returns false only when all 100 checks have been used.
     */
    private boolean waitForSlot() {
        // wait up to 2 seconds to make a request
        int count = 100;
        
        while (pendingUrl.length() != 0 && count > 0) {
            try {
                Thread.sleep(20);
                count--;
            } catch (Exception e) {}
        }

        if (count == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Being synchronized stops two callers from both seeing a free slot and overwriting each
     * other. The action is written before the URL because run() starts work as soon as the URL is
     * not empty, so the action must already be in place.
     */
    public synchronized void submitRequest(String url, int callback) {
        if (waitForSlot()) {
            pendingAction = callback;
            pendingUrl = url;
        } else {
            state.showError(-1, "Failed to make server request.");
        }
    }

    public void run() {
        while (running) {
            // The loop checks for work every 50 ms when idle is true and every 1000 ms when it is
            // false. Setting running to false ends the loop only between requests.
            if (pendingUrl.length() > 0) {
                performRequest();
            } else if (!idle) {
                sleepFor(1000);
            } else {
                sleepFor(50);
            }
        }
    }
    
}
