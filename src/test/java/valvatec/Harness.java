package valvatec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode inside the test JVM and drives it
 * through its own canvas, as the phone's keys and soft keys would.
 */
public abstract class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    protected static ValvaTec app;
    protected static MenuCanvas canvas;
    protected static MenuScreen screens;

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with a new, empty record store and waits until its server thread runs. */
    protected static void startMIDlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "valvatec.ValvaTec"});
        awaitNewMIDlet();
    }

    /** Ends the running MIDlet and starts it again on the same record store, as a phone would. */
    protected static void restartMIDlet() throws Exception {
        stopMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitNewMIDlet();
    }

    private static void awaitNewMIDlet() throws Exception {
        ValvaTec old = app;
        assertEventually(() -> MIDletBridge.getCurrentMIDlet() != old && ((ValvaTec) MIDletBridge.getCurrentMIDlet()).serverThread != null);
        app = (ValvaTec) MIDletBridge.getCurrentMIDlet();
        canvas = app.canvas;
        screens = app.screens;
    }

    @After
    public void tearDown() throws Exception {
        stopMIDlet();
    }

    /** Stops the MIDlet's own threads; the emulator calls destroyApp when it starts the next. */
    protected static void stopMIDlet() throws Exception {
        if (app != null) {
            app.serverThread.running = false;
            set(app.gameState, "running", false);
        }
    }

    /** Starts the MIDlet and presses a key on the splash, so the title menu shows. */
    protected static void openTitle() throws Exception {
        startMIDlet();
        key('5');
        settle(MenuScreen.MODE_MAIN_MENU);
    }

    /** Waits until the menus show the screen and its slide and commands are done. */
    protected static void settle(int state) throws Exception {
        assertEventually(() -> screens.state == state && !canvas.shaking && !(Boolean) get(screens, "commandsDirty"));
    }

    /** Runs the call on the display's event thread, where the emulator delivers keys and commands. */
    private static void onEventThread(Runnable call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        Thread.sleep(30);
    }

    protected static void key(int keyCode) throws Exception {
        onEventThread(() -> canvas.keyPressed(keyCode));
    }

    protected static void command(Command c) throws Exception {
        command(c, canvas);
    }

    protected static void command(Command c, Displayable on) throws Exception {
        onEventThread(() -> canvas.commandAction(c, on));
    }

    /** Fails unless the condition holds within ten seconds. */
    protected static void assertEventually(Condition c) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition did not hold within 10 s");
    }

    protected static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** What the stand-in server printed, a line per request. */
    protected static final List<String> stubLog = new ArrayList<String>();

    /** Starts stubs/GameServers.java on a free port and points this JVM's HTTP proxy at it. */
    protected static void startStub() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        final Process stub = new ProcessBuilder("java", "stubs/GameServers.java", Integer.toString(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    synchronized (stubLog) {
                        stubLog.add(line);
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        assertEventually(() -> stubLogHas("listening"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    protected static boolean stubLogHas(String text) {
        synchronized (stubLog) {
            for (String line : stubLog) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
