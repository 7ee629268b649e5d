package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interfaces annotated with {@link ScriptConstants} define some constants in 
 * such a way that they can be used from a python script.
 * <hr>
 * <p>
 * Example for the usage of this annotation:</p>
 * 
<pre>
/**
 * Available render modes.
 * ScriptConstants(name = "RenderMode", description = "Modes for rendering into an image.")
public interface IRenderModeConstants {

	public static final int // 
		/**
		 * Render mode with R, G and B components.
		 *&#47;
		COL_RGB = 0x10,
		/**
		 * Render mode with R, G, B and A components.
		 *&#47;
		COL_RGBA = 0x12,
		/**
		 * Render mode with one value per pixel, like grey scale mode.
		 *&#47;
		COL_VALUE = 0x1,
		/**
		 * Render mode with R, G, B and an exponent.
		 *&#47;
		COL_RAWRGB_EXP = 0x20,
		/**
		 * Render mode with 3 * 32 bit float point RGB components.
		 *&#47;
		COL_FLOATRGB = 0x30, 
		/**
		 * Render mode with 3 * 64 bit double rendered color RGB components.
		 *&#47;
		COL_DOUBLERGB = 0x31,
		/**
		 * Render mode with 4 * 32 bit float point RGBA components.
		 *&#47;
		COL_FLOATRGBA = 0x32, 
		/**
		 * Render mode with 4 * 64 bit double rendered color RGBA components.
		 *&#47;
		COL_DOUBLERGBA = 0x33, 
		/**
		 * Combines different modes.
		 *&#47;
		COL_COMBINE = 0x100;

}	
</pre>	
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptConstants {

	/**
	 * This is the name under which scripts see the constants.
	 */
	String name();
	
	String description() default "";

	/**
	 * When true, these constants are intended for testing only.
	 */
	boolean forTesting() default false;
	
}
