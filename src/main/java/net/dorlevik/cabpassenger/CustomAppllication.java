package net.dorlevik.cabpassenger;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.dorlevik.cabpassenger.enums.AppStatus;
import net.dorlevik.cabpassenger.service.OrderManager;
import net.dorlevik.cabpassenger.service.RefreshOrderStatusThread;
import net.dorlevik.cabpassenger.service.UsableCarsManager;

/**
 * The application: a global context for the app's classes, and the list of screens that exit
 * closes.
 */
public class CustomAppllication extends Application {
	private static CustomAppllication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static CustomAppllication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Closes every screen registered through addActivity and stops the polling threads. */
	public void exit() {
		UsableCarsManager.quit();
		RefreshOrderStatusThread.quit();
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
		OrderManager.getInstance().setAppStatus(AppStatus.DEFAULT);
	}
}
