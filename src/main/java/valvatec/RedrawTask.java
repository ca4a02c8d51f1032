/*
 * Calls the canvas tick once per repaint-timer period, except while a slide animation runs.
 */
package valvatec;

import java.util.TimerTask;

class RedrawTask extends TimerTask {
	private final MenuCanvas menu;

	RedrawTask(MenuCanvas menu) {
		this.menu = menu;
	}
	
	public void run() {
		if (menu.repaintTimer != null && !menu.shaking) menu.tick();
	}
	
}
