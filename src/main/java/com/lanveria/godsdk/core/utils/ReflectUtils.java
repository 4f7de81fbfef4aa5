/*
 * The String overloads resolve the class with getClass and delegate to the Class versions, and
 * every method lookup goes through findMethod. Constructors are found among declared ones, while
 * methods are found among public ones.
 */
package com.lanveria.godsdk.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具：按类名加载、构造对象、查找并调用方法。插件的子对象可能是非公开的内部类，
 * 所以构造器和方法都先 setAccessible(true)。
 */
public class ReflectUtils {

	public static Class<?> getClass(String className) throws ClassNotFoundException {
		// Class.forName uses this class's loader and initializes the class, so static initializers
		// run on the first lookup.
		return Class.forName(className);
	}

	/**
	 * @param paramTypes 为 null 时调用无参构造器
	 */
	public static Object constructObject(Class<?> clazz, Class[] paramTypes, Object[] args)
			throws Exception {
		// getDeclaredConstructor sees constructors of any visibility but not inherited ones; a
		// null args likewise becomes an empty array.
		Constructor<?> constructor = clazz.getDeclaredConstructor(paramTypes == null ? new Class[0] : paramTypes);
		constructor.setAccessible(true);
		return constructor.newInstance(args == null ? new Object[0] : args);
	}

	/**
	 * 在 clazz 上查找方法并对 target 调用；clazz 上没有时再在 target 的类上查找。
	 * 被调方法抛出的异常原样抛出。
	 */
	public static Object invokeMethod(Class<?> clazz, String methodName, Class[] paramTypes,
			Object target, Object[] args) throws Exception {
		Method method = findMethod(clazz, methodName, paramTypes);
		// The fallback covers a clazz that is a supertype or interface without the method when the
		// runtime class of target has it. With a null target only clazz is searched, and invoke
		// then makes a static call.
		if (method == null && target != null) {
			method = findMethod(target.getClass(), methodName, paramTypes);
		}
		if (method == null) {
			// The message names clazz even when the class of target was searched as well.
			throw new NoSuchMethodException(clazz.getName() + "." + methodName);
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A checked or runtime exception from the callee is rethrown as itself; an Error cause
			// leaves the InvocationTargetException wrapper to be thrown instead.
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}

	public static Object invokeMethod(String className, String methodName, Class[] paramTypes,
			Object target, Object[] args) throws Exception {
		return invokeMethod(getClass(className), methodName, paramTypes, target, args);
	}

	/**
	 * @return 类中没有该方法时为 null
	 */
	public static Method getMethod(String className, String methodName, Class[] paramTypes)
			throws ClassNotFoundException {
		return findMethod(getClass(className), methodName, paramTypes);
	}

	private static Method findMethod(Class<?> clazz, String methodName, Class[] paramTypes) {
		try {
			// getMethod finds only public methods, inherited ones included, and treats a null
			// paramTypes as no parameters; setAccessible lets a public method of a non-public
			// class be invoked.
			Method method = clazz.getMethod(methodName, paramTypes);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
