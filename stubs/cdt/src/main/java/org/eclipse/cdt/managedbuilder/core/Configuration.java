// Stand-in for CDT's managed build model: a configuration of a project type, or a project's copy of one.
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;

class Configuration implements IConfiguration {
	final String id;
	String name;
	String artifactName;
	final String artifactExtension;
	/** Null when the configuration element has no toolChain. */
	final Holder toolChain;
	/** Whether each resource with a resource configuration is excluded, by full path. */
	final Map<String, Boolean> excluded = new LinkedHashMap<>();

	/** Reads a configuration element and its first toolChain. */
	Configuration(IConfigurationElement element) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		artifactExtension = element.getAttribute("artifactExtension");
		IConfigurationElement[] toolChains = element.getChildren("toolChain");
		toolChain = toolChains.length == 0 ? null : new Holder(toolChains[0]);
	}

	/** A deep copy of parent under the new id. */
	Configuration(Configuration parent, String id) {
		this.id = id;
		name = parent.name;
		artifactName = parent.artifactName;
		artifactExtension = parent.artifactExtension;
		toolChain = parent.toolChain == null ? null : new Holder(parent.toolChain);
		excluded.putAll(parent.excluded);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ITool[] getTools() {
		return toolChain == null ? new ITool[0] : toolChain.tools.toArray(new ITool[0]);
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public String getArtifactName() {
		return artifactName;
	}

	@Override
	public void setArtifactName(String name) {
		artifactName = name;
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension;
	}

	@Override
	public IOption setOption(IHoldsOptions holder, IOption option, boolean value) throws BuildException {
		return ((Option) option).set(value, IOption.BOOLEAN, IOption.BOOLEAN);
	}

	@Override
	public IOption setOption(IHoldsOptions holder, IOption option, String value) throws BuildException {
		return ((Option) option).set(value, IOption.STRING, IOption.ENUMERATED);
	}

	@Override
	public IOption setOption(IHoldsOptions holder, IOption option, String[] value) throws BuildException {
		return ((Option) option).set(value, IOption.STRING_LIST, IOption.MACRO_FILES);
	}

	@Override
	public IResourceConfiguration getResourceConfiguration(String fullPath) {
		return excluded.containsKey(fullPath) ? exclude -> excluded.put(fullPath, exclude) : null;
	}

	@Override
	public IResourceConfiguration createResourceConfiguration(IFile file) {
		String fullPath = file.getFullPath().toString();
		excluded.putIfAbsent(fullPath, false);
		return getResourceConfiguration(fullPath);
	}

	/**
	 * This stub always gives true, even with no tool chain, whereas CDT's configuration asks its
	 * tool chain whether it is supported.
	 */
	@Override
	public boolean isSupported() {
		return true;
	}
}
