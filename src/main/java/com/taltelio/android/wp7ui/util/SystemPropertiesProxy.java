package com.taltelio.android.wp7ui.util;

import android.content.Context;

import java.lang.reflect.Method;

/** 
 * A brief utility that encapsulates the API of "android.os.SystemProperties"
 * in order to provide an Android version independent way to interact with
 * system properties.
 */ 
public final class SystemPropertiesProxy {
	
	// Disable instantiation.
	private SystemPropertiesProxy() { }

	/**
	 * The name of the class to load.
	 */
	private static final String SYS_PROP = "android.os.SystemProperties";

	/**
	 * A non-null (unless the getting the class fails) reference to the class for "android.os.SystemProperties".
	 */
	private static Class<?> mClass = null;

	/**
	 * Gets the Class object of "android.os.SystemProperties".
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * 
	 * @return
	 *			The class (may be null if loading it throws an exception).
	 */
	private static final Class<?> getSystemPropertiesClass(final Context context) {
		// Only a successful load is cached. After a ClassNotFoundException every call retries the
		// load.
		if (mClass != null) return mClass;
		
		try {
			
			mClass = context.getClassLoader().loadClass(SYS_PROP);
			
		} catch (final ClassNotFoundException ignored) { }

		return mClass;
	}


	//------------------------------------------------------------------------------------------------------------------
	//
	// Various methods for invoking the methods on "android.os.SystemProperties".
	//
	//------------------------------------------------------------------------------------------------------------------


	/**
	 * A proxy to get method "get" of SystemProperties that takes a single String
	 * as a parameter for the key and returns a String.
	 * 
	 * If the class is unable to be loaded, then an empty <code>String</code> will be returned.
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be fetched.
	 *
	 * @return
	 *			The system property as a <code>String</code>.
	 *
	 * @throws <code>IllegalArgumentException</code>
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static String get(final Context context, final String key) throws IllegalArgumentException {
		// Stays empty when the class or method is unavailable, or when invocation fails with
		// anything other than IllegalArgumentException.
		String ret = "";
		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				// The method is looked up on every call; only the class is cached.
				final Method get_method = sp.getDeclaredMethod("get", new Class[] { String.class });
				get_method.setAccessible(true);
				// get is static, so the receiver passed here is ignored.
				ret = (String) get_method.invoke(sp , new Object[] { key });
			}
		} catch (final IllegalArgumentException iae) {
			// Only an IllegalArgumentException raised by invoke itself reaches here. One thrown
			// inside the target method arrives wrapped in InvocationTargetException and falls to
			// the next catch.
			throw iae;
		} catch (final Throwable ignored) { }
		return ret;
	}

	/**
	 * A proxy to get method "get" of SystemProperties that takes 2 Strings
	 * (the key to get and the default value) and returns a String.
	 * 
	 * If the class is unable to be loaded, then the default value will be returned.
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be fetched.
	 * @param def
	 *			The default value of the <code>String</code> in the case that the property
	 *			was not able to be fetched from the system.
	 *
	 * @return
	 *			The system property as a <code>String</code>.
	 *
	 * @throws <code>IllegalArgumentException</code>
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static String get(final Context context, final String key, final String def) throws IllegalArgumentException {
		// def is returned on failure and also passed through, so the platform's own default
		// applies on success.
		String ret = def;

		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				final Method get_method = sp.getDeclaredMethod("get", new Class[] { String.class, String.class });
				get_method.setAccessible(true);
				ret = (String) get_method.invoke(sp, new Object[] { key, def});
			}
		} catch (final IllegalArgumentException iae) {
			throw iae;
		} catch (final Throwable ignored) { }

		return ret;
	}

	/**
	 * A proxy to get method "getInt" of SystemProperties that takes 1 String
	 * as a parameter for the key and returns an int.
	 * 
	 * If the class is unable to be loaded, then the default value will be returned.
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be fetched.
	 * @param def
	 *			The default value of the <code>int</code> in the case that the property
	 *			was not able to be fetched from the system.
	 *
	 * @return
	 *			The system property as a <code>int</code>.
	 *
	 * @throws <code>IllegalArgumentException</code>
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static Integer getInt(final Context context, final String key, final int def) throws IllegalArgumentException {
		Integer ret = def;
		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				final Method get_method = sp.getDeclaredMethod("getInt", new Class[] { String.class, int.class });
				get_method.setAccessible(true);
				// invoke boxes the primitive int result, hence the cast to Integer.
				ret = (Integer) get_method.invoke(sp, new Object[] { key, def });
			}
		} catch (final IllegalArgumentException iae) {
			throw iae;
		} catch (final Throwable ignored) {
			ret = def;
		}

		return ret;
	}

	/**
	 * A proxy to get method "getLong" of SystemProperties that takes 1 String
	 * as a parameter for the key and returns a long.
	 * 
	 * If the class is unable to be loaded, then the default value will be returned.
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be fetched.
	 * @param def
	 *			The default value of the <code>long</code> in the case that the property
	 *			was not able to be fetched from the system.
	 *
	 * @return
	 *			The system property as a <code>long</code>.
	 *
	 * @throws <code>IllegalArgumentException</code>
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static Long getLong(final Context context, final String key, final long def) throws IllegalArgumentException {
		Long ret = def;
		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				final Method get_method = sp.getDeclaredMethod("getLong", new Class[] { String.class, long.class });
				get_method.setAccessible(true);
				// invoke boxes the primitive long result, hence the cast to Long.
				ret = (Long) get_method.invoke(sp, new Object[] { key, def });
			}
		} catch (final IllegalArgumentException iae) {
			throw iae;
		} catch (final Throwable ignored) {
			ret = def;
		}

		return ret;
	}

	/**
	 * A proxy to get method "getBoolean" of SystemProperties that takes 1 String
	 * as a parameter for the key and returns a boolean.
	 * 
	 * If the class is unable to be loaded, then the default value will be returned.
	 *
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be fetched.
	 * @param def
	 *			The default value of the <code>boolean</code> in the case that the property
	 *			was not able to be fetched from the system.
	 *
	 * @return
	 *			The system property as a <code>boolean</code>.
	 *
	 * @throws <code>IllegalArgumentException</code>
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static Boolean getBoolean(final Context context, final String key, final boolean def) throws IllegalArgumentException {
		Boolean ret = def;
		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				final Method get_method = sp.getDeclaredMethod("getBoolean", new Class[] { String.class, boolean.class });
				get_method.setAccessible(true);
				// invoke boxes the primitive boolean result, hence the cast to Boolean.
				ret = (Boolean) get_method.invoke(sp, new Object[] { key, def });
			}
		} catch (final IllegalArgumentException iae) {
			throw iae;
		} catch (final Throwable ignored) {
			ret = def;
		}

		return ret;
	}

	/**
	 * A proxy to get method "set" of SystemProperties that takes 2 Strings
	 * (the key to set and the new value) and returns nothing.
	 * 
	 * @param context
	 * 			The current non-null <code>Context</code>.
	 * @param key
	 *			A <code>String</code> representing the key for the system
	 *			property to be set.
	 * @param val
	 *			The new <code>String</code> value to set the value to.
	 * 
	 * @throws IllegalArgumentException
	 *			Thrown if invoking the method using reflection throws an IllegalArgumentException.
	 */
	public static void set(final Context context, final String key, final String val) throws IllegalArgumentException {
		// Failures other than IllegalArgumentException are swallowed, so callers get no sign of
		// whether the property was written.
		try {
			final Class<?> sp = getSystemPropertiesClass(context);
			if (sp != null) {
				final Method set_method = sp.getDeclaredMethod("set", new Class[] { String.class, String.class });
				set_method.setAccessible(true);
				set_method.invoke(sp, new Object[] { key, val });
			}
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Throwable ignored) { }
	}

}
