/*
 * Carries a numeric status code inside an IOException, turning known codes into their symbolic
 * names for the message.
 */
package org.welrano.zip7;

import java.io.IOException;

public class Zip7Exception extends IOException {

	private static final long serialVersionUID = -5553643331803839907L;
	
	public static final int S_OK = 0;
	public static final int S_FALSE = 1;
	public static final int E_NOTIMPL = 0x80004001;
	public static final int E_FAIL = 0x80004005;
	public static final int E_INVALIDARG = 0x80070057;
	public static final int E_CRC = 0x81000000;
	
	private final int code;

	public Zip7Exception(int code) {
		super(toString(code));
		this.code = code;
	}

	public Zip7Exception(int code, Throwable t) {
		super(toString(code), t);
		this.code = code;
	}
	
	/**
	 * The given text is followed by the code name, as in "bad header (E_FAIL)".
	 */
	public Zip7Exception(String string, int code) {
		super(string+" ("+toString(code)+")");
		this.code = code;
	}
	
	/**
	 * Known codes map to their names; any other code gives its unsigned hex form, so 0x12 becomes
	 * "E_UNKNOWN (12)".
	 */
	static String toString(int code) {
		switch (code) {
		case S_OK:
			return "S_OK";
		case S_FALSE:
			return "S_FALSE";
		case E_NOTIMPL:
			return "E_NOTIMPL";
		case E_FAIL:
			return "E_FAIL";
		case E_INVALIDARG:
			return "E_INVALIDARG";
		case E_CRC:
			return "E_CRC";
		default:
			break;
		}
		return "E_UNKNOWN ("+Integer.toHexString(code)+")";
	}

	public int getCode() {
		return code;
	}
}
