package com.lorridor.derivative.npw;

import com.lorridor.core.ide.newprojectwizard.CCProjectNatureManager;
import com.lorridor.core.ide.newprojectwizard.NewProjectWizardPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Creates the project resource of a new C/C++ project.
 */
public class NewProjectCreator {

	/**
	 * Creates and opens the project at location (null: the default location), gives it the C
	 * nature, and the C++ nature when addCCNature is true, and records the new-project-wizard
	 * plug-in's version in the project's preferences under versionKey.
	 */
	public static IProject createProjectResource(int idx, IProject handle, IProject[] newProjects, IPath location,
			boolean addCCNature, String versionKey, IProgressMonitor monitor) throws CoreException {
		IProjectDescription desc = handle.getWorkspace().newProjectDescription(handle.getName());
		desc.setLocation(location);
		handle.create(desc, monitor);
		handle.open(monitor);
		CCProjectNatureManager.addNature(handle, CCProjectNatureManager.C_NATURE, monitor);
		if (addCCNature)
			CCProjectNatureManager.addNature(handle, CCProjectNatureManager.CC_NATURE, monitor);
		Bundle bundle = NewProjectWizardPlugin.getDefault().getBundle();
		IEclipsePreferences prefs = new ProjectScope(handle).getNode(bundle.getSymbolicName());
		prefs.put(versionKey, bundle.getVersion().toString());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard", e.getMessage(), e));
		}
		return handle;
	}
}
