package org.welrano.script;

/**
 * Python callables with one parameter implementing this interface are converted 
 * to a Java functions. "Truness" of the result of the Python function is 
 * translated to a "boolean" value.
 */
public interface IBooleanFunc1 {
	
	/**
	 * This returns the truth value of the Python function's result.
	 */
	boolean invoke(Object obj);

}
