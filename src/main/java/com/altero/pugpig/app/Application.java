/*
 * Keeps process-wide Android state in static fields behind an Objective-C style API: initialise
 * runs once, storing a weak context, preferences, configuration, files dir and assets, installing
 * the URL stream handler factory and protocol handlers, registering document types and sizing
 * cover images by heap class. initialiseFromActivity also reads the version name and builds the
 * delegate named in the manifest. Accessors return null or defaults until initialise has run, and
 * cacheDeviceSize and openURL need context() to be non-null. openURL hands URLs to other apps
 * through intents.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

public class Application
{
	public static String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
	public static String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
	public static String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification"; 
	public static String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification"; 
	public static String WillResignActiveNotification = "UIApplicationWillResignActiveNotification"; 
	public static String WillTerminateNotification = "UIApplicationWillTerminateNotification"; 
	
    /**
     * Once set by any of the three initialise methods, the others do nothing;
     * initialiseInEditModeForView sets it too, so a later initialise call would not run.
     */
    private static boolean initialised = false;
    
    static ViewController topViewController = null;
    public static Activity topActivity = null;
    static ApplicationDelegate delegate = null;
    /**
     * Held weakly so the stored Context can be collected, after which context() returns null.
     */
    private static WeakReference<Context> context = null;
    private static SharedPreferences preferences = null;
    private static Configuration configuration = null;
    private static File filesDir = null;
    private static AssetManager assets = null;
    private static LicenceManager licenseManager = LicenceManager.getInstance();
    
    private static String versionName = null;
	private static boolean deviceSizeCached = false;
	private static int deviceWidth, deviceHeight;
	
	public static boolean canOpenExternalApplications = true;

    public static ApplicationDelegate delegate() {
        return delegate;
    }

   public static ViewController topViewController() {
        return topViewController;
    }
    
    public static Activity topActivity() {
    	// Falls back to topViewController cast to Activity; yields null when both are null.
    	return topActivity != null ? topActivity : (Activity)topViewController;
    }
    
    public static Context context() {
        return context != null ? context.get() : null;
    }

    public static SharedPreferences preferences() {
        return preferences;
    }
    
    public static int orientation() {
        // Before initialise there is no configuration, so this is ORIENTATION_UNDEFINED.
        return configuration != null ? configuration.orientation : Configuration.ORIENTATION_UNDEFINED;
    }
    
    public static int screenSize() {
    	// The mask keeps only the size bits of screenLayout, e.g. SCREENLAYOUT_SIZE_LARGE; before
    	// initialise this reports NORMAL.
    	return configuration != null ? configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK : Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    
    public static File filesDir() {
    	return filesDir;
    }
    
    public static AssetManager assets() {
    	return assets;
    }
    
    /**
     * Device width, the shorter side of the display.
     */
    public static int deviceWidth()
	{
		// Measured on first use only; since the sides are sorted, rotating the device later does
		// not change the result.
		if (!deviceSizeCached)
			cacheDeviceSize();
		return deviceWidth;
	}

	/**
	 * Device height, the longer side of the display.
	 */
    public static int deviceHeight()
	{
		if (!deviceSizeCached)
			cacheDeviceSize();
    	
		return deviceHeight;
	}
    
    private static void cacheDeviceSize()
	{
		// Needs a live context; if context() returns null this throws NullPointerException.
		WindowManager wm = (WindowManager)context().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int width;
		int height;
		
		try
		{
			// Looked up by reflection; if the lookup or the call throws, the catch falls back to
			// getWidth and getHeight.
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			
			// Use the "new" raw dimensions
			width = (Integer) mGetRawW.invoke(display);
			height = (Integer) mGetRawH.invoke(display);
		}
		catch (Exception e) {
			// Fall back to the deprecated methods
			width = display.getWidth();
			height = display.getHeight();
		}

		// Use getRealSize where it is available
		try
		{
			Point outPoint = new Point();
			// When getRealSize exists its values replace those from either earlier step; if it is
			// absent the earlier values stand.
			Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
			mGetRealSize.invoke(display, outPoint);
			width = outPoint.x;
			height = outPoint.y;
		}
		catch (Exception e) {
			// Ignore
		}
		
		// Sorts the sides so width is the shorter: a 1920 by 1080 reading gives width 1080 and
		// height 1920, whatever the orientation at measuring time.
		if ( width > height ) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		deviceWidth = width;
		deviceHeight = height;
		deviceSizeCached = true;
	}
    
	public static boolean openURL(URL url) {
		
		try	{
			
			Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
			// Clears any component named in the URI so the system, not the URL text, picks the
			// target activity.
			intent.setComponent(null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Uri providerUri = null;
			// URLs that FileProvider maps are opened with a MIME type guessed from the name, which
			// may be null, and read permission; this path ignores canOpenExternalApplications.
			if (null != (providerUri = FileProvider.externalUriForURL(url))) {
				
				String type = URLConnection.guessContentTypeFromName(providerUri.toString()); 
				intent.setDataAndType(providerUri, type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				// An ActivityNotFoundException from startActivity is not caught here and
				// propagates to the caller.
				context().startActivity(intent);
				return true;
			}
			else {
			
				if (canOpenExternalApplications) {
					
					// Other URLs open only when external apps are allowed and the scheme is not
					// "file".
					if (url.getProtocol() != null && !url.getProtocol().equals("file")) {
					
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Starts the intent only if some activity can handle it; otherwise control
						// reaches the final return false.
						List<ResolveInfo> items = Application.context().getPackageManager().queryIntentActivities(intent,  0);
						if (items != null && items.size() != 0)	{
							context().startActivity(intent);
							return true;
						}
					}
				}
					
			}
		}
		catch (URISyntaxException e) {
			// Fall through
		}
		
		return false;
	}
    
	public static void registerProtocolHandler(String scheme, Class<? extends URLStreamHandler> cls) {
		
		PugpigStreamHandlerFactory.registerProtocolHandler(scheme, cls);
	}
    
    public static void unregisterProtocolHandler(String scheme) {
    	
    	PugpigStreamHandlerFactory.unregisterProtocolHandler(scheme);
    }

    public static void setNetworkActivityIndicatorVisible(boolean visible) {
    	// No-op on Android
    }
    
    static void initialise(Context context, String preferencesId) {
    	if (!initialised) {
            
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws Error on a
            // second call, so this must stay inside the initialised check.
            URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());
            
            // Register internal protocol handlers here
            registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
            registerProtocolHandler("pugpig", PugpigStreamHandler.class);
            registerProtocolHandler("mailto", PugpigStreamHandler.class);
            
            // The context must be stored before the ActivityManager lookup below, which reads it
            // through context().
            Application.context = new WeakReference<Context>(context);
            preferences = context.getSharedPreferences(preferencesId, Context.MODE_PRIVATE);
            configuration = context.getResources().getConfiguration();
            filesDir = context.getFilesDir();
            assets = context.getAssets();
            
            // Register default doc types
            PugpigPackageDocumentType.register();
            AtomFeedDocumentType.register();
            HTMLManifestDocumentType.register();
            OPFPackageDocumentType.register();
            EPUBDocumentType.register();
            
            // Find the heap size and then adjust image sizes
            ActivityManager mgr = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);

            // The checks cascade, each later match overriding the earlier: memory class 64 gives
            // 512 by 512, 100 gives 1024 by 1024 plus ARGB_8888, 192 gives -1 by -1, and 48 or
            // less leaves the limit as it was.
            if (mgr.getMemoryClass() > 48) {
            
            	Document.coverImageSizeLimit = new Size(512, 512);
            }
            if (mgr.getMemoryClass() > 96) {
            
            	Document.coverImageSizeLimit = new Size(1024, 1024);
            	BitmapUtils.preferredConfig = Bitmap.Config.ARGB_8888;
            }
            if (mgr.getMemoryClass() > 128) {
            
            	Document.coverImageSizeLimit = new Size(-1, -1);
            }
            
    		initialised = true;
    	}
    }
    
	public static void initialise(Context context) {
        initialise(context, "Pugpig.Application");
    }

	static void initialiseFromActivity(Activity activity) {
        if (!initialised) {
        	
        	// The activity's local class name becomes the preferences id, unlike the
        	// "Pugpig.Application" default; whichever initialise runs first fixes the preferences
        	// file.
        	initialise(activity.getApplicationContext(), activity.getLocalClassName());
       
            try {
            	
            	// Store the version name
            	PackageManager pm = activity.getPackageManager();
            	PackageInfo pkginfo = pm.getPackageInfo(activity.getPackageName(), 0);
            	versionName = pkginfo.versionName;
            	
                // Instantiate the application delegate
                ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                String className = ai.metaData.getString("ApplicationDelegate");
                if (className == null) {
                    throw new Error("ApplicationDelegate not specified in Android manifest");
                }
                Class<?> cls = Class.forName(className);
                Object delegate = cls.newInstance();
                // A class that is not an ApplicationDelegate is created but dropped, leaving
                // delegate null.
                if (delegate instanceof ApplicationDelegate) {
                    Application.delegate = (ApplicationDelegate)delegate;
                }
            }
            catch (PackageManager.NameNotFoundException ex) {
                throw new Error(ex);
            } catch (ClassNotFoundException ex) {
                throw new Error(ex);
            } catch (InstantiationException ex) {
                throw new Error(ex);
            } catch (IllegalAccessException ex) {
                throw new Error(ex);
            }
        }
    }
	
	public static String versionName() {
		// Only initialiseFromActivity sets this, so other start paths report "unknown".
		return versionName == null ? "unknown" : versionName;
	}

	public static void initialiseInEditModeForView(View view) {
		
		// Stores only the view's context; preferences, handlers and document types stay unset.
		if (!initialised) {
            
			initialised = true;
			context = new WeakReference<Context>(view.getContext());
		}
	}

}
