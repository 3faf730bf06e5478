package com.calvanor.common;

import android.app.Activity;
import android.content.Context;

/**
 * Looks resource ids up by name in the app's own package. Ini must run before getID(String),
 * which uses the activity given there.
 */
public class RTools {
	private static Activity mainActivity;

	public static void Ini(Activity activity) {
		mainActivity = activity;
	}

	public static int getID(String strName) {
		return getID(mainActivity, strName);
	}

	public static int getID(Context context, String strName) {
		return getIdentifier(context, strName, "id");
	}

	public static int getLayout(Context context, String strName) {
		return getIdentifier(context, strName, "layout");
	}

	public static int getDrawable(Context context, String strName) {
		return getIdentifier(context, strName, "drawable");
	}

	private static int getIdentifier(Context context, String strName, String strType) {
		return context.getResources().getIdentifier(strName, strType, context.getPackageName());
	}
}
