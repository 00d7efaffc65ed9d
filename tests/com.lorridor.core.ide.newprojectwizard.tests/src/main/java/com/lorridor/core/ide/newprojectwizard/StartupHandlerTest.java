package com.lorridor.core.ide.newprojectwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

/**
 * The startup hook, registered with org.eclipse.ui.startup, corrects the nature of a project when
 * it is opened.
 */
public class StartupHandlerTest {

	/**
	 * Creates the project with the natures and src/file in one workspace operation, so that the
	 * hook sees a single delta; closed at the end of it when close is true.
	 */
	private static IProject project(String name, String file, boolean close, String... natures) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		ResourcesPlugin.getWorkspace().run(monitor -> {
			project.create(null);
			project.open(null);
			IProjectDescription desc = project.getDescription();
			desc.setNatureIds(natures);
			project.setDescription(desc, null);
			project.getFolder("src").create(true, true, null);
			project.getFile("src/" + file).create(new ByteArrayInputStream(new byte[0]), true, null);
			if (close)
				project.close(null);
		}, null);
		return project;
	}

	@Test
	public void openedCProjectWithCppSourceGetsCppNature() throws Exception {
		IProject project = project("natureCpp", "main.cpp", true, CCProjectNatureManager.C_NATURE);
		project.open(null);
		long end = System.currentTimeMillis() + 30000;
		while (!project.hasNature(CCProjectNatureManager.CC_NATURE) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(project.hasNature(CCProjectNatureManager.CC_NATURE));
	}

	@Test
	public void otherProjectsKeepTheirNatures() throws Exception {
		IProject c = project("natureC", "main.c", false, CCProjectNatureManager.C_NATURE);
		IProject plain = project("naturePlain", "main.cpp", false);
		CCProjectNatureManager.correctProjectNature(c);
		CCProjectNatureManager.correctProjectNature(plain);
		assertEquals(1, c.getDescription().getNatureIds().length);
		assertEquals(0, plain.getDescription().getNatureIds().length);
	}
}
