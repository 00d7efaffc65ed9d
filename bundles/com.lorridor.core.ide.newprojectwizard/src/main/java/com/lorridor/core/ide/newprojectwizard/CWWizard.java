/*
 * Builds a New Project wizard from an XML definition contributed to the wizards extension point.
 * setInitializationData must run first: it loads the definition into wizardInfo and the matching
 * UI description into ui, and addPages, the default-button logic and performFinish all rely on
 * both. performFinish hands the work to a NewProjectCreator, which calls back getProjectHandle,
 * getLocationPath, getUI and getSimplePages. The name page is always the first page.
 */
package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.ui.Logger;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardUI;
import com.lorridor.core.ide.wizard.ui.WizardUtils;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.osgi.framework.Bundle;

/**
 * The New Project wizard of a wizard definition contributed to the wizards extension point: the
 * definition whose wizardExtensionID is this wizard's org.eclipse.ui.newWizards id.
 */
public class CWWizard extends Wizard implements INewWizard, IExecutableExtension {
	private static final String EXTENSION_POINT = "com.lorridor.core.ide.newprojectwizard.wizards"; //$NON-NLS-1$

	private WizardInfo wizardInfo;
	private WizardUI ui;
	private WizardNewProjectCreationPage namePage;

	public CWWizard() {
		setNeedsProgressMonitor(true);
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		// The id of this wizard's newWizards contribution, which the definitions are matched
		// against.
		String id = config.getAttribute("id"); //$NON-NLS-1$
		try {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
			for (IConfigurationElement element : elements) {
				// Every "wizard" element's file is parsed, even those that will not match, so one
				// unreadable file fails the whole wizard.
				WizardXMLElement root = element.getName().equals("wizard") ? read(element) : null; //$NON-NLS-1$
				// The loop does not stop at a match, so the last matching definition wins.
				if (root != null && id.equals(root.getOptionalAttribute(WizardInfo.ATTR_WIZARD_EXTENSION_ID, null)))
					wizardInfo = new WizardInfo(root, element.getContributor().getName());
			}
			if (wizardInfo == null)
				throw new WizardException("No wizard definition for " + id); //$NON-NLS-1$
			WizardXMLElement uiRoot = null;
			for (IConfigurationElement element : elements) {
				// If no "ui" element has the definition's UI id, uiRoot stays null and is passed
				// on as it is.
				if (element.getName().equals("ui") && element.getAttribute("id").equals(wizardInfo.getUIExtensionID())) //$NON-NLS-1$ //$NON-NLS-2$
					uiRoot = read(element);
			}
			ui = new WizardUI(uiRoot);
		} catch (WizardException | IOException e) {
			// Both failure kinds become a CoreException, so the platform gets the error when it
			// creates the wizard.
			throw new CoreException(new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard", e.getMessage(), e));
		}
		setWindowTitle(wizardInfo.getDialogTitle());
	}

	private static WizardXMLElement read(IConfigurationElement element) throws WizardException, IOException {
		Bundle bundle = Platform.getBundle(element.getContributor().getName());
		// The file attribute is a path inside the contributing bundle; the stream is closed once
		// parsing ends.
		try (InputStream in = bundle.getEntry(element.getAttribute("file")).openStream()) { //$NON-NLS-1$
			return WizardXMLElement.read(in, bundle);
		}
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		namePage = new WizardNewProjectCreationPage("newProjectPage") { //$NON-NLS-1$
			// the dialog makes Next or Finish the default again whenever the completeness changes
			@Override
			public void setPageComplete(boolean complete) {
				super.setPageComplete(complete);
				// The default button is only restored when the definition names one.
				if (wizardInfo.getDefaultButtonId() != null)
					setDefaultButton();
			}
		};
		namePage.setTitle(wizardInfo.getNewProjectNamePageHeading());
		addPage(namePage);
		for (IWizardPage page : ui.createPages())
			addPage(page);
		// Contributors are told after every page has been added.
		for (IContributor contributor : wizardInfo.getContributors(ui)) {
			if (contributor instanceof IContributor2)
				((IContributor2) contributor).wizardAboutToLaunch(this);
		}
	}

	/**
	 * Makes the button that the definition names the dialog's default button, now, after each
	 * page change and (see addPages) after each change of the name page's completeness.
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// Without a named button, neither the listener nor any search is set up.
		if (wizardInfo.getDefaultButtonId() == null)
			return;
		setDefaultButton();
		// Containers that do not report page changes get the default button only here and on
		// completeness changes.
		if (getContainer() instanceof IPageChangeProvider)
			((IPageChangeProvider) getContainer()).addPageChangedListener(new IPageChangedListener() {
				public void pageChanged(PageChangedEvent event) {
					setDefaultButton();
				}
			});
	}

	private void setDefaultButton() {
		// The search starts at the shell, so it covers the dialog's buttons as well as the pages.
		Button button = findButton(getShell(), wizardInfo.getDefaultButtonId());
		if (button != null)
			getShell().setDefaultButton(button);
	}

	private static Button findButton(Control control, Integer id) {
		// Depth-first, the first Button whose widget data equals the id is returned.
		if (control instanceof Button && id.equals(control.getData()))
			return (Button) control;
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button button = findButton(child, id);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	@Override
	public boolean performFinish() {
		// A new creator is made for each finish, so no state carries over between attempts.
		final NewProjectCreator creator = new NewProjectCreator(this, wizardInfo);
		try {
			// not forked: the creator reads the name page's widgets
			getContainer().run(false, true, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					creator.createProjects(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// The cause holds the real error; returning false keeps the dialog open.
			Logger.logError(e.getCause().getLocalizedMessage(), e.getCause());
			return false;
		} catch (InterruptedException e) {
			// Cancelling also keeps the dialog open.
			return false;
		}
		return true;
	}

	public WizardUI getUI() {
		return ui;
	}

	public boolean getSimplePages() {
		// Simple pages means the UI description defines no pages of its own.
		return !ui.hasPages();
	}

	/**
	 * Null gives the name page's project; any other name has ${ProjName} replaced by the name
	 * page's project name.
	 */
	public IProject getProjectHandle(String name) {
		if (name == null)
			return namePage.getProjectHandle();
		// For example, "${ProjName}_lib" with the name page's "demo" gives the handle of project
		// "demo_lib", whether or not it exists.
		return ResourcesPlugin.getWorkspace().getRoot()
				.getProject(WizardUtils.replaceVariableWithValue(name, "${ProjName}", namePage.getProjectName())); //$NON-NLS-1$
	}

	public IPath getLocationPath() {
		return namePage.getLocationPath();
	}
}
