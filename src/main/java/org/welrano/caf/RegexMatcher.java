/*
 * Tests a value's whole toString against a regular expression; null fails.
 */
package org.welrano.caf;

import java.util.regex.Pattern;

public class RegexMatcher extends AbstractMatcher
{
	Pattern pattern;

	public RegexMatcher(String attribute, String value)
	{
		super(attribute, OP.EQ);
		try
		{
			pattern = Pattern.compile(value);
		}
		catch (Exception e)
		{
			// An invalid expression falls back to the empty pattern, which matches only the empty
			// string.
			pattern = Pattern.compile("");
		}
	}

	@Override
	public boolean match(Object value)
	{
		if (value == null) return false;
		return pattern.matcher(value.toString()).matches();
	}
	@Override
	public String toString()
	{
		return super.toString() + "regex(" + pattern.pattern() + ")";
	}
}
