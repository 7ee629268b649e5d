/*
 * Typed key-value store that EnvironmentVar writes to and reads from; isKnownKey filters which
 * keys reach it, and EnvironmentVar treats a throwing getter as having no value.
 */
package org.welrano.util;

public interface IEnvironmentVarListener {

	void setBooleanEnv(String key, boolean value);

	void setLongEnv(String key, long value);

	void setDoubleEnv(String key, double value);

	void setStringEnv(String key, String value);

	boolean getBooleanEnv(String key);

	long getLongEnv(String key);

	double getDoubleEnv(String key);

	String getStringEnv(String key);

	boolean hasBooleanEnv(String key);

	boolean hasLongEnv(String key);

	boolean hasDoubleEnv(String key);

	boolean hasStringEnv(String key);

	/** null means any **/
	String[] knownKeys();

	boolean isKnownKey(String key);

}
