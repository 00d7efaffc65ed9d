package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.ui.WizardUI;

import org.eclipse.core.resources.IProject;

/**
 * Called for each project the wizard has created; implementations are named by the wizard
 * definition's contributor element.
 */
public interface IContributor {
	void projectWasCreated(IProject newProject, WizardUI wizardUI, WizardInfo wizardInfo);
}
