/*
 * What a unit reports about its enabled options and license status.
 */
package com.dallerio.controlapplet.ui.licensing;

public interface Options {

	public boolean isEnabled(String option);

	public boolean isLicensePresent();

	public boolean isLicenseValid();

	public String getInvalidMessage();

}
