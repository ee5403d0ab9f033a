/*
 * Stand-in for xUtils 2's ViewUtils (the library is served by no registry): only inject(Activity),
 * which fills each @ViewInject field of the activity's classes with the view of that id.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(activity, activity.findViewById(viewInject.value()));
				} catch (Exception e) {
					// As in xUtils, a view that cannot be set is only logged.
					Log.e("ViewUtils", "inject " + field.getName(), e);
				}
			}
		}
	}
}
