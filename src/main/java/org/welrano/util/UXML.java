package org.welrano.util;

public class UXML extends UnicodeTranslator implements Unicode
	{
	/**
	 * Entries alternate a single-character string and its entity, so the array length must stay
	 * even.
	 */
	private static final String[] UNICODE2XML = {
		s(quot), "&quot;",  // " &quot;
		s(amp), "&amp;",    // &	 &amp;
		s(apos), "&apos;",  // '	 &apos;
		s('<'), "&lt;",     // <	 &lt;
		s('>'), "&gt;"      // >	 &gt;
	};

	private static String s(char c) { return Character.toString(c); }

	/**
	 * Built once at class load from UNICODE2XML; edits to the forward table carry over to it.
	 */
	static String[] XML2UNICODE = invTable(UNICODE2XML);

	public static UnicodeTranslator trans = new UXML( );

	private UXML( ) { super(UNICODE2XML); }

	@Override
	public String getUnicode(String s)
		{
		return UnicodeTrans._trans(s, XML2UNICODE);
		}

	@Override
	public String getNative(String s)
		{
		return UnicodeTrans._trans(s, UNICODE2XML);
		}

	/**
	 * Expects at least one argument; with none, argv[0] throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] argv)
		{
		System.out.println("getNative(" + argv[0] + ") = " + trans.getNative(argv[0]));
		System.out.println("getUnicode(" + argv[0] + ") = " + trans.getUnicode(argv[0]));
		}
	}
