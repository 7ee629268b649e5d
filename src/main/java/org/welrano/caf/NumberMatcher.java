/*
 * Compares an attribute value numerically against a fixed double using the matcher's operator.
 */
package org.welrano.caf;

public class NumberMatcher extends AbstractMatcher
{
	private double value;

	NumberMatcher(String attribute, OP op, double value)
	{
		super(attribute, op);
		this.value = value;
	}
	@Override
	public boolean match(Object value)
	{
		double d = 0;
		if (value instanceof Number)
		{
			d = ((Number) value).doubleValue();
		}
		else
		{
			// Non-numbers are parsed from their toString. Null or unparsable values fail under
			// every operator, NEQ included, so abc never counts as unequal to 5.
			if (value == null) return false;
			try { d = Double.parseDouble(value.toString()); } catch (Exception e) { return false; }
		}
		switch (op)
		{
		case EQ:
			return d == this.value;
		case GE:
			return d >= this.value;
		case GT:
			return d > this.value;
		case NEQ:
			return d != this.value;
		case LE:
			return d <= this.value;
		case LT:
			return d < this.value;
		}
		return false;
	}
	@Override
	public String toString()
	{
		return super.toString() + value;
	}
}
