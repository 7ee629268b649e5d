package org.welrano.caf;

/**
 * Compares the text of the attribute with a string, in the order of {@link String#compareTo};
 * null values never match.
 */
public class StringMatcher extends AbstractMatcher
{
	private final String value;

	StringMatcher(String attribute, OP op, String value)
	{
		super(attribute, op);
		this.value = value;
	}
	@Override
	public boolean match(Object value)
	{
		if (value == null) return false;
		// Compares the text of the value, not the value itself, so the number 10 sorts below 9
		// because "10" sorts below "9".
		int c = value.toString().compareTo(this.value);
		switch (op)
		{
		case EQ:
			return c == 0;
		case GE:
			return c >= 0;
		case GT:
			return c > 0;
		case NEQ:
			return c != 0;
		case LE:
			return c <= 0;
		case LT:
			return c < 0;
		}
		// Reached only for an op not listed above; such an op never matches.
		return false;
	}
	@Override
	public String toString()
	{
		return super.toString() + '"' + value + '"';
	}
}
