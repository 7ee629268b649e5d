package org.welrano.util;

import java.lang.instrument.Instrumentation;

/**
 * Java agent entry point; stores the Instrumentation instance in the system properties under the Instrumentation class name.<br>
 * To install, call: java -javaagent:jar=options
 * <br>
 */
public class PremainAgent {

	/** @param options this is the string passed as options to the agent.
	 * @param ins Instrumentation interface instance for the java sdk. */
	public static void premain(String options, Instrumentation ins) {
		// The instance is put into the raw Properties table because it is not a String; code that
		// wants it reads it back under the same key.
		System.getProperties().put(Instrumentation.class.getName(), ins);
	}

}
