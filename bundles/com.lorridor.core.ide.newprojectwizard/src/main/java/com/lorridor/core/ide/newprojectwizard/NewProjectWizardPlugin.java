/*
 * Activator for an Eclipse UI plug-in that keeps its started instance in a static field, which
 * getDefault returns.
 */
package com.lorridor.core.ide.newprojectwizard;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator.
 */
public class NewProjectWizardPlugin extends AbstractUIPlugin {
	private static NewProjectWizardPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns without throwing; until then getDefault returns null.
		plugin = this;
	}

	public static NewProjectWizardPlugin getDefault() {
		return plugin;
	}
}
