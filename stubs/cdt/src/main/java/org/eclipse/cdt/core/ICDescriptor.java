// Stand-in for CDT's C project descriptor: records which extension owns an extension point for a project.
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.CoreException;

public interface ICDescriptor {
	/** Records id as the project's owner of the extension point extensionPointId. */
	void create(String extensionPointId, String id) throws CoreException;
}
