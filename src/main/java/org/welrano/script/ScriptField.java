/*
 * Runtime-visible annotation that exposes a field to scripts under a given name, read-only unless
 * stated otherwise.
 */
package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ScriptField {

	String name();

	String description() default "";

	/**
	 * Fields are read-only by default; they must opt in to being writable.
	 */
	boolean isReadonly() default true;

	boolean forTesting() default false;
	
}
