package com.dallerio.controlapplet.event;

/**
 * Listener for monitoring the progress of a firmware upgrade to a Rollcall unit. The
 * setMessage method notifies listeners of a text description of the current stage of the operation.
 * The setMaximum method supplies a value that is used as a basis for percentage calculations;
 * setValue notifies the caller of the current value from which the percentage can be refreshed and
 * finally, setPercentage supplies the percentage completion number directly for operations where
 * maximum values are not supplied.
 */
public interface UpgradeListener
{
	/**
	 * Notifies listeners of the current stage of the operation
	 *
	 * @param message		String representation of the current stage of the upgrade
	 */
	public void setMessage(String message);

	/**
	 * Notifies listeners of a maximum value from which it is possible to
	 * calculate percentage completion
	 *
	 * @param maximumValue	Maximum value of the range that percentage completion is calculated from
	 */
	public void setMaximum(int maximumValue);

	/**
	 * Notifies listeners of a current value in the range that percentage completion is calculated from
	 *
	 * @param currentValue
	 */
	public void setValue(int currentValue);

	/**
	 * Notifies listeners of an exact percentage completion count
	 *
	 * @param percentageValue	Integer representation of percentage completion
	 */
	public void setPercentage(int percentageValue);
}
