package com.lorridor.core.ide.newprojectwizard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Lets the P&E GDB plug-in (version 2.1.5 or newer) adjust the P&E device
 * name launch attribute through its PemicroUtil API, called by reflection.
 */
public class PnEFreescaleIdFix {
	private static final String COM_PEMICRO_DEBUG_GDBJTAG_PNE_PE_DEVICE_NAME = //$NON-NLS-1$
			"com.pemicro.debug.gdbjtag.pne.PE.DEVICE_NAME"; //$NON-NLS-1$

	/**
	 * Allows to customize debug launch configuration attributes.
	 *
	 * @param lcAttrs launch configuration attributes
	 * @param wc      debug launch configuration working copy
	 */
	public static void customizeLaunchSettings(Map<String, Object> lcAttrs, ILaunchConfigurationWorkingCopy wc) {
		// Only a non-empty device name already in the attributes is passed on; otherwise the
		// attributes stay unchanged.
		String peDeviceName = (String) lcAttrs.get(COM_PEMICRO_DEBUG_GDBJTAG_PNE_PE_DEVICE_NAME);
		if (peDeviceName == null || peDeviceName.isEmpty()) {
			return;
		}
		@SuppressWarnings("restriction") Bundle b = Platform.getBundle("com.pemicro.debug.gdbjtag.pne");  //$NON-NLS-1$
		if (b == null) {
			return;
		}
		Version version = b.getVersion();
		if (version == null) {
			return;
		}
		// Bundles below 2.1.5 leave the attributes as they are; e.g. 2.1.4 returns here, while
		// 2.1.5 and 2.2.0 go on.
		if (version.compareTo(new Version(2, 1, 5)) < 0) {
			return;
		}
		/*
		 * We are using reflexion to access the PemicroUtil.setPemicroDevice method
		 * like this:
		 *
		 * Object o = PemicroUtil.setPemicroDevice(peDeviceName, wc);
		 *
		 * ...where o is the returned value.
		 */
		try {
			// Loading through the bundle itself means this plug-in needs no compile-time
			// dependency on that class.
			Class<?> clazz = b.loadClass("com.pemicro.debug.gdbjtag.pne.api.PemicroUtil"); //$NON-NLS-1$
			Object util = clazz.newInstance();
			if (util == null) {
				return;
			}
			Method method = util.getClass().getMethod("setPemicroDevice", String.class, ILaunchConfigurationWorkingCopy.class);  //$NON-NLS-1$
			if (method == null) {
				return;
			}
			Object result = method.invoke(util, peDeviceName, wc);
			// Only a String result replaces the attribute, and an empty one is stored as "ERROR",
			// so the attribute is never written back empty.
			if (result instanceof String) {
				String value = (String) result;
				if (value == null || value.isEmpty()) {
					value = "ERROR";  //$NON-NLS-1$
				}
				lcAttrs.put(COM_PEMICRO_DEBUG_GDBJTAG_PNE_PE_DEVICE_NAME, value);
			}
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
				| SecurityException | IllegalArgumentException | InvocationTargetException e) {
			// Any reflection failure leaves the attributes as they were.
			return;
		}
	}
}
