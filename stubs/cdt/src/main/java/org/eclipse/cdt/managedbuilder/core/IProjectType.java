// Stand-in for CDT's managed build API: a project type from the build definitions.
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType {
	String getBaseId();

	IConfiguration getConfiguration(String id);
}
