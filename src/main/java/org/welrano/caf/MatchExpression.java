/*
 * Turns a filter text into matchers and tests elements against all of them. The string constructor
 * tokenizes the text, then turns each attribute-operator-value triple, or a lone value, into a
 * matcher picked by createMatcher. match reads the element's values through the
 * IAttributesAdapter. A matcher with an attribute checks that value, and one without checks the
 * adapter's default attributes. An array value passes if any element matches, and every matcher
 * must pass.
 */
package org.welrano.caf;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

import org.welrano.caf.AbstractMatcher.OP;
import org.welrano.script.IBooleanFunc1;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;

public class MatchExpression implements IBooleanFunc1
{
	/**
	 * Characters of a numeric literal, with sign, point and exponent; a value made only of these
	 * is tried as a double.
	 */
	private static final String NUMCHARS = "0123456789+-.Ee";
	private final AbstractMatcher[] matchers;
	private final IAttributesAdapter adapter;

	public MatchExpression(IAttributesAdapter adapter, String expr)
	{
		this.adapter = adapter;
		List<Token> tokens = tokenize(expr);
		LinkedList<AbstractMatcher> l = new LinkedList<AbstractMatcher>();
		// i moves on by three for a value, operator, value triple and by one otherwise; an
		// operator token left over is skipped without making a matcher.
		for (int i = 0; i < tokens.size();)
		{
			if (tokens.get(i).type == State.OP)
				i++;
			else if (i + 2 < tokens.size() && tokens.get(i + 1).type == State.OP && tokens.get(i + 2).type != State.OP)
			{
				l.add(createMatcher(tokens, i, true));
				i += 3;
			}
			else
			{
				l.add(createMatcher(tokens, i, false));
				i++;
			}
		}
		this.matchers = l.toArray(new AbstractMatcher[l.size()]);
	}

	private static AbstractMatcher createMatcher(List<Token> tokens, int i, boolean hasAttr)
	{
		String attr = null;
		String value = null;
		boolean isNumber = false;
		OP op = OP.EQ;
		if (hasAttr)
		{
			attr = tokens.get(i).value;
			value = tokens.get(i + 2).value;
			isNumber = tokens.get(i + 2).type == State.EXP_OR_NUM;
			// An operator text that getOp rejects leaves the comparison at EQ.
			try { op = OP.getOp(tokens.get(i + 1).value); } catch(Exception ignore) {}
		}
		else
		{
			value = tokens.get(i).value;
			isNumber = tokens.get(i).type == State.EXP_OR_NUM;
		}
		// unquoted values compared for equality and values containing wildcards are matched as
		// patterns
		boolean isPattern = (isNumber && op == OP.EQ) || TextUtilities.count(value, '?') + TextUtilities.count(value, '*') > 0;
		// A leading '$' selects a regex only when the value is also a pattern, and it is stripped
		// before compiling: unquoted $a.b gives a RegexMatcher for a.b, while quoted $ab without
		// wildcards stays a plain string.
		boolean isRegEx = value.length() > 0 && value.charAt(0) == '$';
		try
		{
			// This check comes before the pattern choice and ignores quoting, so '12' and 12 both
			// give a NumberMatcher for 12.0; an empty value or text such as +- passes maybeNumber
			// but fails parsing and falls through.
			if (maybeNumber(value))
				return new NumberMatcher(attr, op, Double.parseDouble(value));
		}
		catch (Exception ignore) {}
		if (isPattern)
			return isRegEx ? new RegexMatcher(attr, value.substring(1)) : new SearchPatternMatcher(attr, value);
		return new StringMatcher(attr, op, value);
	}
	private static boolean maybeNumber(String string)
	{
		for (int i = string.length(); --i >= 0;)
			if (NUMCHARS.indexOf(string.charAt(i)) < 0)
				return false;
		return true;
	}
	private enum State
	{
		WHITESPACE, OP, SQ, DQ, EXP_OR_NUM, ESCAPE
	}
	/**
	 * State is the kind of token being read and t collects its characters. Whitespace ends bare
	 * and operator tokens, and operator characters run together into one token. A change between
	 * bare text, operator and quote ends the current token even without whitespace.
	 */
	private static List<Token> tokenize(String expr)
	{
		List<Token> result = new LinkedList<Token>();
		Token t;
		State state = State.WHITESPACE;
		State stateBeforeEscape = State.WHITESPACE;
		t = new Token();
		for (int i = 0; i < expr.length(); i++)
		{
			char ch = expr.charAt(i);
			switch (state)
			{
			case WHITESPACE:
				// skip over whitespace
				if (ch <= ' ')
				{
					// skips
				}
				else
				{
					if (OP.isOpChar(ch))
					{
						state = t.type = State.OP;
						t.value = t.value + ch;
					}
					else if (ch=='\"')
					{
						state = t.type = State.DQ;
					}
					else if (ch=='\'')
					{
						state = t.type = State.SQ;
					}
					else
					{
						state = t.type = State.EXP_OR_NUM;
						t.value = t.value + ch;
					}
				}
				break;
			case SQ:
				if (ch=='\'')
				{
					result.add(t);
					t = new Token();
					state = State.WHITESPACE;
				}
				else if (ch=='\\')
				{
					// Remembers which quote state to resume after the escaped character.
					stateBeforeEscape = state;
					state = State.ESCAPE;
				}
				else
					t.value = t.value + ch;
				break;
			case DQ:
				if (ch=='"')
				{
					result.add(t);
					t = new Token();
					state = State.WHITESPACE;
				}
				else if (ch=='\\')
				{
					stateBeforeEscape = state;
					state = State.ESCAPE;
				}
				else
					t.value = t.value + ch;
				break;
			case EXP_OR_NUM:
				// stop at whitespace
				if (ch <= ' ')
				{
					result.add(t);
					t = new Token();
					state = State.WHITESPACE;
				}
				else if (OP.isOpChar(ch))
				{
					result.add(t);
					t = new Token();
					state = t.type = State.OP;
					t.value = t.value + ch;
				}
				else if (ch=='"')
				{
					result.add(t);
					t = new Token();
					state = t.type = State.DQ;
				}
				else if (ch=='\'')
				{
					result.add(t);
					t = new Token();
					state = t.type = State.SQ;
				}
				else
					t.value = t.value + ch;
				break;
			case ESCAPE:
				// Resumes the quote state saved before the backslash. b, f, r, n and t become
				// control characters, and any other character, such as a quote or backslash, is
				// kept literally.
				state = stateBeforeEscape;
				switch (ch)
				{
				case 'b':
					t.value = t.value + '\b';
					break;
				case 'f':
					t.value = t.value + '\f';
					break;
				case 'r':
					t.value = t.value + '\r';
					break;
				case 'n':
					t.value = t.value + '\n';
					break;
				case 't':
					t.value = t.value + '\t';
					break;
				default:
					t.value = t.value + ch;
					break;
				}
				break;
			case OP:
			{
				// stay in op as long as encountering op characters
				if (ch <= ' ')
				{
					result.add(t);
					t = new Token();
					state = State.WHITESPACE;
				} else if (OP.isOpChar(ch))
				{
					t.value = t.value + ch;
				}
				else if (ch=='"')
				{
					result.add(t);
					t = new Token();
					state = t.type = State.DQ;
				}
				else if (ch=='\'')
				{
					result.add(t);
					t = new Token();
					state = t.type = State.SQ;
				}
				else
				{
					result.add(t);
					t = new Token();
					state = t.type = State.EXP_OR_NUM;
					t.value = t.value + ch;
				}
				break;
			}
			default:
				break;
			}
		}
		// A token still open at the end, an unclosed quote included, is kept; one still typed
		// WHITESPACE was never started and is dropped.
		if (t.type != State.WHITESPACE) result.add(t);
		return result;
	}
	static class Token
	{
		public State type = State.WHITESPACE;
		public String value = "";

		@Override
		public String toString()
		{
			return type + "[" + value + "]";
		}
	}
	public MatchExpression(IAttributesAdapter adapter, AbstractMatcher... matchers)
	{
		this.adapter = adapter;
		this.matchers = matchers;
	}
	public boolean match(Object element)
	{
		// Checked before hasAttributes, so with no matchers even an element without attributes
		// matches.
		if (matchers.length == 0)
			return true;
		if (adapter.hasAttributes(element))
		{
			for (AbstractMatcher abstractMatcher : matchers)
			{
				if (abstractMatcher.attribute == null)
				{
					boolean has = false;
					// Passes when any default attribute's value, or any element of an array value,
					// matches; has stays true once set.
					for (String attr : adapter.getDefaultAttributes())
					{
						Object attrValue = adapter.getAttributeValue(element, attr);
						if (attrValue != null && attrValue.getClass().isArray())
						{
							for (int i = Array.getLength(attrValue); --i >= 0;)
								if (abstractMatcher.match(ArrayUtilities.get(attrValue, i)))
								{
									has = true;
									break;
								}
						}
						else if (abstractMatcher.match(attrValue))
						{
							has = true;
							break;
						}
					}
					if (!has)
						return false;
				}
				else
				{
					Object attrValue = adapter.getAttributeValue(element, abstractMatcher.attribute);
					if (attrValue != null && attrValue.getClass().isArray())
					{
						boolean has = false;
						// The length comes from java.lang.reflect.Array, which also accepts
						// primitive arrays; one matching element is enough.
						for (int i = Array.getLength(attrValue); --i >= 0;)
							if (abstractMatcher.match(ArrayUtilities.get(attrValue, i)))
							{
								has = true;
								break;
							}
						if (!has)
							return false;
					}
					else if (!abstractMatcher.match(attrValue))
						return false;
				}
			}
		}
		else
			return false;
		return true;
	}
	@Override
	public String toString()
	{
		return TextUtilities.toString("(", " && ", ")", matchers);
	}
	@Override
	public boolean invoke(Object arg)
	{
		return match(arg);
	}
	public AbstractMatcher[] getMatchers()
	{
		return matchers;
	}
	public IAttributesAdapter getAdapter()
	{
		return adapter;
	}
}
