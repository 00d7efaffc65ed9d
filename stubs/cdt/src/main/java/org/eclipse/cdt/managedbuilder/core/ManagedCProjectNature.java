// Stand-in for CDT's managed C project nature: adds the managed build nature and builder to a project.
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ManagedCProjectNature implements IProjectNature {
	private static final String NATURE_ID = "org.eclipse.cdt.managedbuilder.core.managedBuildNature";
	private static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

	private IProject project;

	public static void addManagedNature(IProject project, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		if (description.hasNature(NATURE_ID))
			return;
		String[] ids = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
		ids[ids.length - 1] = NATURE_ID;
		description.setNatureIds(ids);
		project.setDescription(description, monitor);
	}

	public static void addManagedBuilder(IProject project, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand command : commands)
			if (BUILDER_ID.equals(command.getBuilderName()))
				return;
		ICommand command = description.newCommand();
		command.setBuilderName(BUILDER_ID);
		commands = Arrays.copyOf(commands, commands.length + 1);
		commands[commands.length - 1] = command;
		description.setBuildSpec(commands);
		project.setDescription(description, monitor);
	}

	/**
	 * This stub does nothing here, unlike CDT, whose configure adds the managed builder to the
	 * project's build spec.
	 */
	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
