/*
 * Tests how wizard XML is parsed into WizardInfo, VariablesScope and SettingsGroup objects by
 * feeding inline XML strings and temporary extension files. The read helper parses a string, and
 * wizard wraps a fragment in a wizard root before building a WizardInfo. The extension and
 * settingsGroup helpers build external files, which are written to a JUnit temp directory and
 * referenced from externalElementsLocations. Assertions cover which elements load, which source
 * wins when an id is defined twice, how variables resolve, the numeric codes for setting types and
 * modes, and the exact error messages.
 */
package com.lorridor.core.ide.newprojectwizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorridor.core.ide.newprojectwizard.ApplySetting.ConditionalValue;
import com.lorridor.core.ide.wizard.internal.VariablesGroup;
import com.lorridor.core.ide.wizard.internal.VariablesScope;
import com.lorridor.core.ide.wizard.ui.Messages;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardUI;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.FrameworkUtil;

class WizardInfoTest {

	/**
	 * Named in the contributor element by its binary name with the $ separator; the body is empty
	 * because the test only checks the type of the instance it gets back.
	 */
	public static class TestContributor implements IContributor {
		public void projectWasCreated(IProject newProject, WizardUI wizardUI, WizardInfo wizardInfo) {
		}
	}

	/**
	 * Encodes the XML as UTF-8 and parses it with the bundle that contains WizardInfo, so every
	 * test shares one parsing path.
	 */
	private static WizardXMLElement read(String xml) throws WizardException {
		return WizardXMLElement.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), FrameworkUtil.getBundle(WizardInfo.class));
	}

	/**
	 * Wraps the body in a wizard root with wizardExtensionID "w"; parse failures and WizardInfo
	 * construction failures both surface here as WizardException.
	 */
	private static WizardInfo wizard(String body) throws WizardException {
		return new WizardInfo(read("<wizard wizardExtensionID=\"w\">" + body + "</wizard>"), "test");
	}

	/**
	 * Wraps a body in the wizardExtension/newProjectExtension nesting that the external element
	 * files use.
	 */
	private static String extension(String body) {
		return "<wizardExtension><newProjectExtension>" + body + "</newProjectExtension></wizardExtension>";
	}

	/**
	 * Builds one settings group holding a single applySetting; tests pass a different settingId
	 * per source so they can tell which definition won.
	 */
	private static String settingsGroup(String id, String settingId) {
		return "<buildSettings><settingsGroup id=\"" + id + "\"><applySetting settingId=\"" + settingId + "\" value=\"v\"/></settingsGroup></buildSettings>";
	}

	@Test
	void loadsEveryElementOfAWizard(@TempDir Path dir) throws Exception {
		// The extension also defines group "ref" and fileSet "release", which the wizard defines
		// too; the assertions on those ids expect the extension's versions.
		Files.writeString(dir.resolve("ext.xml"), extension(settingsGroup("ref", "fromExtension")
				+ "<configurationFileSets><fileSet id=\"release\"><fileRef path=\"r2.c\"/></fileSet></configurationFileSets>"));
		WizardInfo info = wizard("""
				<variables><variable name="Src" value="src"/></variables>
				<projectGeneration baseProjectType="base" ccNatureConditionId="cpp">
				<projectFiles><fileGroup conditionId="c">
				 <createFolder destinationPath="${Src}"/>
				 <copyFile sourcePath="t/main.c" destinationPath="${Src}/main.c" fileId="main">
				  <findReplace find="NAME" replaceWith="${ProjName}"/><findReplaceRegexp findRegexp="V[0-9]" replaceRegexp="V2"/>
				 </copyFile>
				 <linkFile sourcePath="/l.c" destinationPath="l.c" fileId="l" pathVar="ROOT"/>
				</fileGroup></projectFiles>
				<configurations><configuration projectType="pt" configurationId="debug" name="Debug">
				 <variables><variable name="Opt" value="-O0"/></variables>
				 <configurationFileGroups><fileGroupRef id="debug"/></configurationFileGroups>
				 <configurationBuildSettings><settingsGroupRef id="common"/></configurationBuildSettings>
				 <configurationLaunchSettings><launchSettingsRef id="launch" launchType="t"/></configurationLaunchSettings>
				</configuration></configurations>
				<configurationFileSets>
				 <fileSet id="debug"><fileRef path="d.c"/></fileSet><fileSet id="release"><fileRef path="r.c"/></fileSet>
				</configurationFileSets>
				<buildSettings>
				 <settingsGroup id="common">
				  <variables><variable name="Level" value="2"/></variables>
				  <applySetting settingId="opt" value="${Opt}"/>
				  <applyEnumeratedSetting settingId="lang"><enumerationMap conditionId="c" projectSettingValue="c99"/></applyEnumeratedSetting>
				  <settingsGroup id="inner"><applySetting settingId="in" value="1"/></settingsGroup>
				  <settingsGroupRef id="ref"/>
				 </settingsGroup>
				 <settingsGroup id="ref"><applySetting settingId="fromWizard" value="1"/></settingsGroup>
				</buildSettings>
				<launchSettings><settingsGroup id="launch"><applySetting settingId="port" value="1" type="integer"/></settingsGroup></launchSettings>
				<launchConfigStorage location="project" relativePath="launches"/>
				<binaryParsers><binaryParser parserId="elf" name="ELF"/></binaryParsers>
				<contributor class="com.lorridor.core.ide.newprojectwizard.WizardInfoTest$TestContributor"/>
				<multiProjects><multiProject id="mp"><createProject projectName="${ProjName}_a"/><createProject projectName="${ProjName}_b"/></multiProject></multiProjects>
				</projectGeneration>
				<externalElementsLocations><directory path="%s"/></externalElementsLocations>""".formatted(dir));

		assertEquals("base", info.getBaseProjectType());
		// The three ops are createFolder, copyFile and linkFile in document order, so index 1 is
		// copyFile with its plain and regexp find/replace pair.
		assertEquals(3, info.getFileGroups().get(0).getFileOps().size());
		assertEquals(2, info.getFileGroups().get(0).getFileOps().get(1).findReplace.length);
		WizardInfo.CWConfiguration config = info.getConfigurations()[0];
		assertEquals(List.of("debug"), config.getFileSetIDs());
		assertArrayEquals(new String[] { "common" }, config.getBuildSettingsGroupIDs());
		assertEquals("t", config.getLaunchSettingsIDs()[0].launchType);
		// The order is applySetting with no type (1), applyEnumeratedSetting (10000), nested
		// settingsGroup (10000), then settingsGroupRef (10001).
		assertArrayEquals(new int[] { 1, 10000, 10000, 10001 }, info.getBuildSettings("common").getApplySettings().stream().mapToInt(ApplySetting::getType).toArray());
		assertEquals("fromExtension", info.getBuildSettings("ref").getApplySettings().get(0).getSettingID());
		assertEquals(Set.of("d.c"), info.getConfigurationFileSet("debug").getFileSet());
		assertEquals(Set.of("r2.c"), info.getConfigurationFileSet("release").getFileSet());
		// type="integer" maps to 3, the same code checked in
		// applySettingsReadTypesModesAndListValues.
		assertEquals(3, info.getLaunchConfigSettings("launch").getApplySettings().get(0).getType());
		// location="project" is expected to map to ROOT_PROJECT.
		assertEquals(WizardInfo.LaunchConfigStorageInfo.ROOT_PROJECT, info.getLaunchConfigStorageInfo().storageRoot);
		assertEquals("elf", info.getBinaryParsers()[0].getParserID());
		assertInstanceOf(TestContributor.class, info.getContributors(null)[0]);
		assertEquals(2, info.getMultiProjects(null).get(0).getCreateProjects(null).size());
		// A scope with no UI; wizard variables are entered before configuration variables, so both
		// ${Src} and ${Opt} can be resolved.
		VariablesScope scope = new VariablesScope(null);
		scope.enterNestedScope(info.getVariables());
		scope.enterNestedScope(config.getVariables());
		assertEquals("src -O0", scope.evaluateString("${Src} ${Opt}"));
	}

	@Test
	void extensionFilesOverrideInNameOrderThenFiles(@TempDir Path dir) throws Exception {
		// a.xml and b.xml both define g, b.xml and file.xml both define h, and c.txt is not XML.
		Path extensions = Files.createDirectory(dir.resolve("extensions"));
		Files.writeString(extensions.resolve("b.xml"), extension(settingsGroup("g", "b") + settingsGroup("h", "b")
				+ "<variables><variable name=\"V\" value=\"extension\"/></variables>"));
		Files.writeString(extensions.resolve("a.xml"), extension(settingsGroup("g", "a")));
		Files.writeString(extensions.resolve("c.txt"), "not xml");
		Path file = Files.writeString(dir.resolve("file.xml"), extension(settingsGroup("h", "file")));
		// The file element is listed before the directories, yet file.xml still wins for h; a
		// missing directory and a non-XML file are expected not to fail loading.
		WizardInfo info = wizard("""
				<variables><variable name="V" value="wizard"/></variables>
				<projectGeneration/>
				<externalElementsLocations>
				 <file path="%s"/><directory path="%s"/><directory path="%s"/>
				</externalElementsLocations>""".formatted(file, dir.resolve("missing"), extensions));
		// Within one directory a.xml loads before b.xml, so b.xml's later definition of g replaces
		// a.xml's.
		assertEquals("b", info.getBuildSettings("g").getApplySettings().get(0).getSettingID());
		assertEquals("file", info.getBuildSettings("h").getApplySettings().get(0).getSettingID());
		VariablesScope scope = new VariablesScope(null);
		scope.enterNestedScope(info.getVariables());
		// The variable V from the extension replaces the wizard's own V.
		assertEquals("extension", scope.evaluateString("${V}"));
	}

	/**
	 * Builds a standalone VariablesGroup from a variables element so scopes can be tested without
	 * a whole wizard.
	 */
	private static VariablesGroup variables(String xml) throws WizardException {
		VariablesGroup group = new VariablesGroup();
		group.addElement(read("<variables>" + xml + "</variables>"));
		return group;
	}

	@Test
	void variablesResolveInnermostFirstWhereTheirConditionHolds() throws Exception {
		// hasFpu holds only when option fpu is "true", and that option defaults to false.
		WizardUI ui = new WizardUI(read("""
				<ui><page id="p" title="P" description="D"><option id="fpu" label="FPU" default="false" type="boolean"/></page>
				<condition id="hasFpu" option="fpu" value="true"/></ui>"""));
		VariablesScope scope = new VariablesScope(ui);
		// Flags in the outer scope refers to ${Name}, and the test expects that reference to
		// resolve through the innermost scope.
		scope.enterNestedScope(variables("<variable name=\"Name\" value=\"outer\"/><variable name=\"Flags\" value=\"-f ${Name}\"/>"));
		scope.enterNestedScope(variables("""
				<variable name="Name" value="hard" conditionId="hasFpu"/><variable name="Name" value="soft"/><variable name="Name" value="later"/>"""));
		// With fpu false the conditional "hard" is skipped, and the first unconditional entry
		// "soft" is taken over "later"; Flags becomes "-f soft", and the unknown ${ProjName} is
		// left as literal text.
		assertEquals("-f soft:soft ${ProjName}", scope.evaluateString("${Flags}:${Name} ${ProjName}"));
		ui.setValue("fpu", "true");
		// Setting the option makes hasFpu hold, so the first inner Name now resolves to "hard".
		assertEquals("-f hard", scope.evaluateString("${Flags}"));
		// A null group may be entered and left like any other; after the inner scope is also left,
		// only "outer" remains.
		scope.enterNestedScope(null);
		scope.leaveNestedScope();
		scope.leaveNestedScope();
		assertEquals("outer", scope.evaluateString("${Name}"));
		assertNull(scope.evaluateString(null));
		// A refers to B and B refers back to A, which is reported as a self-reference naming A.
		scope.enterNestedScope(variables("<variable name=\"A\" value=\"${B}\"/><variable name=\"B\" value=\"x${A}\"/>"));
		WizardException e = assertThrows(WizardException.class, () -> scope.evaluateString("${A}"));
		assertEquals(Messages.getString("VariablesScope_selfReference", new Object[] { "A" }), e.getMessage());
	}

	@Test
	void applySettingsReadTypesModesAndListValues() throws Exception {
		List<ApplySetting> settings = new SettingsGroup(read("""
				<settingsGroup id="g">
				 <applySetting settingId="s" value="v"/>
				 <applySetting settingId="b" value="true" type="boolean" mode="append"/>
				 <applySetting settingId="i" value="1" type="integer" mode="prepend"/>
				 <applySetting settingId="l" type="list" mode="appendWithSpace"><listValue value="a"/><listValue value="b" conditionId="c"/></applySetting>
				 <applySetting settingId="q" value="one" type="quotedList" mode="prependWithSpace"/>
				 <applyEnumeratedSetting settingId="e"><enumerationMap conditionId="c" projectSettingValue="on"/></applyEnumeratedSetting>
				</settingsGroup>""")).getApplySettings();
		// Type codes run default 1, boolean 2, integer 3, list 4, quotedList 5; mode codes run
		// default 1, append 2, prepend 3, appendWithSpace 4, prependWithSpace 5.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, settings.stream().limit(5).mapToInt(ApplySetting::getType).toArray());
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, settings.stream().limit(5).mapToInt(ApplySetting::getMode).toArray());
		ConditionalValue[] list = settings.get(3).getListValue();
		assertEquals("a", list[0].getValue());
		// List entries keep their own conditionId alongside their value.
		assertEquals("c", list[1].getConditionId());
		// A quotedList given by a value attribute yields a single list entry holding that value.
		assertEquals("one", settings.get(4).getListValue()[0].getValue());
		// The enumerationMap becomes a sub-setting whose list value is the projectSettingValue.
		ApplySetting enumerated = settings.get(5).getSubSettings().getApplySettings().get(0);
		assertEquals("on", enumerated.getListValue()[0].getValue());
	}

	@Test
	void malformedWizardsFailWithTheirMessage() {
		// The arguments are the unknown child's name and its parent's name.
		assertFails("<projectGeneration><bogus/></projectGeneration>", "WizardXMLElement_illegalElement", "bogus", "projectGeneration");
		assertFails("<projectGeneration><configurations><configuration projectType=\"p\"/></configurations></projectGeneration>",
				"WizardXMLElement_missingAttribute", "configuration", "configurationId");
		// A second projectGeneration is reported with the element name, the numbers 1 and 2, and
		// the parent name.
		assertFails("<projectGeneration/><projectGeneration/>", "WizardInfo_wizardException1", "projectGeneration", 1, 2, "wizard");
		// Fails while parsing the unclosed root, before any WizardInfo is built.
		assertThrows(WizardException.class, () -> read("<wizard>"));
	}

	/**
	 * Builds the expected text from the same message key and arguments, so the check still holds
	 * if the message wording changes.
	 */
	private static void assertFails(String body, String key, Object... args) {
		WizardException e = assertThrows(WizardException.class, () -> wizard(body));
		assertEquals(Messages.getString(key, args), e.getMessage());
	}
}
