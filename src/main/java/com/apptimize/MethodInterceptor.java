package com.apptimize;

import java.lang.reflect.Method;

/**
 * A MethodInterceptor has an intercept(...) method that does whatever it is you want
 * to do to intercept a method call.
 */
public abstract class MethodInterceptor {

	public static int pendingCount = 0;

	public static int totalCount = 0;

	/**
	 * Override this method to implement any interception you want.
	 *
	 * @param method		The method that was called that might be intercepted
	 * @param object		The object that is associated with the interception
	 * @param arguments		An array of arguments given to the method
	 */
	public void intercept(Method method, Object object, Object arguments[]) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called with the result of the intercepted method; by default this delegates
	 * to intercept(...).
	 *
	 * @param method 	The method that was called
	 * @param object	The object that is associated with the interception
	 * @param arguments	Any associated arguments
	 * @param result	The result of the target method being intercepted
	 */
	public void interceptWithResult(Method method, Object object, Object arguments[], Object result) {
		this.intercept(method, object, arguments);
	}

}
