package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <code>WimaxHelper</code>
 * 
 * A set of helper functions for WiMax integration.
 *
 */
public final class WimaxHelper {
	
	/**
	 * The value obtained when calling <code>getSimpleName()</code> on the 
	 * current class for logging purposes.
	 */
	private static final String TAG = WimaxHelper.class.getSimpleName();
	
	// Look up the name of the WiMax service from a hidden field of Context, if present.
	public static String serviceName = "wimax";
	/**
	 * Holds a hidden Context constant whose value, when readable, replaces serviceName. It stays
	 * null if neither lookup finds one.
	 */
	private static Field wimaxServiceField;
	static {
		try {
			wimaxServiceField = Context.class.getDeclaredField("WIMAX_SERVICE");
		} catch(Exception e) { }
		try {
			if(null == wimaxServiceField)
				wimaxServiceField = Context.class.getDeclaredField("NET_4G_WIMAX_SERVICE");
			
			if(null != wimaxServiceField)
				wimaxServiceField.setAccessible(true);
		} catch(Exception e) { }
	}
	
	/** Ids of the system's WiMax resources. */
	private static final int wimaxEnabledResId;
	private static final int serviceJarLocationResId;
	private static final int nativeLibLocationResId;
	static {
		// getIdentifier returns 0 for an undefined resource. Reading id 0 then throws
		// NotFoundException, which isWimaxConfigured turns into false.
		wimaxEnabledResId
			= Resources.getSystem().getIdentifier("config_wimaxEnabled", "bool", "android");
		serviceJarLocationResId
			= Resources.getSystem().getIdentifier("config_wimaxServiceJarLocation", "string", "android");
		nativeLibLocationResId
			= Resources.getSystem().getIdentifier("config_wimaxNativeLibLocation", "string", "android");
	}
	
	/**
	 * Bound to the Looper of the thread constructing this helper and handed to the controller's
	 * constructor.
	 */
	private final Handler handler = new Handler();
	
	//
	// WiMax controller.
	//
	private Object wimaxController;
	private final Context context;
	
	/**
	 * Tries three sources in order: the dex-loaded controller, the system service under
	 * serviceName, then each name in WimaxServiceNames. The first non-null result becomes
	 * wimaxController. If all fail it stays null and the instance methods use their fallbacks.
	 */
	public WimaxHelper(final Context context) {
		this.context = context;
		
		// There is no static WiMax service name, so it needs to be
		// checked by all these functions.
		Object service = null;
		
		// Create the WiMax controller.
		try {
			service = createWimaxController(this.context, handler);
		} catch(Throwable e) { }
		
		// If the above didn't succeed, then look in the system.
		if(null == service) {
			
			// Use the service name if found.
			if(null != wimaxServiceField) {
				try {
					// The field is static, so the argument is ignored. serviceName is also static,
					// so the new name applies to every instance.
					final Object obj = wimaxServiceField.get(this.context);
					if(null != obj)
						serviceName = obj.toString();
				} catch(final Throwable e) { }
			}
			
			service = context.getSystemService(serviceName);
			
		} else this.wimaxController = service;
		
		// If the WiMax service isn't found, try to hack it out.
		if(null == service) {
			
			final String[] services = WimaxServiceNames.serviceNames;
			
			// Returns on the first hit, so later names are never queried.
			for(final String name : services) {
				service = context.getSystemService(name);
				if(null != service) {
					this.wimaxController = service;
					return;
				}
			}
		} else this.wimaxController = service;
	}
	
	/**
	 * Determine if WiMax is configured in the system.
	 * 
	 * @return
	 * 		A boolean value of whether or not WiMax is configured in the system.
	 */
	public static final boolean isWimaxConfigured() {
		try {
			return Resources.getSystem().getBoolean(wimaxEnabledResId);
		} catch(Resources.NotFoundException e) { }
		
		return false;
	}
	
	//
	// WiMax controller methods.
	//
	
	/**
	 * Instantiate the WiMax controller. This is a core system class
	 * that is hidden from the public API, so it needs to be
	 * dynamically instantiated using <code>dex</code>.
	 * 
	 * @param context
	 * 			A non-null <code>Context</code>.
	 * @param handler
	 * 			A non-null <code>Handler</code>.
	 * 
	 * @return
	 * 			An <code>Object</code> that is an instance of the
	 * 			<code>WimaxController</code> class, or null if it could not be created.
	 */
	public static final Object createWimaxController(final Context context, final Handler handler) {
		// Every failure yields null instead of throwing. This includes a null class loader when
		// WiMax is not configured.
		try {
			// Create the class loader.
			final DexClassLoader wimaxClassLoader = getWimaxClassLoader(context);
			
			// Get the actual WIMAX_SERVICE binder object.
			final IBinder binder = (IBinder) context.getSystemService("WiMax");
			// This name is fixed and does not follow serviceName.
			if(null == binder) return null;
			
			// Find the class using the class loader.
			// IWimaxController is needed because we're using the IInterface
			// 		Parceling tool used through Android.
			final Class<?> stubClass
				= wimaxClassLoader.loadClass("com.htc.net.wimax.IWimaxController$Stub");
			
			if(null == stubClass) return null;
			
			// Get the "asInterface" method, which returns an instance of
			// 		this interface.
			final Method method = stubClass.getDeclaredMethod("asInterface", IBinder.class);
			final Object wimaxController;
			if(null != method) {
				method.setAccessible(true);
				wimaxController = method.invoke(null, binder);
			} else {
				wimaxController = null;
			}
			
			if(null == wimaxController) return null;
			
			// Load the "WimaxController" class created from the above binder.
			final Class<?> controllerClass
				= wimaxClassLoader.loadClass("com.htc.net.wimax.WimaxController");
			
			if(null == controllerClass) return null;
			
			// Get an instance of "WimaxController" with the specific binder
			// 		passed in.
			return controllerClass.getDeclaredConstructors()[1].newInstance(wimaxController, handler);
			
		} catch(Throwable e) { }
		
		return null;
	}
	
	/**
	 * Instantiate/provide the class loader for the WiMax controller class.
	 * If it was previously instantiated, then it will return the cached instance.
	 * 
	 * @param context
	 * 			A non-null <code>Context</code>.
	 * 
	 * @return
	 * 			A <code>ClassLoader</code> that may be used for loading
	 * 			the <code>WimaxController</code> class, or null if WiMax
	 * 			is not configured.
	 */
	private static DexClassLoader wimaxClassLoader;
	/**
	 * Built once and cached statically, so later calls ignore their context. The optimized dex
	 * goes to the app cache directory. Returns null when config_wimaxEnabled is false or missing.
	 */
	public static final DexClassLoader getWimaxClassLoader(final Context context) {
		if(isWimaxConfigured()) {
			if(null == wimaxClassLoader) {
				
				final String jarPath =
					Resources.getSystem().getString(serviceJarLocationResId);
				
				final String libDir =
					Resources.getSystem().getString(nativeLibLocationResId);
				
				final ContextWrapper contextWrapper = new ContextWrapper(context);
				final String optimizedDir = contextWrapper.getCacheDir().getAbsolutePath();
				final ClassLoader parent = ClassLoader.getSystemClassLoader();
				wimaxClassLoader = new DexClassLoader(jarPath, optimizedDir, libDir, parent);
			}
			
			return wimaxClassLoader;
		}
		
		return null;
	}
	
	/**
	 * Method for determining if WiMax is enabled.
	 * 
	 * @return
	 * 			A boolean value for if the WiMax service is enabled.
	 */
	private static Method isWimaxEnabledMethod;
	private static Method is4GEnabledMethod;
	/**
	 * is4GEnabled is consulted only when isWimaxEnabled returns false or fails. Both Method
	 * objects are cached statically from the first controller's class.
	 */
	public final boolean isWimaxEnabled() {
		boolean enabled = false;
		
		// Check using the controller's method of whether WiMax is enabled.
		if(null != wimaxController) {
			
			try {
				// Cache the method.
				if(null == isWimaxEnabledMethod)
					isWimaxEnabledMethod = wimaxController.getClass().getDeclaredMethod("isWimaxEnabled");
				
				// Get the enabled state.
				if(null != isWimaxEnabledMethod) {
					isWimaxEnabledMethod.setAccessible(true);
					// The cast unboxes the result. A null result throws and is caught, leaving
					// enabled false.
					enabled = (boolean) isWimaxEnabledMethod.invoke(wimaxController);
				}
			} catch(final Throwable e) { }
			
			if(enabled) return true;
			else {
				// Fall back to the controller's 4G enabled state.
				try {
					// Cache the method.
					if(null == is4GEnabledMethod)
						is4GEnabledMethod = wimaxController.getClass().getDeclaredMethod("is4GEnabled");
					
					// Get the enabled state.
					if(null != is4GEnabledMethod) {
						is4GEnabledMethod.setAccessible(true);
						enabled = (boolean) is4GEnabledMethod.invoke(wimaxController);
					}
				} catch(final Throwable e) { }
			}
		}
		
		return enabled;
	}
	
	/**
	 * Calculate the signal level of WiMax using it's inner state if capabale.
	 * Otherwise, defer back to the RSSI/SNR of WiMax to use NetworkHelper's
	 * 		determination of the signal bars.
	 * 
	 * @param rssi
	 * 			The RSSI to use if the WiMax controller cannot be accessed.
	 * @param snr
	 * 			The SNR to use if the WiMax controller cannot be accessed.
	 * @return
	 * 			The integer signal level.
	 */
	private static Method calculateSignalLevelMethod;
	/**
	 * Starts from the RSSI mapping. The controller's result replaces it only when the reflective
	 * call succeeds, and snr is used only by that call.
	 */
	public final int getSignalLevel(final int rssi, final int snr) {
		int signal = NetworkHelper.getSignalLevelFromRssi(rssi);
		
		if(null != wimaxController) {
			try {
				if(null == calculateSignalLevelMethod)
					calculateSignalLevelMethod =
						wimaxController.getClass().getDeclaredMethod("calculateSignalLevel", int.class, int.class);
				
				if(null != calculateSignalLevelMethod) {
					calculateSignalLevelMethod.setAccessible(true);
					signal = (int) calculateSignalLevelMethod.invoke(wimaxController, rssi, snr);
				}
					
			} catch(Throwable e) { }
		}
		
		return signal;
	}

}
