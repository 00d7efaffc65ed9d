/*
 * Drives the example new-project wizard through a workbench dialog and checks what it leaves in
 * the shared workspace: sources, natures, managed build configurations and their options,
 * .cproject text, launch configurations and the generated-file set. withWizard creates the dialog
 * on the UI thread, fills the name and option controls located by find, runs a test action there
 * and rethrows any failure in the test thread. Some tests finish through the wizard; others hand a
 * WizardInfo, read from the example bundle by exampleWizardInfo or parsed from inline XML, to
 * NewProjectCreator. Results are read back through paths, contents and launchConfiguration, and
 * each test uses its own project names.
 */
package com.lorridor.core.ide.newprojectwizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/**
 * The example wizard, as File > New > Project shows it, creating projects.
 */
public class CWWizardTest {
	/**
	 * Serves as the bundle name, as the prefix of the wizard id and as the second argument of
	 * WizardInfo.
	 */
	private static final String EXAMPLE = "com.lorridor.core.ide.newprojectwizard.example"; //$NON-NLS-1$

	/**
	 * Lets an action throw checked exceptions inside syncExec; withWizard catches them and
	 * rethrows them as an AssertionError.
	 */
	interface DialogAction {
		void run(CWWizard wizard, WizardDialog dialog) throws Exception;
	}

	/**
	 * Opens the example wizard from the newWizards registry with the project name typed in and
	 * the option controls set (option id, value: a combo's index or a check box's selection),
	 * runs action in the UI thread and closes the dialog.
	 */
	private static CWWizard withWizard(String name, String[] options, DialogAction action) {
		// A syncExec Runnable can neither return a value nor throw checked exceptions, so the
		// wizard and any failure leave the UI thread through these references and are read after
		// syncExec returns.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		AtomicReference<CWWizard> result = new AtomicReference<CWWizard>();
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(() -> {
			WizardDialog dialog = null;
			try {
				// The wizard comes from the newWizards registry, as File > New > Project gets it,
				// so its registration is used too.
				CWWizard wizard = (CWWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
						.findWizard(EXAMPLE + ".wizard").createWizard(); //$NON-NLS-1$
				dialog = new WizardDialog(display.getActiveShell(), wizard);
				// create() builds the shell and pages that find searches; the dialog is never
				// opened, so this thread does not block in a modal event loop.
				dialog.create();
				// With null data, find takes the first Text in depth-first order, which is taken
				// as the project name field.
				find(dialog.getShell(), Text.class, null).setText(name);
				// options holds pairs, an id at each even index and its value after it; for
				// example {"language","1","fpu","true"} selects index 1 of the combo whose data is
				// "language" and checks the button whose data is "fpu".
				for (int i = 0; i < options.length; i += 2) {
					Combo combo = find(dialog.getShell(), Combo.class, options[i]);
					// When neither a combo nor a button carries that id, the null dereference is
					// caught below and reported as a failure. SWT sends no Selection event for
					// select or setSelection made in code, so the loop sends one so that the
					// wizard reacts as to a click.
					if (combo != null)
						combo.select(Integer.parseInt(options[i + 1]));
					else
						find(dialog.getShell(), Button.class, options[i]).setSelection(Boolean.parseBoolean(options[i + 1]));
					(combo != null ? combo : find(dialog.getShell(), Button.class, options[i])).notifyListeners(SWT.Selection, null);
				}
				// The action runs while the dialog's controls still exist; assertions made after
				// withWizard returns see only the workspace.
				action.run(wizard, dialog);
				result.set(wizard);
			} catch (Throwable t) {
				// Catching Throwable also takes AssertionErrors raised by the action, so that a
				// UI-thread failure reaches JUnit.
				failure.set(t);
			} finally {
				// dialog stays null when the wizard lookup or creation failed.
				if (dialog != null)
					dialog.close();
			}
		});
		if (failure.get() != null)
			throw new AssertionError(failure.get());
		return result.get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Control control, Class<T> type, String data) {
		// Checks the control itself before its children, so the shell can match; null data matches
		// any data. Returns null when no control in the tree matches.
		if (type.isInstance(control) && (data == null || data.equals(control.getData())))
			return (T) control;
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, data);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Parses the example bundle's wizards/wizard.xml into a new WizardInfo that tests may extend
	 * or pass to NewProjectCreator; the stream is closed once parsing is done.
	 */
	private static WizardInfo exampleWizardInfo() throws Exception {
		Bundle bundle = Platform.getBundle(EXAMPLE);
		try (InputStream in = bundle.getEntry("wizards/wizard.xml").openStream()) { //$NON-NLS-1$
			return new WizardInfo(WizardXMLElement.read(in, bundle), EXAMPLE);
		}
	}

	/**
	 * A set of project-relative paths such as "src/main.cpp", so comparisons ignore order.
	 */
	private static Set<String> paths(IResource[] resources) {
		return Arrays.stream(resources).map(r -> r.getProjectRelativePath().toString()).collect(Collectors.toSet());
	}

	/**
	 * Reads the whole file and decodes it as UTF-8.
	 */
	private static String contents(IFile file) throws Exception {
		try (InputStream in = file.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The first launch configuration with exactly that name, or null; callers dereference the
	 * result, so a missing one fails the test.
	 */
	private static ILaunchConfiguration launchConfiguration(String name) throws Exception {
		for (ILaunchConfiguration lc : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
			if (lc.getName().equals(name))
				return lc;
		}
		return null;
	}

	@Test
	public void exampleWizardCreatesCppProjectWithFpu() throws Exception {
		// Language index 1 and the fpu check box turned on lead to main.cpp instead of main.c and
		// to EXAMPLE_USE_FPU 1 in example.h.
		CWWizard wizard = withWizard("exampleCpp", new String[] { "language", "1", "fpu", "true" }, (w, dialog) -> { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// the definition's Next, though the dialog picked Finish again once the name was typed
			assertEquals(IDialogConstants.NEXT_ID, dialog.getShell().getDefaultButton().getData());
			// performFinish is called directly rather than through the Finish button; true means
			// the project was created.
			assertTrue(w.performFinish());
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exampleCpp"); //$NON-NLS-1$
		assertTrue(project.getFile("src/main.cpp").exists());
		assertFalse(project.getFile("src/main.c").exists());
		assertTrue(contents(project.getFile("src/example.h")).contains("EXAMPLE_USE_FPU 1"));
		assertTrue(contents(project.getFile("src/main.cpp")).contains("Hello from the example board"));
		// The contributor records its callbacks in order: wizardAboutToLaunch first, then
		// projectWasCreated with the project's name.
		assertEquals("wizardAboutToLaunch: called\nprojectWasCreated: exampleCpp\n", contents(project.getFile("contributor.txt")));
		assertTrue(project.hasNature(CCProjectNatureManager.C_NATURE) && project.hasNature(CCProjectNatureManager.CC_NATURE)
				&& project.hasNature("org.eclipse.cdt.managedbuilder.core.managedBuildNature"));

		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(project, false).getManagedProject().getConfigurations();
		assertEquals(2, configs.length);
		// Configurations come back Debug first, so index 1 is Release.
		IConfiguration release = configs[1];
		assertEquals("Release", release.getName());
		assertEquals("exampleCpp_release", release.getArtifactName());
		// Options are looked up by the id they were copied from, since a configuration holds
		// copies under new ids.
		assertEquals("fpu.hard", release.getToolChain().getOptionBySuperClassId("com.lorridor.example.option.fpu").getStringValue());
		assertEquals("-Os", release.getTools()[0].getOptionBySuperClassId("com.lorridor.example.compiler.optimization").getStringValue());
		assertEquals("-Wall -fno-exceptions", release.getTools()[0].getOptionBySuperClassId("com.lorridor.example.compiler.other").getStringValue());
		// Compared as lists, so the order of the defined symbols counts as well.
		assertEquals(Arrays.asList("EXAMPLE_BOARD", "FPU_PRESENT", "NDEBUG"),
				Arrays.asList(release.getTools()[0].getOptionBySuperClassId("com.lorridor.example.compiler.defs").getBasicStringListValue()));
		String cproject = contents(project.getFile(".cproject"));
		assertTrue(cproject.contains("scannerInfoProvider=\"org.eclipse.cdt.core.ELF\""));
		// The text between the Debug and Release name attributes, which assumes Debug comes first;
		// it must exclude startup_flash.c and not mention startup_ram at all.
		String debugXml = cproject.substring(cproject.indexOf("name=\"Debug\""), cproject.indexOf("name=\"Release\""));
		assertTrue(debugXml.contains("<excluded path=\"/exampleCpp/src/startup_flash.c\"/>") && !debugXml.contains("startup_ram"));

		ILaunchConfiguration pne = launchConfiguration("exampleCpp_Release_PnE");
		assertEquals("com.pemicro.debug.gdbjtag.pne.launchConfigurationType", pne.getType().getIdentifier());
		assertEquals("NXP_K6x_K64FN1M0M12", pne.getAttribute("com.pemicro.debug.gdbjtag.pne.PE.DEVICE_NAME", ""));
		// The program path is the configuration's folder plus the artifact name with .elf.
		assertEquals("Release/exampleCpp_release.elf", pne.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		ILaunchConfiguration debug = launchConfiguration("exampleCpp_Debug");
		assertEquals("com.freescale.cdt.launch.cw.download", debug.getType().getIdentifier());
		// The default of 0 makes a missing port attribute fail the comparison with 7224.
		assertEquals(7224, debug.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 0));
		// The launch configuration is stored as a file in the project's launch folder.
		assertEquals(project.getFolder("launch"), debug.getFile().getParent());

		NewProjectCreator creator = new NewProjectCreator(wizard.getUI(), exampleWizardInfo());
		Set<String> generated = Set.of("src/example.h", "src/startup_ram.c", "src/startup_flash.c", "src/main.cpp");
		assertEquals(generated, paths(creator.getGeneratedFileSet(project)));
		// With the log file deleted, the generated-file set must still come out the same.
		project.getFile(".cwGeneratedFileSetLog").delete(true, null);
		assertEquals(generated, paths(creator.getGeneratedFileSet(project)));
	}

	@Test
	public void multiProjectEntriesCreateAllTheirProjects() throws Exception {
		// a second multiProject entry beside the example's, which creates _core0 and _core1
		WizardInfo info = exampleWizardInfo();
		// Merges a second multiProject entry, extra, that creates ${ProjName}_extra with one Debug
		// configuration; for a project named multi that gives multi_extra.
		info.loadAdditionallElements(WizardXMLElement.read(new ByteArrayInputStream(("<wizard><projectGeneration><multiProjects>" //$NON-NLS-1$
				+ "<multiProject id=\"extra\"><createProject projectName=\"${ProjName}_extra\"><configurations>" //$NON-NLS-1$
				+ "<configuration projectType=\"com.lorridor.example.exe\" configurationId=\"com.lorridor.example.exe.debug\" name=\"Debug\"/>" //$NON-NLS-1$
				+ "</configurations></createProject></multiProject></multiProjects></projectGeneration></wizard>").getBytes()), null)); //$NON-NLS-1$
		AtomicReference<IProject[]> created = new AtomicReference<IProject[]>();
		// Turning on multicore selects the multiProject path; createProjects is called directly on
		// the UI thread and returns the created projects.
		withWizard("multi", new String[] { "multicore", "true" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				(wizard, dialog) -> created.set(new NewProjectCreator(wizard, info).createProjects(new NullProgressMonitor())));
		assertEquals(Set.of("multi_core0", "multi_core1", "multi_extra"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Arrays.stream(created.get()).map(IProject::getName).collect(Collectors.toSet()));
		// Slot 0 holds the core0 project, which gets src/core.c and no C++ nature.
		IProject core0 = created.get()[0];
		assertTrue(core0.getFile("src/core.c").exists()); //$NON-NLS-1$
		assertFalse(core0.hasNature(CCProjectNatureManager.CC_NATURE));
	}

	@Test
	public void multiProjectKeepsAnExistingProjectAndCreatesTheOthers() throws Exception {
		// taken_core0 exists beforehand with its own file and no natures.
		IProject existing = ResourcesPlugin.getWorkspace().getRoot().getProject("taken_core0"); //$NON-NLS-1$
		existing.create(null);
		existing.open(null);
		existing.getFile("own.txt").create(new ByteArrayInputStream("own".getBytes()), true, null); //$NON-NLS-1$ //$NON-NLS-2$
		AtomicReference<IProject[]> created = new AtomicReference<IProject[]>();
		withWizard("taken", new String[] { "multicore", "true" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				(wizard, dialog) -> created.set(new NewProjectCreator(wizard, exampleWizardInfo()).createProjects(new NullProgressMonitor())));
		// The existing project leaves a null in its slot, while taken_core1 is still created; its
		// file and its lack of natures stay untouched.
		assertEquals(null, created.get()[0]);
		assertEquals("taken_core1", created.get()[1].getName()); //$NON-NLS-1$
		assertTrue(created.get()[1].getFile("src/core.c").exists()); //$NON-NLS-1$
		assertEquals("own", contents(existing.getFile("own.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, existing.getDescription().getNatureIds().length);
	}

	@Test
	public void definitionCopiesFilesExactlyAndSetsEveryHolderOfAnOption(@TempDir Path dir) throws Exception {
		// Byte values 0 to 255, so any text decoding or line-ending change during the copy would
		// alter out.bin.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		Path binary = Files.write(dir.resolve("in.bin"), bytes); //$NON-NLS-1$
		// the tools of com.lorridor.tests.shared (fragment.xml) both hold the flags option
		WizardInfo info = new WizardInfo(WizardXMLElement.read(new ByteArrayInputStream("""
				<wizard wizardExtensionID="w"><projectGeneration><projectFiles><fileGroup>
				 <copyFile sourcePath="%s" destinationPath="%s" fileId="bin" absolutePath="true"/>
				 <copyFile sourcePath="wizards/templates/main.c" destinationPath="main.c" fileId="main">
				  <findReplaceRegexp findRegexp="^#include" replaceRegexp="#import"/>
				 </copyFile>
				</fileGroup></projectFiles>
				<configurations><configuration projectType="com.lorridor.tests.shared" configurationId="com.lorridor.tests.shared.debug" name="Debug">
				 <configurationBuildSettings><settingsGroupRef id="flags"/></configurationBuildSettings>
				</configuration></configurations>
				<buildSettings><settingsGroup id="flags">
				 <applySetting settingId="com.lorridor.tests.shared.flags" value="-g" mode="appendWithSpace"/>
				</settingsGroup></buildSettings>
				</projectGeneration></wizard>""".formatted(binary, dir.resolve("out.bin")).getBytes()), null), EXAMPLE); //$NON-NLS-1$ //$NON-NLS-2$
		// The inline definition copies in.bin to out.bin by absolute path, copies main.c while
		// replacing a leading #include with #import on every line, and appends -g to the flags
		// option; the %s slots receive the temporary paths.
		AtomicReference<IProject[]> created = new AtomicReference<IProject[]>();
		// No option controls are set.
		withWizard("ownDefinition", new String[0], //$NON-NLS-1$
				(wizard, dialog) -> created.set(new NewProjectCreator(wizard, info).createProjects(new NullProgressMonitor())));
		assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("out.bin"))); //$NON-NLS-1$
		assertTrue(contents(created.get()[0].getFile("main.c")).startsWith("#import <stdio.h>\n#import \"example.h\"\n")); //$NON-NLS-1$ //$NON-NLS-2$
		ITool[] tools = ManagedBuildManager.getBuildInfo(created.get()[0], false).getManagedProject().getConfigurations()[0].getTools();
		// Each tool holding the option gets -g appended after one space: "-c" becomes "-c -g" and
		// "-a" becomes "-a -g".
		assertEquals("-c -g", tools[0].getOptionBySuperClassId("com.lorridor.tests.shared.flags").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("-a -g", tools[1].getOptionBySuperClassId("com.lorridor.tests.shared.flags").getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
