package org.welrano.caf;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

public class AttributesAdapter extends AbstractAttributesAdapter implements Serializable {

	private static final long serialVersionUID = -1098838745802512822L;

	protected static final String[] LABEL_ATTR = { "Label" };

	protected String[] attributes;
	
	/**
	 * Collects the field names of the given objects as attributes.
	 * If null is given, only the label is used.
	 * 
	 * @param adaptableObjects
	 */
	public AttributesAdapter(IAdaptableObject... adaptableObjects) {
		if (adaptableObjects != null) { // Collect attributes
			// A set removes field names shared by several objects; the resulting attribute order
			// is unspecified.
			final HashSet<String> fields = new HashSet<>();
			for (IAdaptableObject adaptableObject : adaptableObjects)
				for (FieldInfo fieldInfo : adaptableObject.getFieldInfos())
					fields.add(fieldInfo.getField());
			// With an empty varargs array this yields no attributes, and hasAttributes then
			// returns false.
			attributes = fields.toArray(new String[fields.size()]);
		} else { // Default
			attributes = LABEL_ATTR;
		}
	}

	/**
	 * A deserialized adapter holds a copy of the label array; the shared constant is restored so
	 * that label-only mode is kept.
	 */
	private Object readResolve() {
		if (Arrays.equals(attributes, LABEL_ATTR))
			attributes = LABEL_ATTR;
		return this;
	}

	@Override
	public Object getAttributeValue(Object item, String attr) {
		// Identity comparison against the shared constant marks label-only mode; the cast assumes
		// every item is an IAdaptableObject.
		if (attributes == LABEL_ATTR)
			return ((IAdaptableObject)item).getLabel();
		if (item instanceof IAdaptableObject) {
			FieldInfo fi = ((IAdaptableObject)item).getFieldInfo(attr);
			// Unknown attribute names yield null.
			return fi == null ? null : fi.get();
		}
		return null;
	}

	@Override
	public String[] getAttributes() {
		return attributes;
	}
	
	@Override
	public boolean hasAttributes(Object item) {
		return attributes.length > 0;
	}

	@Override
	public int compare(Object a, Object b) {
		try {
			// Any failure, such as a failed cast or a null label, falls back to comparing toString
			// values.
			return ((IAdaptableObject)a).getLabel().toString().compareTo(((IAdaptableObject)b).getLabel().toString());
		} catch (Exception e) {
			return a.toString().compareTo(b.toString());
		}
	}
	
}
