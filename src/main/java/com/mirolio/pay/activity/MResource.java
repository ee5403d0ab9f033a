/*
 * Looks up a resource ID by its type and name in the host app's own package when the code runs.
 */
package com.mirolio.pay.activity;

import android.content.Context;

/**
 * 按名称查找资源ID：SDK不使用R，资源在宿主应用的包里按类型和名称查找，找不到时返回0。
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className,
				context.getPackageName());
	}
}
