// Stand-in for CDT's core plug-in: hands out a project's C descriptor.
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class CCorePlugin {
	private static final CCorePlugin DEFAULT = new CCorePlugin();

	private CCorePlugin() {
	}

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	/**
	 * The descriptor keeps each owner as a session property of the project, named by the
	 * extension point id under the qualifier "org.eclipse.cdt.core".
	 */
	public ICDescriptor getCProjectDescription(IProject project, boolean create) throws CoreException {
		return (extensionPointId, id) -> project.setSessionProperty(
				new QualifiedName("org.eclipse.cdt.core", extensionPointId), id);
	}
}
