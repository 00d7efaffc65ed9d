// Stand-in for CDT's managed build API: the settings of one resource in a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration {
	void setExclude(boolean exclude);
}
