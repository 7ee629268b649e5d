package org.welrano.caf;

/**
 * CAF adapters classes (ControlAdapter for instance) are notified of enable / disable informations to visualize them. 
 * CAF classes may implement this interface to get informed when they get enabled ot disabled.
 */
public interface IEnableable
{
	/**
	 * Enables or disables the view of the implementing object.
	 * @param enable
	 */
	public void setEnabled(boolean enable);
}
