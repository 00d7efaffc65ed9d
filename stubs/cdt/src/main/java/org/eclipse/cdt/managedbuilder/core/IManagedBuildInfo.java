// Stand-in for CDT's managed build API: the build information of one project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	/** Null until ManagedBuildManager.createManagedProject has been called for the project. */
	IManagedProject getManagedProject();

	void setValid(boolean valid);
}
