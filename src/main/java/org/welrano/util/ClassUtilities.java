package org.welrano.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reflection helpers and shared empty arrays.
 */
public final class ClassUtilities {

	/** Shared empty array; do not write to it. */
	public static final Object[] EMPTY_ObjectA = new Object[0];
	/** Shared empty array, e.g. for the parameter types of a method without parameters. */
	public static final Class<?>[] EMPTY_ClassA = new Class<?>[0];
	/** Shared empty array. */
	public static final String[] EMPTY_StringA = new String[0];
	/** Shared empty array; do not write to it. */
	public static final byte[] EMPTY_byteA = new byte[0];
	/** The class of String, as a parameter type. */
	public static final Class<String> CLS_String = String.class;
	/** The primitive type boolean, as a parameter type. */
	public static final Class<Boolean> CLS_boolean = boolean.class;
	/** The primitive type int, as a parameter type. */
	public static final Class<Integer> CLS_int = int.class;

	/**
	 * The counter starts at 0, so the first id is 1. It is atomic, so concurrent callers never get
	 * the same id.
	 */
	private static final AtomicLong OBJECT_ID = new AtomicLong();

	private ClassUtilities() {
	}

	/**
	 * Finds a method of any visibility declared by cls or one of its superclasses, the nearest
	 * first, and makes it accessible.
	 *
	 * @return the method, or null when there is none or it cannot be made accessible
	 */
	public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredMethod sees only the methods declared by c itself, which is why the
				// loop walks up the superclasses.
				Method m = c.getDeclaredMethod(name, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// try the superclass
			} catch (RuntimeException e) {
				// setAccessible can throw, e.g. InaccessibleObjectException for a class in a
				// module that is not opened. The search then stops instead of trying the
				// superclasses.
				return null;
			}
		}
		return null;
	}

	/**
	 * Like {@link #getMethod(Class, String, Class...)} for the class of that name, loaded by
	 * {@link #getGlobalClassloader()}.
	 *
	 * @return the method, or null when the class or the method is missing
	 */
	public static Method getMethod(String className, String name, Class<?>... parameterTypes) {
		try {
			return getMethod(getGlobalClassloader().loadClass(className), name, parameterTypes);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/**
	 * Finds a field of any visibility declared by cls or one of its superclasses, the nearest
	 * first, and makes it accessible.
	 *
	 * @return the field, or null when there is none or it cannot be made accessible
	 */
	public static Field getField(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			} catch (RuntimeException e) {
				// As in getMethod, a refused setAccessible ends the search with null.
				return null;
			}
		}
		return null;
	}

	/**
	 * For use in a tracing method: if m calls trace and trace calls this, the result is the name
	 * of m.
	 *
	 * @return the name of the method two frames above this one
	 */
	public static String getCallerMethodName() {
		// Frame 0 is this method, 1 the tracing method and 2 its caller. The result is "" when the
		// stack is not that deep.
		return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst())
				.map(StackWalker.StackFrame::getMethodName).orElse("");
	}

	/**
	 * @return cls followed by its superclasses, without Object
	 */
	public static Class<?>[] getTypeHierarchy(Class<?> cls) {
		List<Class<?>> result = new ArrayList<>();
		// An interface has no superclass, so it gives just itself. Object.class gives an empty
		// array.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			result.add(c);
		}
		return result.toArray(new Class<?>[result.size()]);
	}

	/**
	 * @return the hash code of o that Object.hashCode would give, whatever o overrides
	 */
	public static int identityHashCode(Object o) {
		// System.identityHashCode gives 0 for null.
		return System.identityHashCode(o);
	}

	/**
	 * @return a new id, unique within this run of the program
	 */
	public static long getNewObjectID() {
		return OBJECT_ID.incrementAndGet();
	}

	/**
	 * @return the class loader of this plug-in, which also sees the classes of the plug-ins it
	 *         depends on, such as SWT's internals
	 */
	public static ClassLoader getGlobalClassloader() {
		return ClassUtilities.class.getClassLoader();
	}
}
