/*
 * Per-field metadata kept at runtime and read through AdaptableFieldCache; only name is required.
 * The marker interfaces stand in as "none" defaults for the handler and row-adapter classes,
 * because an annotation element cannot default to null.
 */
package org.welrano.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Annotation for an adaptable field, placed on a field or on its
 * setter/getter methods.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface AdaptableField {
	public static interface NO_ROW_ADAPTER extends IRowAdapter<Object> {}
	public static interface NO_LINK_HANDLER extends ISelectionHandler {}
	public static interface NO_BUTTON_HANDLER extends ISelectionHandler {}

	// These constants expose the marker classes so that a configured class can be compared against
	// them to detect "not set".
	public static final Class<? extends IRowAdapter<?>> NO_ROW_ADAPTER = NO_ROW_ADAPTER.class;

	public static final Class<? extends ISelectionHandler> NO_LINK_HANDLER = NO_LINK_HANDLER.class;
	public static final Class<? extends ISelectionHandler> NO_BUTTON_CLASS_HANDLER = NO_BUTTON_HANDLER.class;

	String name();
	Flags.Flag[] flags() default {};
	String[] list() default {};
	String prefix() default "";
	String postfix() default "";
	// NaN for min and max and -1 for digits are the unset values, since primitive elements cannot
	// be null.
	double min() default Double.NaN;
	double max() default Double.NaN;
	int digits() default -1;
	String[] columns() default {};
	Class<? extends IRowAdapter<?>> rowadapter() default NO_ROW_ADAPTER.class;
	Class<? extends ISelectionHandler> link() default NO_LINK_HANDLER.class;
	Class<? extends ISelectionHandler> button() default NO_BUTTON_HANDLER.class;
	String tooltip() default "";
	String[] fileexts() default {};
	String prefKey() default "";
}
