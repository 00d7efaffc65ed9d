package com.lorridor.core.ide.wizard.ui;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the plug-in's Eclipse log. disable and enable nest: nothing is logged until every
 * disable has been matched by an enable.
 */
public class Logger {
	private static final String PLUGIN_ID = "com.lorridor.core.ide.newprojectwizard"; //$NON-NLS-1$
	private static final AtomicInteger disabled = new AtomicInteger();

	public static void disable() {
		disabled.incrementAndGet();
	}

	public static void enable() {
		disabled.decrementAndGet();
	}

	public static void logError(String message, Throwable exception) {
		log(IStatus.ERROR, message, exception);
	}

	public static void logWarning(String message) {
		log(IStatus.WARNING, message, null);
	}

	private static void log(int severity, String message, Throwable exception) {
		if (disabled.get() == 0)
			Platform.getLog(Logger.class).log(new Status(severity, PLUGIN_ID, message, exception));
	}
}
