// Stand-in for the P&E GDB plug-in's API: sets the P&E device name of a launch configuration.
package com.pemicro.debug.gdbjtag.pne.api;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class PemicroUtil {
	private static final String DEVICE_NAME = "com.pemicro.debug.gdbjtag.pne.PE.DEVICE_NAME";

	public PemicroUtil() {
	}

	/** Stores deviceName as the working copy's P&E device name and returns it. */
	public String setPemicroDevice(String deviceName, ILaunchConfigurationWorkingCopy wc) {
		wc.setAttribute(DEVICE_NAME, deviceName);
		return deviceName;
	}
}
