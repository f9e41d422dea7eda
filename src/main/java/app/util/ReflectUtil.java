package app.util;

import java.lang.reflect.Method;

/** Utility class with various methods to use reflection. 
*
*/
public final class ReflectUtil {
	public static final String TAG = ReflectUtil.class.getSimpleName();
	/** Invoke method with values and attempt to infer parameter types.
	 * 
	 * @param subject The object to call method on.
	 * @param name The name of the method to invoke.
	 * @param values The values the method should have as parameters.
	 * @return Object resulting from method call or null if exception occurred.
	 */
	public static Object invokeMethod(Object subject,String name,Object... values) {
		Class<?>[] classes = new Class<?>[values.length];
		// Uses each value's runtime class, so a primitive parameter never matches (an int arrives
		// boxed as Integer) and a null value throws NullPointerException here, outside the catch.
		for (int i = 0;i < values.length;i++){ classes[i] = values[i].getClass(); }
		return invokeMethod(subject,name,classes, values);
	}	
	/** Invoke method with values and specified parameter types.
	 * 
	 * @param subject The object to call method on.
	 * @param name The name of the method to invoke.
	 * @param values The values that the method should have as parameters.
	 * @param classes Types to match parameter values to.
	 * @return Object resulting from method call or null if exception occurred.
	 */
	public static Object invokeMethod(Object subject, String name, Class<?>[] classes, Object... values) {
		Object object = null;
		try {
			// getMethod finds public methods only, including inherited ones, and needs an exact
			// parameter type match.
			Method m = subject.getClass().getMethod(name,classes);
			// Any failure, including an exception thrown by the invoked method itself, yields
			// null, indistinguishable from a method that returned null or is void.
			object = m.invoke(subject,values);
		} catch (Exception e) { /* Reflection failed, should happen quietly. */ }		
		
		return object;
	}
}
