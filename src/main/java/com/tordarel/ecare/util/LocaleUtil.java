/*
 * Applies the App's stored language to the process default locale and the base resources, and maps
 * language codes to prefixed locale codes.
 */
package com.tordarel.ecare.util;

import android.content.Context;
import android.content.res.Configuration;

import com.tordarel.ecare.App;

import java.util.Locale;

public class LocaleUtil {
	private LocaleUtil() {}

	public static void applyLocale(App app) {
		Locale locale = new Locale(app.getLocale());
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		Context context = app.getBaseContext();
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Null is checked before the switch because switching on a null String throws. Null, and any
	 * code other than "en" or "sq", falls back to "E_MK".
	 */
	public static String getDigitalTechnicianLocale(String locale) {
		if (locale != null) {
			switch (locale) {
				case "en":
					locale = "E_EN";
					break;
				case "sq":
					locale = "E_SQ";
					break;
				default:
					locale = "E_MK";
			}
		} else {
			locale = "E_MK";
		}
		return locale;
	}
}
