/*
 * Parses a wizard XML element into an in-memory model of what a new project needs: file groups to
 * copy or link, contributor hooks, build configurations, build and launch settings groups,
 * configuration file sets, binary parsers and multi-project definitions. The constructor reads the
 * root attributes and then calls loadAdditionallElements, which walks the children, requires
 * exactly one projectGeneration element and finally merges external wizardExtension documents into
 * the same lists through loadNewProjectExtension. Each nested class parses one kind of child
 * element in its constructor. The static add* helpers append the results, and some of them replace
 * earlier entries that compare equal. Getters that take a WizardUI filter entries by asking it to
 * evaluate their condition IDs.
 */
package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.internal.VariablesGroup;
import com.lorridor.core.ide.wizard.ui.Logger;
import com.lorridor.core.ide.wizard.ui.Messages;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardUI;
import com.lorridor.core.ide.wizard.ui.WizardUtils;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.osgi.framework.Bundle;

/**
 * Parsed state lives in mutable fields shared by the constructor, parseProjectGeneration and
 * loadNewProjectExtension; parsing appends to these fields, so another pass through
 * loadAdditionallElements adds to what earlier passes built rather than starting over.
 */
public class WizardInfo {

	/**
	 * Named set of file paths read from a fileSet element whose fileRef children each contribute
	 * one path; repeated paths collapse into one entry because they go into a HashSet, and only
	 * the id matters when sets are compared.
	 */
	public static class FileSet {
		private final String id;
		private final String conditionID;
		private final HashSet<String> filePaths = new HashSet<String>();
		
		/**
		 * Each child is checked against the fileRef tag and must carry a path attribute; the id is
		 * required, while the condition is optional and stays null when absent.
		 */
		FileSet(WizardXMLElement configFileSet) throws WizardException {
			configFileSet.checkTag(TAG_FILE_SET); 
			this.id = configFileSet.getRequiredAttribute(ATTR_ID);
			this.conditionID = configFileSet.getOptionalAttribute(ATTR_CONDITION_ID, null);
			for (WizardXMLElement fileRef : configFileSet.getChildren()) {
				fileRef.checkTag(TAG_FILE_REF);
				this.filePaths.add(fileRef.getRequiredAttribute(ATTR_PATH));
			}
		}

		/**
		 * Two sets are equal when their ids match, whatever their paths or conditions;
		 * addConfigFileSet and removeConfigurationFileSet rely on this. An argument that is not a
		 * FileSet falls back to identity comparison.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof FileSet) {
				return this.id.equals(((FileSet)other).id);
			}
			return super.equals(other);
		}
		
		/**
		 * Builds a set from code rather than XML, so conditionID is always null; the given paths
		 * are added to the set, and repeated ones keep a single entry.
		 */
		public FileSet(String id, Vector<String> filePaths) {
			this.id = id;
			this.conditionID = null;
			this.filePaths.addAll(filePaths);
		}

		/**
		 * Returns the live set, so callers that add to it change this FileSet.
		 */
		public HashSet<String> getFileSet() {
			return filePaths;
		}

		public String getId() {
			return this.id;
		}
		
		public String getConditionID() {
			return this.conditionID;
		}
	}

	/**
	 * One build configuration parsed from a configuration element: a required project type and
	 * configuration ID, an optional condition, name and artifact name, and ID references to file
	 * sets, build settings groups and launch settings groups, which can be resolved with the ID
	 * lookups in this file.
	 */
	public static class CWConfiguration {
		private final String configName;
		private final String projectType;
		private final String configurationID;
		private final String conditionID;
		private final String[] buildSettingIDs;
		private final LaunchConfigRef[] launchSettingIDs;
		/**
		 * Reference to a launch settings group by id, carrying the optional name, launch name,
		 * launch type and condition of a launchSettingsRef element, each null when its attribute
		 * is absent; as a non-static inner class, each instance belongs to an enclosing
		 * CWConfiguration.
		 */
		class LaunchConfigRef {
			String id;
			String baseName;
			String exeLaunchName;
			String launchType;
			String conditionID;
			LaunchConfigRef(String id, String name, String launchName, String launchType, String conditionId) {
				this.id = id;
				this.baseName = name;
				this.exeLaunchName = launchName;
				this.launchType = launchType;
				this.conditionID = conditionId;
			}
			public String getConditionID() {
				return conditionID;
			}
		}
		private final Vector<String> fileSetIDs = new Vector<String>();
		private final VariablesGroup variables;
		private final String artifactName;

		/**
		 * Walks the children once and dispatches on the tag name; any tag other than variables,
		 * configurationFileGroups, configurationBuildSettings or configurationLaunchSettings goes
		 * to throwIllegalElementException. Build and launch references are collected in lists and
		 * turned into arrays after the loop, in document order, so an absent group gives an array
		 * of length zero rather than null.
		 */
		public CWConfiguration(WizardXMLElement configuration) throws WizardException {
			configuration.checkTag(TAG_CONFIGURATION);
			this.projectType = configuration.getRequiredAttribute(ATTR_PROJECT_TYPE);
			this.configurationID = configuration.getRequiredAttribute(ATTR_CONFIGURATION_ID); 
			this.conditionID = configuration.getOptionalAttribute(ATTR_CONDITION_ID, null);
			this.configName = configuration.getOptionalAttribute(ATTR_NAME, null);
			this.artifactName = configuration.getOptionalAttribute(ATTR_ARTIFACT_NAME, null);
			VariablesGroup vars = null;
			ArrayList<String> buildIDs = new ArrayList<String>();
			ArrayList<LaunchConfigRef> launchIDs = new ArrayList<LaunchConfigRef>();
			for (WizardXMLElement subItem : configuration.getChildren()) {
				// Each variables child creates a fresh VariablesGroup, so with several of them
				// only the last survives in the variables field; with none, getVariables returns
				// null.
				if (subItem.getName().equals("variables")) {
					vars = new VariablesGroup();
					vars.addElement(subItem);
				} else if (subItem.getName().equals(TAG_CONFIG_FILE_GROUPS)) {
					// List of filegroup ids
					for (WizardXMLElement subSubItem : subItem.getChildren()) {
						subSubItem.checkTag(TAG_FILE_GROUP_REF);
						String id = subSubItem.getRequiredAttribute(ATTR_ID);
						// File group references go straight into fileSetIDs, which addFileSetID
						// can still extend after parsing.
						this.fileSetIDs.add(id);
					}
				} else if (subItem.getName().equals(TAG_CONFIG_BUILD_SETTINGS)) {
					// List of build settingsgroup ids
					for (WizardXMLElement subSubItem : subItem.getChildren()) {
						subSubItem.checkTag(TAG_SETTINGS_GROUP_REF);
						String id = subSubItem.getRequiredAttribute(ATTR_ID);
						buildIDs.add(id);
					}
				} else if (subItem.getName().equals(TAG_CONFIG_LAUNCH_SETTINGS)) {
					// List of launch settingsgroup ids
					for (WizardXMLElement subSubItem : subItem.getChildren()) {
						subSubItem.checkTag(TAG_LAUNCH_SETTINGS_REF);
						String id = subSubItem.getRequiredAttribute(ATTR_ID);
						String name = subSubItem.getOptionalAttribute(ATTR_NAME, null);
						String launchName = subSubItem.getOptionalAttribute(ATTR_USE_LAUNCH_CONFIG_NAME, null);
						String launchType = subSubItem.getOptionalAttribute(ATTR_LAUNCH_TYPE, null);
						String condition = subSubItem.getOptionalAttribute(ATTR_CONDITION_ID, null);
						// Each reference keeps its own optional condition, so individual launch
						// configurations can be chosen per condition; attributes that are not set
						// are passed on as null.
						launchIDs.add(new LaunchConfigRef(id, name, launchName, launchType, condition));
					}
				} else {
					subItem.throwIllegalElementException();
				}
			}
			this.buildSettingIDs = buildIDs.toArray(new String[buildIDs.size()]);
			this.launchSettingIDs = launchIDs.toArray(new LaunchConfigRef[launchIDs.size()]);
			this.variables = vars;
		}

		/**
		 * configurationId is a required attribute, so parsed configurations always have a non-null
		 * ID to compare; names, types and references play no part in equality.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof CWConfiguration) {
				// no two configurations can have the same ID
				return this.configurationID.equals(((CWConfiguration)other).configurationID);
			}
			return super.equals(other);
		}

		public String getConditionID() {
			return this.conditionID;
		}

		public String getConfigurationID() {
			return this.configurationID;
		}

		public String getProjectType() {
			return this.projectType;
		}
		
		public String[] getBuildSettingsGroupIDs() {
			return this.buildSettingIDs;
		}
		
		public String getConfigurationName() {
			return this.configName;
		}
		
		/**
		 * Returns the internal array itself, not a copy.
		 */
		public LaunchConfigRef[] getLaunchSettingsIDs() {
			return this.launchSettingIDs;
		}
		
		public Vector<String> getFileSetIDs() {
			return this.fileSetIDs;
		}
		
		public VariablesGroup getVariables() {
			return this.variables;
		}

		/**
		 * Appends to the same vector that getFileSetIDs returns.
		 */
		public void addFileSetID(String id) {
			if (this.fileSetIDs != null)
				fileSetIDs.add(id);
		}

		public String getArtifactName(){
			return artifactName;
		}
	}
	
	/**
	 * Plain holder for one text substitution on a copied file: regexp is true when it came from
	 * findReplaceRegexp and false for a literal findReplace, and conditionId is null when the
	 * element had no conditionId attribute.
	 */
	public static class FindReplace {
		public String find, replaceWith;
		public boolean regexp;
		public String conditionId;
	}
	
	/**
	 * Reads one binaryParser element; every attribute is optional, so name, parserId and
	 * conditionId may each be null.
	 */
	public static class BinaryParser {
		public String name;
		public String conditionId;
		public String parserId;
		
		public BinaryParser(WizardXMLElement binaryParser) throws WizardException {
			binaryParser.checkTag(TAG_BINARY_PARSER);
			this.conditionId = binaryParser.getOptionalAttribute(ATTR_CONDITION_ID, null);
			this.name = binaryParser.getOptionalAttribute(ATTR_PARSER_NAME, null);
			this.parserId = binaryParser.getOptionalAttribute(ATTR_PARSER_ID, null);
		}

		public String getConditionID() {
			return this.conditionId;
		}
		
		public String getParserID() {
			return this.parserId;
		}
		
		public String getParserName() {
			return this.name;
		}
	}
	
	/**
	 * Wraps a contributor hook named by a class in the XML and loads it from the element's bundle
	 * only when first requested; the no-argument constructor instead supplies a ready-made
	 * contributor with no condition whose callbacks do nothing.
	 */
	public static class Contributor {
		private String conditionID;
		private IContributor contributor = null;
		private String contributorID = null;
		private Bundle bundle = null;
		
		public Contributor() {
			this.conditionID = null;
			this.contributor = new IContributor2() {
				
				public void projectWasCreated(IProject newProject, WizardUI wizardUI,
						WizardInfo wizardInfo) {
				}

				public void wizardAboutToLaunch(CWWizard wizard) {
				}
			};
		}
		/**
		 * Records only the class name and the element's bundle; no class is loaded here, so a
		 * wrong class name surfaces only when getContributor runs.
		 */
		public Contributor(WizardXMLElement element) throws WizardException {
			this.conditionID = element.getOptionalAttribute(ATTR_CONDITION_ID, null);
			this.contributor = null;
			this.contributorID = element.getRequiredAttribute(ATTR_CLASS);
			this.bundle = element.getBundle();
		}

		public String getConditionID() {
			return this.conditionID;
		}

		/**
		 * Loads the class through the bundle, creates an instance with its no-argument constructor
		 * and caches it. On a missing class or a failed instantiation the stack trace is printed
		 * and null is returned; since nothing is cached, the next call tries again. A class that
		 * loads but does not implement IContributor fails the cast with a ClassCastException,
		 * which is not caught here.
		 */
		public IContributor getContributor() {
			if (contributor == null) {
				try {
					final Class<?> clz = bundle.loadClass(contributorID);
					if (clz != null) {
						Object inst = clz.newInstance();
						if (inst instanceof IContributor2) {
							contributor = (IContributor2)inst;
						} else {
							contributor = (IContributor)inst;
						}
				    }
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			return this.contributor;
		}
	}

	/**
	 * Ordered list of file operations from a fileGroup element, with an optional condition
	 * covering the whole group; the operations keep document order in fileOps.
	 */
	public static class FileGroup {
		private final String conditionID;
		private final Vector<FileCreationOp> fileOps;
		/**
		 * One operation: a folder to create or link, or a file to copy or link from srcPath to
		 * destPath. findReplace holds the substitutions, variable holds the path variable of a
		 * linked file, and absolutePath is false unless the XML says true.
		 */
		public class FileCreationOp {
			boolean isFolder;
			boolean isLinked;
			String srcPath;
			String destPath;
			String fileID;
			boolean absolutePath;
			FindReplace[] findReplace;
			String variable;
		}

		/**
		 * Empty group with no condition, to be filled through addFileOps.
		 */
		public FileGroup() {
			conditionID = null;
			fileOps = new Vector<FileGroup.FileCreationOp>();
		}

		/**
		 * createFolder and linkFolder children yield folder operations that need only a
		 * destination, while copyFile and linkFile need a source, a destination and a fileId; any
		 * other tag goes to throwIllegalElementException.
		 */
		public FileGroup(WizardXMLElement fileCreation) throws WizardException {
			fileCreation.checkTag(TAG_FILE_GROUP);
			conditionID = fileCreation.getOptionalAttribute(ATTR_CONDITION_ID, null);
			fileOps = new Vector<FileGroup.FileCreationOp>();
			for (WizardXMLElement opElem : fileCreation.getChildren()) {
				FileCreationOp op = null;
				final String type = opElem.getName(); 
				if (type.equals(TAG_CREATE_FOLDER) || type.equals(TAG_LINK_FOLDER)) {
					op = new FileCreationOp();
					op.isFolder = true;
					op.isLinked = type.equals(TAG_LINK_FOLDER);
					op.destPath = opElem.getRequiredAttribute(ATTR_DESTINATION_PATH);
					// Boolean.parseBoolean accepts true in any letter case and turns everything
					// else into false; for example absolutePath="TRUE" gives true, and "yes" or
					// the default "false" give false.
					op.absolutePath = Boolean.parseBoolean(opElem.getOptionalAttribute(ATTR_ABSOLUTE_PATH, "false")); //$NON-NLS-1$
				} else if (type.equals(TAG_COPY_FILE) || type.equals(TAG_LINK_FILE)) {
					op = new FileCreationOp();
					op.isFolder = false;
					// Only linkFile sets isLinked and reads pathVar; for copyFile both keep their
					// defaults of false and null.
					if (type.equals(TAG_LINK_FILE)) {
						op.isLinked = true;
						op.variable = opElem.getOptionalAttribute(ATTR_PATH_VAR, null);
					}
					op.srcPath = opElem.getRequiredAttribute(ATTR_SOURCE_PATH);
					op.destPath = opElem.getRequiredAttribute(ATTR_DESTINATION_PATH);
					op.fileID = opElem.getRequiredAttribute(ATTR_FILE_ID);
					op.absolutePath = Boolean.parseBoolean(opElem.getOptionalAttribute(ATTR_ABSOLUTE_PATH, "false")); //$NON-NLS-1$
					WizardXMLElement[] copyChildren = opElem.getChildren();
					// findReplace stays null when the copy element has no children. Children with
					// other tags are skipped without error, so a copy element whose children are
					// all unrecognised ends up with an empty array.
					if (copyChildren.length > 0) {
						ArrayList<FindReplace> frList = new ArrayList<FindReplace>();
						for (WizardXMLElement copyChild : copyChildren) {
							if (copyChild.getName().equals(TAG_FIND_REPLACE)) {
								FindReplace fr = new FindReplace();
								fr.find = copyChild.getRequiredAttribute(ATTR_FIND);
								fr.replaceWith = copyChild.getRequiredAttribute(ATTR_REPLACE_WITH);
								fr.regexp = false;
								fr.conditionId = copyChild.getOptionalAttribute(ATTR_CONDITION_ID, null);
								frList.add(fr);
							} else if (copyChild.getName().equals(TAG_FIND_REPLACE_REGEXP)) {
								FindReplace fr = new FindReplace();
								fr.find = copyChild.getRequiredAttribute(ATTR_FIND_REGEXP);
								fr.replaceWith = copyChild.getRequiredAttribute(ATTR_REPLACE_REGEXP);
								fr.regexp = true;
								fr.conditionId = copyChild.getOptionalAttribute(ATTR_CONDITION_ID, null);
								frList.add(fr);
							}
						}
						op.findReplace = frList.toArray(new FindReplace[frList.size()]);
					}
				} else {
					opElem.throwIllegalElementException();
				}

				fileOps.add(op);
			}
		}

		public String getConditionID() {
			return this.conditionID;
		}

		/**
		 * Returns the live vector, so changes made by callers affect this group.
		 */
		public Vector<FileCreationOp> getFileOps() {
			return fileOps;
		}

		/**
		 * Appends an operation built from arguments rather than XML. fileID is derived from the
		 * destination by turning every slash into a dot; for example, dPath "src/main.c" gives
		 * fileID "src.main.c". absolutePath stays false, and findReplace and variable stay null.
		 */
		public void addFileOps(String sPath, String dPath, boolean isLinked, boolean isFolder) {
			FileCreationOp op = new FileCreationOp();
			op.srcPath = sPath;
			op.destPath = dPath;
			op.isLinked = isLinked;
			op.isFolder =isFolder;
			op.fileID = dPath.replace("/", "."); 
			fileOps.add(op);
		}
		
		/**
		 * Shorthand for an operation on a file, with isFolder false.
		 */
		public void addFileOps(String sPath, String dPath, boolean isLinked ) {
			addFileOps(sPath, dPath, isLinked, false);
		}
		
	}
	
	/**
	 * Group of createProject definitions read from a multiProject element, with an optional id and
	 * condition; any child that is not createProject is rejected.
	 */
	public static class MultiProject {
		private String id;
		private String conditionId;
		private ArrayList<CreateProject> createProjects = new ArrayList<CreateProject>();
		
		/**
		 * Leaves id and conditionId null and the project list empty.
		 */
		public MultiProject() { }
		
		public MultiProject(WizardXMLElement multiProject) throws WizardException {
			multiProject.checkTag(TAG_MULTI_PROJECT);
			this.id = multiProject.getOptionalAttribute(ATTR_ID, null);
			this.conditionId = multiProject.getOptionalAttribute(ATTR_CONDITION_ID, null);
			for (WizardXMLElement child : multiProject.getChildren()) {
				if (TAG_CREATE_PROJECT.equals(child.getName())) {
					createProjects.add(new CreateProject(child));
				} else {
					child.throwIllegalElementException();
				}
			}
		}

		public String getId() { return id; }
		
		public String getConditionId() { return conditionId; }
		
		/**
		 * Returns a new list of the projects whose conditions the UI accepts, in document order;
		 * every project's condition ID is passed to evaluateConditionID, null ones included. With
		 * a null UI nothing is filtered and all projects are returned.
		 */
		public ArrayList<CreateProject> getCreateProjects(WizardUI ui) {
			ArrayList<CreateProject> list = new ArrayList<CreateProject>();
			if (ui != null) {
				for (CreateProject cp : createProjects) {
					if (ui.evaluateConditionID(cp.getConditionId())) {
						list.add(cp);						
					}
				}
			} else {
				list.addAll(createProjects);
			}
			return list;
		}

		/**
		 * Multi projects with the same non-null id are equal, which lets addMultiProjects replace
		 * an earlier definition. When this id is null the comparison falls back to identity, so
		 * id-less definitions never replace one another and all of them accumulate.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof MultiProject) {
				// no two multi projects can have the same ID
				if (this.id != null)
					return this.id.equals(((MultiProject)other).id);
			}
			return super.equals(other);
		}
	}
	
	/**
	 * One project within a multi project, with its own file groups, contributors, configurations,
	 * settings groups and configuration file sets, parsed by the same static helpers that fill the
	 * top-level WizardInfo lists.
	 */
	public static class CreateProject {
		private String conditionId;
		private String projectName;
		private Vector<FileGroup> fileGroups;
		private Vector<Contributor> contributors;
		private ArrayList<CWConfiguration> configurations;
		private ArrayList<SettingsGroup> buildSettings;
		private ArrayList<SettingsGroup> launchSettings;
		private ArrayList<FileSet> configFileSets;
		
		/**
		 * All lists except fileGroups are created up front, so their getters never return null.
		 * fileGroups is created only when a projectFiles child appears, so getFileGroups returns
		 * null otherwise; several projectFiles children all append to the same vector.
		 */
		public CreateProject(WizardXMLElement createProject) throws WizardException {
			this.contributors = new Vector<Contributor>();
			this.configurations = new ArrayList<CWConfiguration>();
			this.buildSettings = new ArrayList<SettingsGroup>();
			this.launchSettings = new ArrayList<SettingsGroup>();
			this.configFileSets = new ArrayList<FileSet>();
			createProject.checkTag(TAG_CREATE_PROJECT);
			this.conditionId = createProject.getOptionalAttribute(ATTR_CONDITION_ID, null);
			this.projectName = createProject.getOptionalAttribute(ATTR_PROJECT_NAME, null);
			for (WizardXMLElement child : createProject.getChildren()) {
				if (child.getName().equals(TAG_PROJECT_FILES)) {
					if (this.fileGroups == null)
						this.fileGroups = new Vector<FileGroup>();
					addFileGroup(this.fileGroups, child);
				} else if (child.getName().equals(TAG_CONTRIBUTOR)) {
					this.contributors.add(new Contributor(child));
				} else if (child.getName().equals(TAG_CONFIGURATIONS)) {
					addConfigurations(this.configurations, child);
				} else if (child.getName().equals(TAG_CONFIGURATION_FILE_SETS)) {
					addConfigFileSet(this.configFileSets, child);
				} else if (child.getName().equals(TAG_BUILD_SETTINGS)) {
					addBuildSettings(this.buildSettings, child);
				} else if (child.getName().equals(TAG_LAUNCH_SETTINGS)) {
					addLaunchSettings(this.launchSettings, child);
				} else if (child.getName().equals(TAG_BINARY_PARSERS)) {
					// binary parsers are accepted but ignored for a single project
				} else {
					child.throwIllegalElementException();
				}
			}
		}
		
		public String getConditionId() { return this.conditionId; }
		
		public String getProjectName() { return this.projectName; }
		
		public Vector<FileGroup> getFileGroups() { return this.fileGroups; }
		
		public Vector<Contributor> getContributors() { return this.contributors; }

		public ArrayList<CWConfiguration> getConfigurations() { return this.configurations; }

		public ArrayList<SettingsGroup> getBuildSettings() { return this.buildSettings; }
		
		public ArrayList<SettingsGroup> getLaunchSettings() { return this.launchSettings; }
		
		public ArrayList<FileSet> getConfigFileSets() { return this.configFileSets; }
		
		/**
		 * Linear search that returns the first group whose id matches, or null; settingsID must
		 * not be null because equals is called on it.
		 */
		public SettingsGroup getBuildSettings(String settingsID) {
			for (SettingsGroup settingsGroup : this.buildSettings) {
				if (settingsID.equals(settingsGroup.getId()))
					return settingsGroup;
			}
			return null;
		}

		/**
		 * Same first-match search over the launch settings groups; a null id throws
		 * NullPointerException.
		 */
		public SettingsGroup getLaunchConfigSettings(String id) {
			for (SettingsGroup settingsGroup : this.launchSettings) {
				if (id.equals(settingsGroup.getId()))
					return settingsGroup;
			}
			return null;
		}
		
		/**
		 * Returns the first set whose id matches, or null; a null fileSetID throws
		 * NullPointerException.
		 */
		public FileSet getConfigurationFileSet(String fileSetID) {
			for (FileSet fileSet : this.configFileSets) {
				if (fileSetID.equals(fileSet.getId())) 
					return fileSet;
			}
			return null;
		}
		
		/**
		 * Configurations without an ID are skipped rather than dereferenced. The stored ID's
		 * equals is called with the argument, so a null configurationID finds nothing and returns
		 * null.
		 */
		public CWConfiguration getConfiguration(String configurationID) {
			for (CWConfiguration c : this.configurations) {
				if (c.getConfigurationID() == null)
					continue;
				if (c.getConfigurationID().equals(configurationID)) 
					return c;
			}
			return null;
		}
	}

	/**
	 * Element names of the wizard XML that the parsers in this class match with String.equals,
	 * which is case-sensitive.
	 */
	public final static String TAG_WIZARD = "wizard"; //$NON-NLS-1$
	private static final String TAG_EXTERNAL_ELEMENT_LOCATIONS = "externalElementsLocations"; //$NON-NLS-1$
	private static final String TAG_WIZARD_EXTENSION = "wizardExtension"; //$NON-NLS-1$
	private static final String TAG_NEW_PROJECT_EXTENSION = "newProjectExtension"; //$NON-NLS-1$
	private static final String TAG_PROJECT_GENERATION = "projectGeneration"; //$NON-NLS-1$
	private static final String TAG_PROJECT_FILES = "projectFiles"; //$NON-NLS-1$
	private static final String TAG_CONTRIBUTOR = "contributor"; //$NON-NLS-1$
	private static final String TAG_FILE_GROUP = "fileGroup"; //$NON-NLS-1$
	private static final String TAG_CONFIGURATIONS = "configurations"; //$NON-NLS-1$
	private static final String TAG_CONFIGURATION = "configuration"; //$NON-NLS-1$
	private static final String TAG_CREATE_FOLDER = "createFolder"; //$NON-NLS-1$
	private static final String TAG_COPY_FILE = "copyFile"; //$NON-NLS-1$
	private static final String TAG_FILE_REF = "fileRef";
	private static final String TAG_BUILD_SETTINGS = "buildSettings"; //$NON-NLS-1$
	private static final String TAG_LAUNCH_SETTINGS = "launchSettings"; //$NON-NLS-1$
	private static final String TAG_CONFIGURATION_FILE_SETS = "configurationFileSets"; //$NON-NLS-1$
	private static final String TAG_FILE_SET = "fileSet"; //$NON-NLS-1$
	private static final String TAG_CONFIG_FILE_GROUPS = "configurationFileGroups"; //$NON-NLS-1$
	private static final String TAG_CONFIG_BUILD_SETTINGS = "configurationBuildSettings"; //$NON-NLS-1$
	private static final String TAG_CONFIG_LAUNCH_SETTINGS = "configurationLaunchSettings"; //$NON-NLS-1$
	private static final String TAG_FILE_GROUP_REF = "fileGroupRef"; //$NON-NLS-1$
	private static final String TAG_SETTINGS_GROUP_REF = "settingsGroupRef"; //$NON-NLS-1$
	private static final String TAG_SETTINGS_GROUP = "settingsGroup"; //$NON-NLS-1$
	private static final String TAG_LAUNCH_SETTINGS_REF = "launchSettingsRef"; //$NON-NLS-1$
	private static final String TAG_LAUNCHCONFIG_STORAGE = "launchConfigStorage"; //$NON-NLS-1$
	private static final String TAG_FIND_REPLACE = "findReplace"; //$NON-NLS-1$
	private static final String TAG_FIND_REPLACE_REGEXP = "findReplaceRegexp"; //$NON-NLS-1$
	private static final String TAG_LINK_FILE = "linkFile";
	private static final String TAG_LINK_FOLDER = "linkFolder";
	private static final String TAG_BINARY_PARSER = "binaryParser";
	private static final String TAG_BINARY_PARSERS = "binaryParsers";
	private static final String TAG_MULTI_PROJECTS = "multiProjects";
	private static final String TAG_MULTI_PROJECT = "multiProject";
	private static final String TAG_CREATE_PROJECT = "createProject";

	/**
	 * ATTR_NAME and ATTR_PARSER_NAME share the value name, so binary parsers and configurations
	 * read their names from an attribute of the same name.
	 */
	public static final String ATTR_WIZARD_EXTENSION_ID = "wizardExtensionID"; //$NON-NLS-1$
	private static final String ATTR_WIZARD_UI_EXTENSION_ID = "uiExtensionID"; //$NON-NLS-1$
	private static final String ATTR_BASE_PROJECT_TYPE = "baseProjectType"; //$NON-NLS-1$
	private static final String ATTR_ALLOW_CLEAN = "allowClean"; //$NON-NLS-1$
	private static final String ATTR_CC_NATURE_CONDITION_ID = "ccNatureConditionId"; //$NON-NLS-1$
	private static final String ATTR_PARSER_ID = "parserId";
	private static final String ATTR_PARSER_NAME = "name";
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_USE_LAUNCH_CONFIG_NAME = "exeLaunchName"; //$NON-NLS-1$
	private static final String ATTR_LAUNCH_TYPE = "launchType"; //$NON-NLS-1$
	private static final String ATTR_PROJECT_TYPE = "projectType"; //$NON-NLS-1$
	private static final String ATTR_CONFIGURATION_ID = "configurationId"; //$NON-NLS-1$
	private static final String ATTR_SOURCE_PATH = "sourcePath"; //$NON-NLS-1$
	private static final String ATTR_FILE_ID = "fileId"; //$NON-NLS-1$
	private static final String ATTR_DESTINATION_PATH = "destinationPath"; //$NON-NLS-1$
	private static final String ATTR_PATH_VAR = "pathVar";
	private static final String ATTR_PATH = "path"; //$NON-NLS-1$
	private static final String ATTR_CONDITION_ID = "conditionId"; //$NON-NLS-1$
	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$

	private static final String ATTR_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_DIALOG_TITLE = "dialogTitle"; //$NON-NLS-1$
	private static final String ATTR_NEW_PROJECT_PAGE_HEADING = "newProjectPageHeading"; //$NON-NLS-1$
	private static final String ATTR_DEFAULT_BUTTON_ID = "defaultButtonId"; //$NON-NLS-1$

	private static final String ATTR_STORAGE_LOCATION = "location"; //$NON-NLS-1$
	private static final String ATTR_RELATIVE_PATH = "relativePath"; //$NON-NLS-1$
	private static final String ATTR_FIND = "find"; //$NON-NLS-1$
	private static final String ATTR_REPLACE_WITH = "replaceWith"; //$NON-NLS-1$
	private static final String ATTR_FIND_REGEXP = "findRegexp"; //$NON-NLS-1$
	private static final String ATTR_REPLACE_REGEXP = "replaceRegexp"; //$NON-NLS-1$
	private static final String ATTR_PROJECT_NAME="projectName";
	private static final String ATTR_ARTIFACT_NAME="artifactName";
	private static final String ATTR_ABSOLUTE_PATH="absolutePath";

	/**
	 * Where launch configurations are stored: storageRoot holds ROOT_WORKSPACE or ROOT_PROJECT,
	 * mapped from the location strings workspace and project, and relativePath is optional and
	 * null when absent.
	 */
	public static final class LaunchConfigStorageInfo {
		public static final int ROOT_WORKSPACE = 0;
		public static final int ROOT_PROJECT = 1;
		public static final String ROOT_WORKSPACE_STR = "workspace"; //$NON-NLS-1$ 
		public static final String ROOT_PROJECT_STR = "project"; //$NON-NLS-1$ 
		int storageRoot;
		String relativePath;
	}

	/**
	 * The identifiers and UI strings come from the root element's attributes; the collections
	 * below start empty and grow as projectGeneration and extension documents are parsed.
	 */
	private String wizardExtensionID = null;
	private String uiExtensionID = null;
	private String baseProjectType = null;
	private boolean allowClean;
	private String ccNatureConditionId = null;
	private Vector<FileGroup> fileGroups = new Vector<WizardInfo.FileGroup>();
	private Vector<Contributor> contributors = new Vector<WizardInfo.Contributor>();
	private ArrayList<CWConfiguration> configurations = new ArrayList<CWConfiguration>();
	private ArrayList<SettingsGroup> buildSettings = new ArrayList<SettingsGroup>();
	private ArrayList<SettingsGroup> launchSettings = new ArrayList<SettingsGroup>();
	private ArrayList<FileSet> configFileSets = new ArrayList<WizardInfo.FileSet>();
	private String contributorName;
	private String wizardNamePageHeading;
	private String defaultButtonAttribute;
	private String wizardDialogTitle;
	/**
	 * Null unless a launchConfigStorage element appears; a later element replaces an earlier one.
	 */
	private LaunchConfigStorageInfo launchConfigStorageInfo = null;
	private VariablesGroup variables;
	/**
	 * Null until a projectGeneration element has been parsed; after that it is always an array,
	 * possibly empty.
	 */
	private BinaryParser[] binaryParsers = null; 
	private ArrayList<MultiProject> multiProjects = new ArrayList<MultiProject>();

	/**
	 * The variables group must exist before loadAdditionallElements runs, because variables
	 * children and extension documents add to it; construction throws if the root tag check fails
	 * or wizardExtensionID is missing.
	 */
	WizardInfo(WizardXMLElement element, String contributorName) throws WizardException {
		element.checkTag(TAG_WIZARD);
		this.contributorName = contributorName;
		wizardExtensionID = element.getRequiredAttribute(ATTR_WIZARD_EXTENSION_ID);
		uiExtensionID = element.getOptionalAttribute(ATTR_WIZARD_UI_EXTENSION_ID, null);
		wizardDialogTitle = element.getOptionalAttribute(ATTR_DIALOG_TITLE, null);
		wizardNamePageHeading = element.getOptionalAttribute(ATTR_NEW_PROJECT_PAGE_HEADING, null);
		defaultButtonAttribute = element.getOptionalAttribute(ATTR_DEFAULT_BUTTON_ID, null);
		variables = new VariablesGroup();
		loadAdditionallElements(element);
	}

	/**
	 * Handles the root's children in one pass, then checks for exactly one projectGeneration, then
	 * loads external extension documents. Loading comes last so that the locations are known and
	 * extension content merges into lists the main document has already filled, where same-id
	 * entries replace earlier ones. If several externalElementsLocations elements appear, only the
	 * last one's directories and files are used.
	 */
	public void loadAdditionallElements(WizardXMLElement element) throws WizardException {
		final WizardXMLElement[] children = element.getChildren();
		int genCount = 0;
		File[] externalElementDirectories = null;
		File[] externalElementFiles = null;
		for (WizardXMLElement wizElement : children) {
			if (wizElement.getName().equals(TAG_PROJECT_GENERATION)) {
				genCount++;
				parseProjectGeneration(wizElement);
			} else if (wizElement.getName().equals("variables")) {
				variables.addElement(wizElement);
			} else if (wizElement.getName().equals(TAG_EXTERNAL_ELEMENT_LOCATIONS)) {
				externalElementDirectories = WizardUtils.parseExternalLocations(wizElement);
				externalElementFiles = WizardUtils.parseExternalFiles(wizElement);
			} else {
				wizElement.throwIllegalElementException();
			}
		}

		// The count is checked only after the loop: with two projectGeneration elements both are
		// parsed into the fields first, and then genCount 2 against the expected 1 raises the
		// second message.
		checkElementCount(element, TAG_PROJECT_GENERATION, 1, genCount);

		// The anonymous loader sends each external root to loadNewProjectExtension, which appends
		// to this instance's lists.
		WizardUtils.loadExternalElements(externalElementDirectories, externalElementFiles, element.getBundle(), new WizardUtils.IExternalXMLLoader() {
			public void loadExternalXML(WizardXMLElement extensionRoot) throws WizardException {
				loadNewProjectExtension(extensionRoot);
			}
		});

	}

	/**
	 * Tells a missing element from a wrong count: zero uses WizardInfo_wizardException0 with the
	 * child and parent names, while any other mismatch uses WizardInfo_wizardException1 and also
	 * reports the expected and actual counts; for example, expected 1 and actual 2 gives the
	 * second form.
	 */
	private void checkElementCount(WizardXMLElement element, String childName, int expected, int actual) throws WizardException {
		if (actual == 0) {
			throw new WizardException(Messages.getString("WizardInfo_wizardException0", new Object[] { childName, element.getName() })); //$NON-NLS-1$
		} else if (actual != expected) {
			throw new WizardException(Messages.getString("WizardInfo_wizardException1", new Object[] { childName, expected, actual, element.getName() })); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the generation attributes and fills the shared lists from the children; each child tag
	 * has its own branch, and unknown tags go to throwIllegalElementException.
	 */
	private void parseProjectGeneration(WizardXMLElement genElement) throws WizardException {
		// The current value is passed as the default, so an absent baseProjectType keeps whatever
		// was set before instead of resetting it to null.
		baseProjectType = genElement.getOptionalAttribute(ATTR_BASE_PROJECT_TYPE, baseProjectType);
		final String allowCleanString = genElement.getOptionalAttribute(ATTR_ALLOW_CLEAN, "true"); //$NON-NLS-1$
		// Only the exact lowercase string true enables cleaning: an absent attribute gives the
		// default true, while TRUE or yes give false.
		allowClean = allowCleanString.equals("true"); //$NON-NLS-1$
		final String conditionId = genElement.getOptionalAttribute(ATTR_CC_NATURE_CONDITION_ID, null);
		// Only a present attribute overwrites, so an earlier ccNatureConditionId survives a pass
		// that lacks it.
		if (conditionId != null) {
			ccNatureConditionId = conditionId;
		}

		final WizardXMLElement[] children = genElement.getChildren();

		ArrayList<BinaryParser> newBinaryParsers;
		// Parsers from earlier passes are copied in first, so new binaryParsers children are
		// appended to them instead of replacing them.
		if (binaryParsers != null) {
			newBinaryParsers = new ArrayList<BinaryParser>(Arrays.asList(binaryParsers));
		} else {
			newBinaryParsers = new ArrayList<BinaryParser>();
		}

		for (WizardXMLElement projElement : children) {
			if (projElement.getName().equals(TAG_PROJECT_FILES)) {
				addFileGroup(fileGroups, projElement);
			} else if (projElement.getName().equals(TAG_CONTRIBUTOR)) {
				contributors.add(new Contributor(projElement));
			} else if (projElement.getName().equals(TAG_CONFIGURATIONS)) {
				addConfigurations(configurations, projElement);
			} else if (projElement.getName().equals(TAG_CONFIGURATION_FILE_SETS)) {
				addConfigFileSet(configFileSets, projElement);
			} else if (projElement.getName().equals(TAG_BUILD_SETTINGS)) {
				addBuildSettings(buildSettings, projElement);
			} else if (projElement.getName().equals(TAG_LAUNCH_SETTINGS)) {
				addLaunchSettings(launchSettings, projElement);
			} else if (projElement.getName().equals(TAG_LAUNCHCONFIG_STORAGE)) {
				String rootStr = projElement.getRequiredAttribute(ATTR_STORAGE_LOCATION);
				// Each launchConfigStorage element builds a new info object, so the last one wins;
				// an unknown location string falls back to the workspace root.
				launchConfigStorageInfo = new LaunchConfigStorageInfo();
				launchConfigStorageInfo.storageRoot = getLaunchConfigStorageRootFromString(rootStr);
				launchConfigStorageInfo.relativePath = projElement.getOptionalAttribute(ATTR_RELATIVE_PATH, null);
			} else if (projElement.getName().equals(TAG_BINARY_PARSERS)) {
				// Every child of binaryParsers becomes a BinaryParser, whose constructor checks
				// the child's tag.
				for (WizardXMLElement parsersElem : projElement.getChildren()) {
					newBinaryParsers.add(new BinaryParser(parsersElem));
				}
			} else if (projElement.getName().equals(TAG_MULTI_PROJECTS)) {
				addMultiProjects(multiProjects, projElement);
			} else {
				projElement.throwIllegalElementException();
			}
		}
		// The array is rebuilt on every pass, which is why binaryParsers is never null once a
		// projectGeneration has been parsed.
		this.binaryParsers = newBinaryParsers.toArray(new BinaryParser[newBinaryParsers.size()]);
	}

	/**
	 * Roots other than wizardExtension are ignored, as are children of wizardExtension other than
	 * newProjectExtension. Inside newProjectExtension each recognised child merges into the shared
	 * state, and any other tag goes to throwIllegalElementException. Unlike the main document,
	 * extensions cannot add contributors, binary parsers or launch storage info.
	 */
	private void loadNewProjectExtension(WizardXMLElement externalWizardData) throws WizardException {
		if (externalWizardData.getName().equals(TAG_WIZARD_EXTENSION)) {
			for (WizardXMLElement elem : externalWizardData.getChildren()) {				
				final String tag = elem.getName();
				if (tag.equals(TAG_NEW_PROJECT_EXTENSION)) {
					for (WizardXMLElement elem2 : elem.getChildren()) {
						if (elem2.getName().equals("variables")) {
							variables.addVariables(elem2);
						} else if (elem2.getName().equals(TAG_LAUNCH_SETTINGS)) {
							addLaunchSettings(launchSettings, elem2);
						} else if (elem2.getName().equals(TAG_BUILD_SETTINGS)) {
							addBuildSettings(buildSettings, elem2);
						} else if (elem2.getName().equals(TAG_PROJECT_FILES)) {
							addFileGroup(fileGroups, elem2);
						} else if (elem2.getName().equals(TAG_CONFIGURATION_FILE_SETS)) {
							addConfigFileSet(configFileSets, elem2);
						} else if (elem2.getName().equals(TAG_CONFIGURATIONS)) {
							addConfigurations(configurations, elem2);
						} else if (elem2.getName().equals(TAG_MULTI_PROJECTS)) {
							addMultiProjects(multiProjects, elem2);
						} else {
							elem2.throwIllegalElementException();
						}
					}
				}
			}
		}
	}

	/**
	 * Maps the exact string project to ROOT_PROJECT and workspace to ROOT_WORKSPACE. Anything
	 * else, including a different letter case such as Project, is logged as an error and treated
	 * as the workspace root; a null string throws NullPointerException.
	 */
	private static final int getLaunchConfigStorageRootFromString(String str) {
		if (str.equals(LaunchConfigStorageInfo.ROOT_PROJECT_STR)) {
			return LaunchConfigStorageInfo.ROOT_PROJECT;
		} else if (str.equals(LaunchConfigStorageInfo.ROOT_WORKSPACE_STR)) {
			return LaunchConfigStorageInfo.ROOT_WORKSPACE;
		}
		Logger.logError("Unknown launch configuration storage location root " + str, null);
		return LaunchConfigStorageInfo.ROOT_WORKSPACE;
	}

	/**
	 * Appends each child as a configuration without any duplicate check, so two configurations
	 * with the same configurationId both stay in the list, and CreateProject.getConfiguration
	 * returns the earlier one.
	 */
	private static void addConfigurations(ArrayList<CWConfiguration> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_CONFIGURATIONS);
		for (WizardXMLElement configElem : element.getChildren()) {
			list.add(new CWConfiguration(configElem));
		}
	}
	/**
	 * File groups are appended in document order without any duplicate check.
	 */
	private static void addFileGroup(Vector<FileGroup> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_PROJECT_FILES);
		for (WizardXMLElement fileGroupElem : element.getChildren()) {
			list.add(new FileGroup(fileGroupElem));
		}
	}

	/**
	 * A set with the same id is removed and the new one appended, so the replacement moves to the
	 * end; for example, sets a and b followed by a new a give b, a.
	 */
	private static void addConfigFileSet(ArrayList<FileSet> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_CONFIGURATION_FILE_SETS);
		for (WizardXMLElement fileSetElem : element.getChildren()) {
			final FileSet fileSet = new FileSet(fileSetElem);
			if (list.contains(fileSet)) {
				list.remove(fileSet);
			}
			list.add(fileSet);
		}
	}


	/**
	 * Replacement follows SettingsGroup.equals: an existing entry equal to the new group is
	 * removed and the new one is appended last.
	 */
	private static void addLaunchSettings(ArrayList<SettingsGroup> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_LAUNCH_SETTINGS);
		for (WizardXMLElement settingsElem : element.getChildren()) {
			settingsElem.checkTag(TAG_SETTINGS_GROUP);
			SettingsGroup settingsGroup = new SettingsGroup(settingsElem);
			if (list.contains(settingsGroup)) {
				list.remove(settingsGroup);
			}
			list.add(settingsGroup);
		}
	}

	/**
	 * Same replace-and-append rule as addLaunchSettings, applied to build settings groups.
	 */
	private static void addBuildSettings(ArrayList<SettingsGroup> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_BUILD_SETTINGS);
		for (WizardXMLElement settingsElem : element.getChildren()) {
			settingsElem.checkTag(TAG_SETTINGS_GROUP);
			SettingsGroup settingsGroup = new SettingsGroup(settingsElem);
			if (list.contains(settingsGroup)) {
				list.remove(settingsGroup);
			}
			list.add(settingsGroup);
		}
	}
	
	/**
	 * Each child is checked against the multiProject tag here and again in the MultiProject
	 * constructor; an entry with an equal non-null id is replaced, and the newer one moves to the
	 * end.
	 */
	private static void addMultiProjects(ArrayList<MultiProject> list, WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_MULTI_PROJECTS);
		for (WizardXMLElement mpElem : element.getChildren()) {
			mpElem.checkTag(TAG_MULTI_PROJECT);
			MultiProject mp = new MultiProject(mpElem);
			if (list.contains(mp)) {
				list.remove(mp);
			}
			list.add(mp);
		}
	}
	
	/**
	 * @return the baseProjectType
	 */
	String getBaseProjectType() {
		return baseProjectType;
	}

	/**
	 * @return the allowClean
	 */
	boolean allowsClean() {
		return allowClean;
	}

	public String getCCNatureCondition() {
		return ccNatureConditionId;
	}
	
	/**
	 * Returns a new array each call, so callers cannot change the list through it, though the
	 * configuration objects themselves are shared.
	 */
	public CWConfiguration[] getConfigurations() {
		return this.configurations.toArray(new CWConfiguration[this.configurations.size()]);
	}

	/**
	 * Returns the live vector; addFileGroup and removeFileGroup change this same collection.
	 */
	Vector<FileGroup> getFileGroups() {
		return fileGroups;
	}

	public void addFileGroup(FileGroup group) {
		fileGroups.add(group);
	}

	/**
	 * FileGroup does not override equals, so only the same instance is removed.
	 */
	public void removeFileGroup(FileGroup group) {
		fileGroups.remove(group);
	}

	String getExtensionName() {
		return contributorName;
	}

	/**
	 * Returns the first group whose id equals settingsID, or null; a null argument throws
	 * NullPointerException.
	 */
	SettingsGroup getBuildSettings(String settingsID) {
		for (SettingsGroup settingsGroup : buildSettings) {
			if (settingsID.equals(settingsGroup.getId()))
				return settingsGroup;
		}
		return null;
	}

	/**
	 * Same first-match search over the launch settings groups.
	 */
	SettingsGroup getLaunchConfigSettings(String settingsID) {
		for (SettingsGroup settingsGroup : launchSettings) {
			if (settingsID.equals(settingsGroup.getId()))
				return settingsGroup;
		}
		return null;
	}

	public LaunchConfigStorageInfo getLaunchConfigStorageInfo() {
		return launchConfigStorageInfo;
	}

	public VariablesGroup getVariables() {
		return variables;
	}
	
	/**
	 * Searches only the top-level configuration file sets; each CreateProject keeps its own list.
	 */
	public FileSet getConfigurationFileSet(String fileSetID) {
		for (FileSet fileSet : configFileSets) {
			if (fileSetID.equals(fileSet.getId())) 
				return fileSet;
		}
		return null;
	}
	
	/**
	 * Appends without the replace-by-id rule of addConfigFileSet, so two sets with the same id can
	 * exist side by side; removeConfigurationFileSet removes the first set whose id matches,
	 * because FileSet equality compares ids.
	 */
	public void addConfigurationFileSet(FileSet fs) {
		configFileSets.add(fs);
	}

	public void removeConfigurationFileSet(FileSet fs) {
		configFileSets.remove(fs);
	}

	public String getDialogTitle() {
		return wizardDialogTitle;
	}

	/**
	 * Maps BACK, NEXT, FINISH or CANCEL, in any letter case, to the matching JFace
	 * IDialogConstants button ID; an absent or unrecognised attribute yields null.
	 */
	public Integer getDefaultButtonId() {
		Integer result = null;
		if (defaultButtonAttribute != null) {
			if (defaultButtonAttribute.equalsIgnoreCase("BACK")) //$NON-NLS-1$
				result = IDialogConstants.BACK_ID;
			else if (defaultButtonAttribute.equalsIgnoreCase("NEXT")) //$NON-NLS-1$
				result = IDialogConstants.NEXT_ID;
			else if (defaultButtonAttribute.equalsIgnoreCase("FINISH")) //$NON-NLS-1$
				result = IDialogConstants.FINISH_ID;
			else if (defaultButtonAttribute.equalsIgnoreCase("CANCEL")) //$NON-NLS-1$
				result = IDialogConstants.CANCEL_ID;
		}
		return result;
	}

	public BinaryParser[] getBinaryParsers() {
		return this.binaryParsers;
	}

	public String getNewProjectNamePageHeading() {
		return wizardNamePageHeading;
	}

	public String getWizardID() {
		return wizardExtensionID;
	}

	public String getUIExtensionID() {
		return uiExtensionID;
	}

	/**
	 * Contributors without a condition are always included; the others only when the UI evaluates
	 * their condition as true. getContributor can return null after a failed class load, and such
	 * entries are dropped, so the array can be shorter than the contributor list. wizardUI is
	 * dereferenced only for contributors that have a condition.
	 */
	public IContributor[] getContributors(WizardUI wizardUI) {
		ArrayList<IContributor> result = new ArrayList<IContributor>();
		for (Contributor c : contributors) {
			if (c.getConditionID() != null) {
				if (!wizardUI.evaluateConditionID(c.getConditionID()))
					continue;
			}
			IContributor obj = c.getContributor();
			if (obj != null)
				result.add(obj);
		}
		return result.toArray(new IContributor[0]);
	}

	/**
	 * Null conditions pass without consulting the UI, so ui may be null only when no multi project
	 * has a condition; the returned list is new but holds the shared MultiProject objects.
	 */
	public ArrayList<MultiProject> getMultiProjects(WizardUI ui) {
		ArrayList<MultiProject> mprojects = new ArrayList<WizardInfo.MultiProject>();
		for (MultiProject mp : multiProjects) {
			if (mp.getConditionId() == null || ui.evaluateConditionID(mp.getConditionId())) {
				mprojects.add(mp);
			}
		}
		return mprojects;
	}
}
