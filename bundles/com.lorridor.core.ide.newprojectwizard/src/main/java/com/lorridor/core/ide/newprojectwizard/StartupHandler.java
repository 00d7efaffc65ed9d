/*
 * At workbench startup, registers for post-change workspace events and calls
 * CCProjectNatureManager.correctProjectNature on every accessible project. After that, each
 * project reported as opened or added gets the same correction, run later in a UI job. Only the
 * workspace root delta and its direct children are examined.
 */
package com.lorridor.core.ide.newprojectwizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.progress.UIJob;

public class StartupHandler implements IStartup, IResourceChangeListener {

	@Override
	public void earlyStartup() {
		// Registering before the scan means a project opened while the loop runs is still reported
		// to resourceChanged.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		for (final IProject project: ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isAccessible()) continue;
			CCProjectNatureManager.correctProjectNature(project);
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		final IResourceDelta delta = event.getDelta();
		if (delta == null) return;
		processDelta(delta);
		// Project deltas sit directly under the root delta, so deeper resources are not visited.
		for (final IResourceDelta d: delta.getAffectedChildren()) {
			processDelta(d);
		}
	}
	
	private void processDelta(final IResourceDelta d) {
		// Continues only when the OPEN or ADDED bit is set in the delta's flags.
		if (((d.getFlags() & IResourceDelta.OPEN) == 0) &&
			((d.getFlags() & IResourceDelta.ADDED) == 0)) return;
		final IResource res = d.getResource();
		if ((res.getType() != IResource.PROJECT) || !res.isAccessible()) return;
		final Job job = new UIJob("") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The project is checked again because it may have been closed or deleted between
				// scheduling and running.
				if (!res.isAccessible()) return Status.OK_STATUS;
				CCProjectNatureManager.correctProjectNature((IProject) res);
				return Status.OK_STATUS;
			}
		};
		job.schedule();		
	}
}
