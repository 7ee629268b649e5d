/*
 * Exposes an object's field descriptions, its label and a full refresh.
 */
package org.welrano.caf;

public interface IAdaptableObject
{
	FieldInfo[] getFieldInfos();

	FieldInfo getFieldInfo(String id);

	AbstractAdapter<String> getLabelAdapter();

	String getLabel();

	void updateAll();
}
