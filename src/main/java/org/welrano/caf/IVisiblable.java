package org.welrano.caf;

/**
 * CAF adapters classes (ControlAdapter for instance) are notified of visibility informations to visualize them. CAF classes may implement this interface
 * to get informed when they get visibility modified.
 */
public interface IVisiblable
{
	/**
	 * Shows or hides the view of the implementing object.
	 */
	public void setVisible(boolean visible);
}
