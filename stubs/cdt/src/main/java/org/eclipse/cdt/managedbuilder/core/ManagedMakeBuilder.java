// Stand-in for CDT's managed make builder: registered so that the builder command resolves; it builds nothing.
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IProgressMonitor;

public class ManagedMakeBuilder extends IncrementalProjectBuilder {
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) {
		return null;
	}
}
