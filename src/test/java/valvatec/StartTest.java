/*
 * Starts the MIDlet, checks the screen state is MODE_WAIT, sends key '5', then settles on
 * MODE_MAIN_MENU.
 */
package valvatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Harness {

    @Test
    public void keyOnSplashShowsTitleMenu() throws Exception {
        startMIDlet();
        assertEquals(MenuScreen.MODE_WAIT, screens.state);
        key('5');
        settle(MenuScreen.MODE_MAIN_MENU);
    }
}
