package valvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Harness {

    @Test
    public void keyOnSplashShowsTitleMenu() throws Exception {
        startMIDlet();
        assertEquals(MenuScreen.MODE_WAIT, app.screens.state);
        key('5');
        assertTrue(waitFor(app.screens, "state", MenuScreen.MODE_MAIN_MENU));
    }
}
