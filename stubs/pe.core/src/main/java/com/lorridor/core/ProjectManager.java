// Stand-in for the Processor Expert core's project manager: finds a project's Processor Expert file and opens its project.
package com.lorridor.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ProjectManager {
	private final Set<IProject> openProjects = ConcurrentHashMap.newKeySet();

	ProjectManager() {
	}

	/** The first *.pe file at the project's top level, or null when there is none or the project cannot be read. */
	public IFile findPEProjectFile(IProject project) {
		try {
			for (IResource member : project.members())
				if (member.getType() == IResource.FILE && "pe".equals(member.getFileExtension()))
					return (IFile) member;
		} catch (CoreException e) {
		}
		return null;
	}

	/** Opens the file's project among the open projects and returns it; null for a null or missing file. */
	public IProject getProject(IFile file) {
		if (file == null || !file.exists())
			return null;
		IProject project = file.getProject();
		openProjects.add(project);
		return project;
	}
}
