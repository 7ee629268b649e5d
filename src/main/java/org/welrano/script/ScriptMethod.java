/*
 * Runtime-visible annotation that exposes a method to scripts, with a name, descriptions, a
 * thread-safety flag, a testing flag and an optional deprecation note.
 */
package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {

	String name();

	String description() default "";

	String returnDescription() default "result";

	/**
	 * Defaults to false, so methods are treated as not thread-safe unless marked.
	 */
	boolean isThreadSave() default false;

	boolean forTesting() default false;
	
	String deprecated() default "";
	
}
