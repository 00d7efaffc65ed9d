package com.lorridor.core.ide.newprojectwizard;

/**
 * A contributor that is also told before the wizard's dialog shows.
 */
public interface IContributor2 extends IContributor {
	void wizardAboutToLaunch(CWWizard wizard);
}
