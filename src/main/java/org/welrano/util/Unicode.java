package org.welrano.util;

/** Named Unicode character constants. */
public interface Unicode
	{
	/**
	 * Only these three of the ASCII range are named here; UXML pairs quot, amp and apos with their
	 * XML entities.
	 */
	public static char		quot 	= '"';
	public static char		amp		= '&';
	public static char		apos	= '\'';
	/**
	 * A no-break space looks like an ordinary space in output, so compare by code rather than by
	 * eye.
	 */
	public static char		nbsp	= '\u00A0';
	/**
	 * The decimal numbers in these comments are the hex codes in base ten, for example 0xA1 = 161
	 * and 0xAB = 171. Keep both in step if a value changes.
	 */
	public static char		iexcl 	= '\u00A1';		//	   &#161; ¡
	public static char		cent 	= '\u00A2';		//   	   &#162; ¢
	public static char		pound 	= '\u00A3';		//	   &#163; £
	public static char		curren 	= '\u00A4';		//	   &#164; ¤
	public static char		yen 	= '\u00A5';		//	   &#165; ¥

	public static char		brvbar 	= '\u00A6';		//	   &#166; | broken vertical bar
	public static char		sect 	= '\u00A7';		//	   &#167; § section sign
	public static char		Dot	 	= '\u00A8';		//	   &#168; ¨ diaeresis
	public static char		copy 	= '\u00A9';		//	   &#169; © copyright sign
	public static char		ordf 	= '\u00AA';		//	   &#170; ª feminine ordinal indicator
	
	/**
	 * Lt is U+00AB, the left guillemet, not the ASCII less-than sign '<'. Gt below is likewise
	 * U+00BB, not '>'. Code that needs the ASCII signs cannot use these names.
	 */
	public static char		Lt 		= '\u00AB';		//	   &#171; « left-pointing double angle quotation mark
	public static char		not		= '\u00AC';		//	   &#172; ¬ not sign
	/**
	 * A soft hyphen is usually invisible when rendered, so strings holding it can look equal to
	 * ones without it.
	 */
	public static char		shy 	= '\u00AD';		//     &#173; - soft hyphen
	public static char		reg 	= '\u00AE';		//	   &#174; ® registered trademark
	public static char		macr 	= '\u00AF';		//	   &#175; ¯ macron
	
	public static char		deg 	= '\u00B0';		//	   &#176; ° degree sign
	public static char		plusmn 	= '\u00B1';		//	   &#177; ± plus-minus sign
	public static char		sup2 	= '\u00B2';		//	   &#178; ² superscript two
	public static char		sup3 	= '\u00B3';		//	   &#179; ³ superscript three
	public static char		acute 	= '\u00B4';		//	   &#180; ´ acute accent
	public static char		micro 	= '\u00B5';		//	   &#181; µ micro sign
	public static char		para 	= '\u00B6';		//	   &#182; ¶ pilcrow sign
	public static char		middot 	= '\u00B7';		//	   &#183; · middle dot
	public static char		cedil 	= '\u00B8';		//	   &#184; ¸ cedilla
	public static char		sup1 	= '\u00B9';		//	   &#185; ¹ superscript one
	public static char		ordm 	= '\u00BA';		//	   &#186; º masculine ordinal indicator
	public static char		Gt 		= '\u00BB';		//	   &#187; » right-pointing double angle quotation mark sign
	public static char		frac14 	= '\u00BC';		//	   &#188; ¼ vulgar fraction one quarter
	public static char		frac12 	= '\u00BD';		//	   &#189; ½ vulgar fraction one half
	public static char		frac34 	= '\u00BE';		//	   &#190; ¾ vulgar fraction three quarters
	public static char		iquest 	= '\u00BF';		//	   &#191; ¿ inverted question mark
	
	public static char		Agrave 	= '\u00C0';		//	   &#192; À Latin capital letter A with grave
	public static char		Aacute 	= '\u00C1';		//	   &#193; Á Latin capital letter A with acute
	public static char		Acirc 	= '\u00C2';		//	   &#194; Â Latin capital letter A with circumflex
	public static char		Atilde 	= '\u00C3';		//	   &#195; Ã Latin capital letter A with tilde
	public static char		Auml	= '\u00C4';		//	   &#196; Ä Latin capital letter A with diaeresis
	public static char		Aring 	= '\u00C5';		//	   &#197; Å Latin capital letter A with ring above
	public static char		AElig 	= '\u00C6';		//	   &#198; Æ Latin capital letter AE
	public static char		Ccedil 	= '\u00C7';		//	   &#199; Ç Latin capital letter C with cedilla
	public static char		Egrave 	= '\u00C8';		//	   &#200; È Latin capital letter E with grave
	public static char		Eacute	= '\u00C9';		//	   &#201; É Latin capital letter E with acute
	public static char		Ecirc	= '\u00CA';		//	   &#202; Ê Latin capital letter E with circumflex
	public static char		Euml	= '\u00CB';		//	   &#203; Ë Latin capital letter E with diaeresis
	public static char		Igrave	= '\u00CC';		//	   &#204; Ì Latin capital letter I with grave
	public static char		Iacute = '\u00CD';		//     &#205; Í Latin capital letter I with acute
	/**
	 * The name reads Icirci and not Icirc. Callers use it exactly as spelled, so renaming it
	 * breaks them.
	 */
	public static char		Icirci = '\u00CE';		//     &#206; Î  Latin capital letter I with circumflex
	public static char		Iuml	= '\u00CF';		//	   &#207; Ï Latin capital letter I with diaeresis
	
	public static char		ETH		= '\u00D0';		//	   &#208; Ð Latin capital letter ETH
	public static char		Ntilde	= '\u00D1';		//	   &#209; Ñ Latin capital letter N with tilde
	public static char		Ograve	= '\u00D2';		//	   &#210; Ò Latin capital letter O with grave
	public static char		Oacute	= '\u00D3';		//	   &#211; Ó Latin capital letter O with acute
	public static char		Ocirc	= '\u00D4';		//	   &#212; Ô Latin capital letter O with circumflex
	public static char		Otilde = '\u00D5';		//     &#213; Õ Latin capital letter O with tilde
	public static char		Ouml	= '\u00D6';		//	   &#214; Ö Latin capital letter O with diaeresis
	public static char		times	= '\u00D7';		//	   &#215; × multiplication sign
	public static char		Ostrok	= '\u00D8';		//	   &#216; Ø Latin capital letter O with stroke
	public static char		Ugrave	= '\u00D9';		//	   &#217; Ù Latin capital letter U with grave
	public static char		Uacute	= '\u00DA';		//	   &#218; Ú Latin capital letter U with acute
	/**
	 * Spelled Ucircr, like the small ucircr further down. Renaming either breaks every reference.
	 */
	public static char		Ucircr = '\u00DB';		//     &#219; Û Latin capital letter U with circumflex
	public static char		Uuml	= '\u00DC';		//	   &#220; Ü Latin capital letter U with diaeresis
	public static char		Yacute	= '\u00DD';		//	   &#221; Ý Latin capital letter Y with acute
	public static char		THORN	= '\u00DE';		//	   &#222; Þ Latin capital letter THORN
	public static char		szlig	= '\u00DF';		//	   &#223; ß Latin small letter sharp s - ess-zed
	
	public static char		agrave	= '\u00E0';		//	   &#224; à Latin small letter a with grave
	public static char		aacute	= '\u00E1';		//	   &#225; á Latin small letter a with acute
	public static char		acirc	= '\u00E2';		//	   &#226; â Latin small letter a with circumflex
	public static char		atilde	= '\u00E3';		//	   &#227; ã Latin small letter a with tilde
	public static char		auml	= '\u00E4';		//	   &#228; ä Latin small letter a with diaeresis
	public static char		aring 	= '\u00E5';		//	   &#229; å Latin small letter a with ring above
	public static char		aelig 	= '\u00E6';		//	   &#230; æ Latin small letter ae
	public static char		ccedil 	= '\u00E7';		//	   &#231; ç Latin small letter c with cedilla
	public static char		egrave 	= '\u00E8';		//	   &#232; è Latin small letter e with grave
	public static char		eacute	= '\u00E9';		//	   &#233; é Latin small letter e with acute
	public static char		ecirc	= '\u00EA';		//	   &#234; ê Latin small letter e with circumflex
	public static char		euml	= '\u00EB';		//	   &#235; ë Latin small letter e with diaeresis
	public static char		igrave 	= '\u00EC';		//	   &#236; ì Latin small letter i with grave
	public static char		iacute 	= '\u00ED';		//	   &#237; í Latin small letter i with acute
	public static char		icirc 	= '\u00EE';		//	   &#238; î Latin small letter i with circumflex
	public static char		iuml	= '\u00EF';		//	   &#239; ï Latin small letter i with diaeresis
	
	public static char		eth	= '\u00F0';				//	   &#240; ð Latin small letter eth
	public static char		ntilde	= '\u00F1';		//	   &#241; ñ Latin small letter n with tilde
	public static char		ograve	= '\u00F2';		//	   &#242; ò Latin small letter o with grave
	public static char		oacute	= '\u00F3';		//	   &#243; ó Latin small letter o with acute
	public static char		ocirc	= '\u00F4';		//	   &#244; ô Latin small letter o with circumflex
	public static char		otilde	= '\u00F5';		//	   &#245; õ Latin small letter o with tilde
	public static char		ouml	= '\u00F6';		//	   &#246; ö Latin small letter o with diaeresis
	public static char		divide	= '\u00F7';		//	   &#247; ÷ division sign
	public static char		ostrok	= '\u00F8';		//	   &#248; ø Latin small letter o with stroke
	public static char		ugrave	= '\u00F9';		//	   &#249; ù Latin small letter u with grave
	/**
	 * Named ucute, not uacute, which differs from the capital Uacute.
	 */
	public static char		ucute	= '\u00FA';		//	   &#250; ú Latin small letter u with acute
	public static char		ucircr	= '\u00FB';		//	   &#251; û Latin small letter u with circumflex
	public static char		uuml	= '\u00FC';		//	   &#252; ü Latin small letter u with diaeresis
	public static char		yacute	= '\u00FD';		//	   &#253; ý Latin small letter y with acute
	public static char		thorn	= '\u00FE';		//	   &#254; þ Latin small letter thorn
	public static char		yuml	= '\u00FF';		//	   &#255; ÿ Latin small letter y with diaeresis
	
	/**
	 * U+0131 lies outside Latin-1; from here on the values no longer fit in one byte.
	 */
	public static char		inodot	= '\u0131';

	public static char		OElig	= '\u0152';		//	   &#338; Œ Latin capital ligature OE
	public static char		oelig	= '\u0153';		//	   &#339; œ Latin small ligature oe
	public static char		Yuml	= '\u0178';		//	   &#376; Ÿ Latin capital letter Y with diaeresis

	public static char		fnof	= '\u0192';		//	   &#402; ƒ Latin small letter f with hook
	public static char		circ	= '\u02C6';		//	   &#710; ˆ modifier letter circumflex accent
	public static char		caron	= '\u02C7';		//	   &#711; ˇ caron
	public static char		breve	= '\u02D8';		//	   &#728; ˘ breve
	/**
	 * dot (U+02D9) differs from Dot (U+00A8) only by case. The two are distinct characters.
	 */
	public static char		dot	= 	'\u02D9';
	public static char		ring	= '\u02DA';
	public static char		ogon	= '\u02DB';
	public static char		tilde	= '\u02DC';		//	   &#732; ˜ small tilde
	public static char		dblac	= '\u02DD';		//	   &#733; ˝ double acute accent
	public static char		OHgr	= '\u03a9';
	public static char		b_pi	= '\u03c0';

	public static char		ndash	= '\u2013';		//	   &#8211; – en dash
	public static char		mdash	= '\u2014';		//	   &#8212; — em dash
	public static char		hbar	= '\u2015';

	/**
	 * The names rsquor and rsquo sit on adjacent code points U+2018 and U+2019; the value, not the
	 * name, decides which mark is produced.
	 */
	public static char		rsquor	= '\u2018';		//	   &#8216; ‘ left single quotation mark
	public static char		rsquo	= '\u2019';		//	   &#8217; ’ right single quotation mark
	public static char		lsquor	= '\u201a';
	public static char		ldquo	= '\u201c';		//	   &#8220; “ left double quotation mark
	public static char		rdquo	= '\u201d';		//	   &#8221; ” right double quotation mark
	public static char		bdquo	= '\u201e';

	
	public static char		dagger	= '\u2020';		//	   &#8224; † dagger
	public static char		Dagger	= '\u2021';		//	   &#8225; ‡ double dagger
	public static char		bull	= '\u2022';		//	   &#8226; • bullet
	public static char		hellip	= '\u2026';		//	   &#8230; … horizontal ellipsis
	public static char		permil	= '\u2030';		//	   &#8240; ‰ per mille sign
	public static char		lsaquo	= '\u2039';		//	   &#8249; ‹ single left-pointing angle quotation mark
	public static char		rsaquo	= '\u203a';		//	   &#8250; › single right-pointing angle quotation mark

	public static char		frasl	= '\u2044';		//	   &#8260; ⁄ fraction slash
	
	public static char		euro	= '\u20AC';		//	   &#8364; € euro sign
	public static char		trade	= '\u2122';		//	   &#8482; ™ trade mark sign

	public static char		part	= '\u2202';		//	   &#8706; ∂ partial differential
	public static char		Delta	= '\u2206';		//	   &#8710; ∆ increment
	public static char		prod	= '\u220f';		//	   &#8719; ∏ n-ary product
	public static char		sum		= '\u2211';		//	   &#8721; ∑ n-ary sum
	public static char		radic 	= '\u221a';		//	   &#8730; √ square root
	public static char		infin	= '\u221e';		//	   &#8734; ∞ infinity
	/**
	 * The trailing underscore keeps the name from clashing with the keyword int.
	 */
	public static char		int_	= '\u222b';
	public static char		thkap	= '\u2248';
	public static char		ne		= '\u2260';		//	   &#8800; ≠ not equal to
	public static char		le		= '\u2264';		//	   &#8804; ≤ less-than or equal to
	public static char		ge		= '\u2265';		//	   &#8805; ≥ greater-than or equal to

	public static char      hline	= '\u23af';

	public static char		loz		= '\u25ca';		//	   &#9674; ◊ lozenge

	/**
	 * The box and mark symbols have no entity comments; they are referred to only by code point.
	 */
	public static char		box				= '\u2610';		// ☐
	public static char		box_with_check	= '\u2611';		// ☑ 
	public static char		box_with_x		= '\u2612';		// ☒
	
	public static char		checkmark	= '\u2713';		// ✓
	public static char		crossmark	= '\u274c';		// ❌
	public static char		heavy_plus_sign	= '\u2795';	// 	➕

	/**
	 * U+F8FF is in the Private Use Area, so its glyph depends entirely on the font and may render
	 * as nothing or a placeholder.
	 */
	public static char		_APPLE_LOGO		= '\uF8FF';
	/**
	 * The ligatures fi and fl each occupy one char. Code that counts or splits letters sees one
	 * character here, not two.
	 */
	public static char		filig			= '\uFB01';
	/**
	 * Every constant is a char, so only Basic Multilingual Plane values up to U+FFFF can be added;
	 * higher code points need a surrogate pair or a String.
	 */
	public static char		fllig			= '\uFB02';
	
	
	}
