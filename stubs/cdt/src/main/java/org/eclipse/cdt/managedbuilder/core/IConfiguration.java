// Stand-in for CDT's managed build API: a build configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IFile;

public interface IConfiguration {
	String getId();

	String getName();

	void setName(String name);

	ITool[] getTools();

	IToolChain getToolChain();

	String getArtifactName();

	void setArtifactName(String name);

	String getArtifactExtension();

	/** Throws BuildException when the option does not take a boolean. */
	IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException;

	/** Throws BuildException when the option is neither a string nor an enumerated option. */
	IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException;

	/** Throws BuildException when the option is not a list option. */
	IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException;

	/** The resource configuration of the resource with that full path, or null when there is none. */
	IResourceConfiguration getResourceConfiguration(String fullPath);

	IResourceConfiguration createResourceConfiguration(IFile file);

	boolean isSupported();
}
