package valvatec;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode inside the test JVM and drives it
 * through its own canvas, as the phone's keys and soft keys would.
 */
public abstract class Harness {

    protected static ValvaTec app;

    /** Starts the MIDlet and waits until its server thread runs. */
    protected static ValvaTec startMIDlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "valvatec.ValvaTec"});
        for (int i = 0; i < 200 && (app == null || app.serverThread == null); i++) {
            app = (ValvaTec) MIDletBridge.getCurrentMIDlet();
            Thread.sleep(25);
        }
        return app;
    }

    protected static void key(int keyCode) throws Exception {
        app.canvas.keyPressed(keyCode);
        Thread.sleep(50);
    }

    protected static void command(Command c) throws Exception {
        app.canvas.commandAction(c, app.canvas);
        Thread.sleep(50);
    }

    /** Waits up to ten seconds for a field of an object to hold the value. */
    protected static boolean waitFor(Object o, String name, Object value) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (value.equals(get(o, name))) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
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
}
