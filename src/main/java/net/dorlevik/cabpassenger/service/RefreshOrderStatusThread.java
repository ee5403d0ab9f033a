package net.dorlevik.cabpassenger.service;

import net.dorlevik.cabpassenger.common.Constants;

/**
 * Tracks the current order: asks for its status every Constants.ORDER_TRACKING_INTERVAL ms, until
 * there is no current order. Only the last one started runs.
 */
public class RefreshOrderStatusThread extends Thread {
	private static volatile RefreshOrderStatusThread running;

	public RefreshOrderStatusThread() {
		super("RefreshOrderStatusThread");
		setDaemon(true);
		running = this;
	}

	@Override
	public void run() {
		try {
			while (running == this && OrderManager.getInstance().getCurrentOrder() != null) {
				OrderManager.getInstance().getOrderTracking();
				Thread.sleep(Constants.ORDER_TRACKING_INTERVAL);
			}
		} catch (InterruptedException e) {
			// quit
		} finally {
			if (running == this) {
				running = null;
			}
		}
	}

	/** Stops the tracking and waits for it to end. */
	public static void quit() {
		RefreshOrderStatusThread thread = running;
		running = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
