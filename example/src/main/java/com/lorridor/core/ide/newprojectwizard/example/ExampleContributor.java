package com.lorridor.core.ide.newprojectwizard.example;

import com.lorridor.core.ide.newprojectwizard.CWWizard;
import com.lorridor.core.ide.newprojectwizard.IContributor2;
import com.lorridor.core.ide.newprojectwizard.WizardInfo;
import com.lorridor.core.ide.wizard.ui.WizardUI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The contributor named by wizard.xml. Each new project gets a note, contributor.txt, saying that
 * both calls happened.
 */
public class ExampleContributor implements IContributor2 {

	/** Set when the wizard is about to open, read when a project is created. */
	static volatile boolean wizardLaunched;

	@Override
	public void wizardAboutToLaunch(CWWizard wizard) {
		wizardLaunched = true;
	}

	@Override
	public void projectWasCreated(IProject newProject, WizardUI wizardUI, WizardInfo wizardInfo) {
		String note = "wizardAboutToLaunch: " + (wizardLaunched ? "called" : "not called") + "\n"
				+ "projectWasCreated: " + newProject.getName() + "\n";
		IFile file = newProject.getFile("contributor.txt");
		try {
			file.create(new ByteArrayInputStream(note.getBytes(StandardCharsets.UTF_8)), true, null);
		} catch (CoreException e) {
			// NewProjectCreator logs what a contributor throws and keeps the project
			throw new IllegalStateException(e);
		}
	}
}
