package net.dorlevik.cabpassenger.service;

import net.dorlevik.cabpassenger.activity.HomepageActivity;
import net.dorlevik.cabpassenger.common.Constants;
import net.dorlevik.cabpassenger.common.PassengerConst;
import net.dorlevik.cabpassenger.http.interaction.HttpService;
import net.dorlevik.cabpassenger.utils.FunUtils;
import net.dorlevik.cabpassenger.vo.Gps;

/**
 * Asks every Constants.USABLECARS_INTERVAL ms for the empty cars around the map centre
 * (PassengerConst.lat/lon, BD-09, sent as WGS84) while the home screen is there. Only the last
 * one started runs; isAlive tells whether one runs.
 */
public class UsableCarsManager extends Thread {
	public static boolean isAlive = false;
	private static volatile UsableCarsManager running;

	public UsableCarsManager() {
		super("UsableCarsManager");
		setDaemon(true);
		running = this;
		isAlive = true;
	}

	@Override
	public void run() {
		try {
			while (running == this) {
				HomepageActivity homepage = HomepageActivity.getInstance();
				if (homepage == null || homepage.isFinishing()) {
					break;
				}
				Gps gps = FunUtils.bd09_To_wgs84(PassengerConst.lat, PassengerConst.lon);
				HttpService.getInstance().getUsableCars(gps.getLat(), gps.getLon(), PassengerConst.radius);
				Thread.sleep(Constants.USABLECARS_INTERVAL);
			}
		} catch (InterruptedException e) {
			// quit
		} finally {
			if (running == this) {
				running = null;
				isAlive = false;
			}
		}
	}

	/** Stops the running poll and waits for it to end. */
	public static void quit() {
		UsableCarsManager thread = running;
		running = null;
		isAlive = false;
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
