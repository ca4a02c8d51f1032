/*
 * Moves the canvas offsets one step per run and repaints; when they sum to zero it cancels its
 * timer, flushes the repaint and clears shaking so ticks resume.
 */
package valvatec;

import java.util.TimerTask;

class ShakeTask extends TimerTask {
	private final MenuCanvas menu;

	ShakeTask(MenuCanvas menu) {
		this.menu = menu;
	}

	public void run() {
		menu.shakeX += menu.shakeStepX;
		menu.shakeY += menu.shakeStepY;

		if (menu.shakeX + menu.shakeY == 0) {
			menu.shakeTimer.cancel();
			menu.shakeTimer = null;
			menu.repaint();
			menu.serviceRepaints();
			menu.shaking = false;
		} else {
			menu.repaint();
		}
	}

}
