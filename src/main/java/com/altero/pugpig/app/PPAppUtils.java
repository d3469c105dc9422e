/*
 * Static helpers over Application: package and version lookups that fall back to placeholder
 * strings, forwarders for initialisation and protocol registration, and a reflective read of a
 * private presenting flag.
 */
package com.altero.pugpig.app;

import android.app.Activity;

import java.lang.reflect.Field;

public class PPAppUtils {
		
	public static String packageName() {
		
		// Returned when the context is null or the lookup throws, since the catch takes any
		// Exception.
		String name = "Unspecified Package";
		
		try {
			
			name = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).packageName;
		}		
		catch (Exception e ) {
		}
		
		return name;
	}

	public static String versionName() {
		
		// Read afresh each call, unlike Application.versionName, which is fixed by
		// initialiseFromActivity and reports "unknown" otherwise.
		String name = "Unspecified Version";
		
		try {
		
			name = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).versionName;
		}		
		catch (Exception e ) {
		}
		
		return name;
	}
	
	public static void initialiseFromActivity(Activity activity) {
		Application.initialiseFromActivity(activity);
	}

	public static void registerProtocolHandler(String scheme) {
		Application.registerProtocolHandler(scheme, PugpigStreamHandler.class);
	}
	
	public static boolean topViewControllerIsPresenting() {
		boolean ret = false;
		
		try	{
			// Read as a static field, hence getBoolean(null); a missing field or denied access
			// leaves false.
			Field f = ViewControllerHelper.class.getDeclaredField("isPresenting");
			f.setAccessible(true);
			ret = f.getBoolean(null);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} 
		
		return ret;
	}
}
