/*
 * Matches values' toString through Eclipse SearchPattern with wildcard and camel-case rules.
 * LegacySearchPattern lets SearchPattern choose the rule from the pattern text. When it settles on
 * plain pattern matching, matches goes to LegacyStringMatcher, a case-insensitive glob where '*'
 * matches any run, '?' one character and a backslash escapes either or itself.
 */
package org.welrano.caf;

import java.util.ArrayList;

import org.eclipse.ui.dialogs.SearchPattern;

public class SearchPatternMatcher extends AbstractMatcher
{
	private final SearchPattern pattern;

	SearchPatternMatcher(String attribute, String value)
	{
		super(attribute, OP.EQ);
		// SearchPattern reads a trailing '<' or space as the end of the name rather than a prefix,
		// so a plain value must match to its end; a value ending in '*' stays open.
		if (!value.endsWith(" ") && !value.endsWith("*"))
			value += "<";
		pattern = new LegacySearchPattern();
		pattern.setPattern(value);
	}

	@Override
	public boolean match(Object value)
	{
		if (value == null) return false;
		return pattern.matches(value.toString());
	}
	@Override
	public String toString()
	{
		return super.toString() + pattern.getPattern();
	}
	static class LegacySearchPattern extends SearchPattern
	{
		private LegacyStringMatcher stringMatcher;
		LegacySearchPattern()
		{
			super(SearchPattern.RULE_PATTERN_MATCH | SearchPattern.RULE_CAMELCASE_MATCH);
		}
		@Override
		public void setPattern(String stringPattern)
		{
			super.setPattern(stringPattern);
			// The string matcher is rebuilt from the pattern as the superclass processed it, and
			// only when the rule is exactly RULE_PATTERN_MATCH, the only case in which matches
			// uses it.
			if (getMatchRule() == SearchPattern.RULE_PATTERN_MATCH)
				stringMatcher = new LegacyStringMatcher(getPattern());
		}
		@Override
		public boolean matches(String name)
		{
			if (getMatchRule() == SearchPattern.RULE_PATTERN_MATCH)
				return stringMatcher.match(name);
			else
				return super.matches(name);
		}
	}
	static class LegacyStringMatcher
	{
		protected String fPattern;
		protected int fLength;          //pattern length
		protected boolean fHasLeadingStar;
		protected boolean fHasTrailingStar;
		protected String[] fSegments;   //the given pattern is split into * separated segments
		protected int fBound= 0;        //the minimum length of the possible matching string
		/**
		 * Stands for '?' inside segments so segment matching can tell it from literal text.
		 */
		protected final static char fSingleWildCard= (char)0;
		LegacyStringMatcher(String pattern)
		{
			if (pattern == null)
				throw new IllegalArgumentException();
			fPattern= pattern;
			fLength= pattern.length();
			parseWildCards();
		}
		boolean match(String text)
		{
			if (text == null)
				return false;

			return match(text, 0, text.length());
		}
		/**
		 * Without a leading star the first segment must match at start. Each later segment is
		 * found at its first occurrence after the previous one. Example: ab*c? splits into ab and
		 * c plus wildcard, bound 4; for abXcd, ab matches at 0, the second segment is found at 3
		 * and tpos reaches 5, the end, so it matches.
		 */
		boolean match(String text, int start, int end)
		{
			if (text == null)
				throw new IllegalArgumentException();
			if (start > end)
				return false;
			int segmentsCount;
			// A pattern of stars only, such as *, matches any range, even an empty one.
			if ((segmentsCount = fSegments.length) == 0 && (fHasLeadingStar || fHasTrailingStar))
				return true;
			if (start == end)
			{
				if (fLength == 0)
					return true;
				else
					return false;
			}
			if (fLength == 0)
			{
				if (start == end)
					return true;
				else
					return false;
			}
			int len= text.length();
			if (start < 0)
				start= 0;
			if (end > len)
				end= len;
			int tpos= start;
			// Texts shorter than fBound cannot hold all the fixed characters and fail at once.
			if (end - fBound < 0)
				return false;
			int segIndex= 0;
			String currentSegment= fSegments[segIndex];
			int currentLen= currentSegment.length();
			if (!fHasLeadingStar)
			{
				if (!regExpRegionMatches(text, start, currentSegment, 0, currentLen))
				{
					return false;
				}
				++segIndex;
				tpos += currentLen;
			}
			if ((fSegments.length == 1) && (!fHasLeadingStar) && (!fHasTrailingStar))
			{
				// only one segment to match, no wildcards specified
				if (tpos == end)
					return true;
				else
					return false;
			}
			// process segments between star
			while (segIndex < segmentsCount)
			{
				currentSegment= fSegments[segIndex];
				int nextMatch= 0;
				if (currentSegment.indexOf(fSingleWildCard) < 0)
				{
					nextMatch= textPosIn(text, tpos, end, currentSegment);
					if (nextMatch < 0)
						return false;
				}
				else
				{
					nextMatch= regExpPosIn(text, tpos, end, currentSegment);
					if (nextMatch < 0)
						return false;
				}
				tpos= nextMatch + currentSegment.length();
				++segIndex;
			}
			if (!fHasTrailingStar && tpos != end)
			{
				int currentLength= currentSegment.length();
				// The first occurrence may end early, so the last segment is matched again flush
				// with the end: for *c against cac the loop stops after the c at 0, and this finds
				// c at 2.
				return regExpRegionMatches(text, end - currentLength, currentSegment, 0, currentLength);
			}
			if (segIndex == segmentsCount)
				return true;
			return false;
		}
		private void parseWildCards()
		{
			if (fPattern.startsWith("*"))
				fHasLeadingStar= true;
			// A star after a backslash is literal, and a lone * counts only as leading.
			if (fPattern.endsWith("*") && fLength > 1 && fPattern.charAt(fLength - 2) != '\\')
			{
				/* make sure it's not an escaped wildcard */
				fHasTrailingStar= true;
			}
			ArrayList<String> temp= new ArrayList<String>();
			int pos= 0;
			StringBuffer buf= new StringBuffer();
			while (pos < fLength)
			{
				char c= fPattern.charAt(pos++);
				switch (c)
				{
				case '\\':
					if (pos >= fLength)
					{
						buf.append(c);
					} else
					{
						char next= fPattern.charAt(pos++);
						/* if it's an escape sequence */
						if (next == '*' || next == '?' || next == '\\')
						{
							buf.append(next);
						} else
						{
							/* not an escape sequence, just insert the backslash */
							buf.append(c);
							buf.append(next);
						}
					}
					break;
				case '*':
					if (buf.length() > 0)
					{
						/* new segment */
						temp.add(buf.toString());
						fBound += buf.length();
						buf.setLength(0);
					}
					break;
				case '?':
					/* append special character representing single match wildcard */
					buf.append(fSingleWildCard);
					break;
				default:
					buf.append(c);
				}
			}
			/* add last buffer to segment list */
			if (buf.length() > 0)
			{
				temp.add(buf.toString());
				fBound += buf.length();
			}
			fSegments= new String[temp.size()];
			fSegments= temp.toArray(fSegments);
		}
		protected int regExpPosIn(String text, int start, int end, String p)
		{
			int plen= p.length();
			int max= end - plen;
			for (int i= start; i <= max; ++i)
			{
				if (regExpRegionMatches(text, i, p, 0, plen))
					return i;
			}
			return -1;
		}
		protected boolean regExpRegionMatches(String text, int tStart, String p, int pStart, int plen)
		{
			// Each character must equal the pattern's, be the single wildcard, or agree after
			// upper- or lower-casing; the caller must leave plen characters from tStart.
			while (plen-- > 0)
			{
				char tchar= text.charAt(tStart++);
				char pchar= p.charAt(pStart++);
				/* process wild cards */
				if (pchar == fSingleWildCard)
				{
					continue;
				}
				if (pchar == tchar)
				{
					continue;
				}
				if (Character.toUpperCase(tchar) == Character.toUpperCase(pchar))
				{
					continue;
				}
				if (Character.toLowerCase(tchar) == Character.toLowerCase(pchar))
				{
					continue;
				}
				return false;
			}
			return true;
		}
		/**
		 * Returns the first index from start where p occurs ignoring case and still fits before
		 * end, or -1.
		 */
		protected int textPosIn(String text, int start, int end, String p)
		{
			int plen= p.length();
			int max= end - plen;
			for (int i= start; i <= max; ++i)
			{
				if (text.regionMatches(true, i, p, 0, plen))
					return i;
			}
			return -1;
		}
	}
}
