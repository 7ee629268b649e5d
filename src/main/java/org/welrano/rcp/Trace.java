/*
 * Prints call traces to standard output, but only when the flag passed first is true. Each line
 * holds the current date and a colon, then the calling method's name, then the arguments formatted
 * by TextUtilities.toString between parentheses with commas, then the caller's class in brackets.
 * The m overloads only print. The ml, mi, mb, md and mo overloads also print a return value before
 * "<-" and hand it back, so a return expression can be wrapped in them.
 */
package org.welrano.rcp;

import java.util.Date;

import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;

public final class Trace {
	
	/**
	 * The caller still evaluates the arguments when enabled is false; only the printing is
	 * skipped.
	 */
	public static void m(boolean enabled) {
		if(enabled) _trace();
	}
	
	public static void m(boolean enabled, Object p0) {
		if(enabled) _trace(p0);
	}
	public static void m(boolean enabled, boolean p0) {
		if(enabled) _trace(p0);
	}
	public static void m(boolean enabled, float p0) {
		// float and double values pass through NumberUtilities.valueOf before printing, while
		// other primitives are boxed by the varargs call.
		if(enabled) _trace(NumberUtilities.valueOf(p0));
	}
	public static void m(boolean enabled, double p0) {
		if(enabled) _trace(NumberUtilities.valueOf(p0));
	}
	public static void m(boolean enabled, Object p0, boolean p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, Object p0, double p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, boolean p0, boolean p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, boolean p0, int p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, int p0) {
		if(enabled) _trace(p0);
	}
	public static void m(boolean enabled, long p0) {
		if(enabled) _trace(p0);
	}
	public static void m(boolean enabled, long p0, Object p1, int p2) {
		if(enabled) _trace(p0 , p1 , p2);
	}
	public static void m(boolean enabled, Object p0, Object p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, Object p0, int p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, int p0, int p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, int p0, Object p1) {
		if(enabled) _trace(p0 , p1);
	}
	public static void m(boolean enabled, int p0, int p1, boolean p2) {
		if(enabled) _trace(p0 , p1 , p2);
	}
	public static void m(boolean enabled, int p0, int p1, Object p2) {
		if(enabled) _trace(p0 , p1 , p2);
	}
	public static void m(boolean enabled, float p0, float p1, float p2) {
		if(enabled) _trace(NumberUtilities.valueOf(p0) , NumberUtilities.valueOf(p1) , NumberUtilities.valueOf(p2));
	}
	public static void m(boolean enabled, double p0, double p1, double p2) {
		if(enabled) _trace(NumberUtilities.valueOf(p0) , NumberUtilities.valueOf(p1) , NumberUtilities.valueOf(p2));
	}
	public static void m(boolean enabled, int p0, int p1, Object p2, Object p3) {
		if(enabled) _trace(p0 , p1 , p2 , p3);
	}
	public static void m(boolean enabled, Object p0, Object p1, Object p2) {
		if(enabled) _trace(p0 , p1 , p2);
	}
	public static void m(boolean enabled, Object p0, Object p1, Object p2, boolean p3) {
		if(enabled) _trace(p0 , p1 , p2 , p3);
	}

	/**
	 * Uses print, not println, so the rest of the trace line follows on the same line.
	 */
	private static void prefix() {
		System.out.print(new Date() + ":");
	}
	/**
	 * If foo in class C calls ml(true, 7, 2, a, b), the output is the date, a colon, then
	 * "7<-foo(2,a,b)[C]" as TextUtilities formats the arguments, and the call returns 7.
	 */
	public static long ml(boolean enabled, long retVal, int p0, Object p1, Object p2) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1 , p2);
		}
		return retVal;
	}
	public static long ml(boolean enabled, long retVal, Object p0, Object p1, Object p2, Object p3) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1 , p2 , p3);
		}
		return retVal;
	}
	public static long ml(boolean enabled, long retVal, Object p0, Object p1, Object p2, Object p3, Object p4) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1 , p2 , p3 , p4);
		}
		return retVal;
	}
	public static long ml(boolean enabled, long retVal, Object p0, Object p1, Object p2, Object p3, int p4, int p5, Object p6) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1 , p2 , p3  , p4 , p5 , p6);
		}
		return retVal;
	}
	public static long ml(boolean enabled, long retVal, Object p0, Object p1, Object p2, Object p3, int p4, int p5, Object p6, int p7) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1 , p2 , p3  , p4 , p5 , p6 , p7);
		}
		return retVal;
	}
	public static long ml(boolean enabled, long retVal, long p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}
	public static int mi(boolean enabled, int retVal, int p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}
	public static boolean mb(boolean enabled, boolean retVal, double p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}
	public static double md(boolean enabled, double retVal, double p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}
	public static double md(boolean enabled, double retVal, double p0, boolean p1) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0, p1);
		}
		return retVal;
	}
	public static double md(boolean enabled, double retVal, double p0, double p1) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1);
		}
		return retVal;
	}
	public static double md(boolean enabled, double retVal, double p0, Object p1) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0, p1);
		}
		return retVal;
	}
	public static double md(boolean enabled, double retVal, Object p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}
	/**
	 * Returns the same reference it was given. Because string concatenation is used, a null retVal
	 * prints as "null".
	 */
	public static <T> T mo(boolean enabled, T retVal, double p0) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0);
		}
		return retVal;
	}


	/**
	 * In the stack trace, element 0 is getStackTrace, 1 is this method and 2 is the m overload, so
	 * element 3 is the method that called m. A direct call to this public method shifts the frames
	 * by one, so the name printed is the caller's caller.
	 */
	public static void _trace(Object... p) {
		prefix();
		StackTraceElement el = Thread.currentThread().getStackTrace()[3];
		System.out.println(el.getMethodName() + TextUtilities.toString("(" , "," , ")" , p)+ "[" + el.getClassName()+ "]");
	}
	/**
	 * Same layout as _trace without the date, because the ml-style methods print the date and the
	 * return value first. Index 3 again names the method that called the ml, mi, mb, md or mo
	 * overload.
	 */
	private static void _traceNoPrefix(Object... p) {
		StackTraceElement el = Thread.currentThread().getStackTrace()[3];
		System.out.println(el.getMethodName() + TextUtilities.toString("(" , "," , ")" , p)+ "[" + el.getClassName()+ "]");
	}
	/**
	 * Follows the other ml overloads, for an int and an object argument.
	 */
	public static long ml(boolean enabled, long retVal, int p0, Object p1) {
		if(enabled) {
			prefix();
			System.out.print(retVal + "<-");
			_traceNoPrefix(p0 , p1);
		}
		return retVal;
	}
}
