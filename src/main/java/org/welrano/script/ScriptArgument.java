/*
 * Runtime-visible annotation for a method parameter that gives it a script-facing name, a
 * description and a default taken from a fixed set of values.
 */
package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {

	enum Value {
		NONE, TRUE, FALSE, NULL, MINUS_1, ZERO, ONE, STRING_EMPTY, STRING_FILE
	}
	
	String name();

	String description() default "";

	/**
	 * NONE is the default, meaning no default value is declared.
	 */
	Value defaultValue() default Value.NONE;

}
