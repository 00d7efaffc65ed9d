// Stand-in for CDT's managed build API: the build model of one project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
	IProjectType getProjectType();

	IConfiguration[] getConfigurations();

	/** Adds a copy of parent, with its tool chain, tools and options, under the new id. */
	IConfiguration createConfiguration(IConfiguration parent, String id);

	/** The project's name. */
	String getDefaultArtifactName();
}
