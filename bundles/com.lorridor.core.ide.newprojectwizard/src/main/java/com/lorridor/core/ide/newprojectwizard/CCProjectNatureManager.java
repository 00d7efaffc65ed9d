/*
 * Adds the C++ nature to a project that has the C nature but not the C++ one and holds a C++
 * source or header. correctProjectNature runs the checks, hasCppSource walks the resources and
 * addNature rewrites the project description; a CoreException is logged, not thrown.
 */
package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.ui.Logger;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Gives the C++ nature to C projects that hold C++ sources.
 */
public class CCProjectNatureManager {
	public static final String C_NATURE = "org.eclipse.cdt.core.cnature"; //$NON-NLS-1$
	public static final String CC_NATURE = "org.eclipse.cdt.core.ccnature"; //$NON-NLS-1$

	public static void correctProjectNature(IProject project) {
		try {
			if (project.hasNature(C_NATURE) && !project.hasNature(CC_NATURE) && hasCppSource(project))
				addNature(project, CC_NATURE, null);
		} catch (CoreException e) {
			Logger.logError(e.getLocalizedMessage(), e);
		}
	}

	public static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		IProjectDescription desc = project.getDescription();
		// The existing ids go into an array one longer, and the new id fills the last slot, so
		// earlier natures keep their order.
		String[] ids = Arrays.copyOf(desc.getNatureIds(), desc.getNatureIds().length + 1);
		ids[ids.length - 1] = natureId;
		desc.setNatureIds(ids);
		project.setDescription(desc, monitor);
	}

	private static boolean hasCppSource(IProject project) throws CoreException {
		final boolean[] found = { false };
		project.accept(new IResourceVisitor() {
			public boolean visit(IResource res) {
				// The whole name must match and case counts, so "main.cpp" matches while
				// "main.CPP" and "main.cpp.bak" do not.
				if (res.getType() == IResource.FILE && res.getName().matches(".*\\.(cpp|cc|cxx|hpp)")) //$NON-NLS-1$
					found[0] = true;
				// Once a match is found, returning false keeps the walk from entering any further
				// container.
				return !found[0];
			}
		});
		return found[0];
	}
}
