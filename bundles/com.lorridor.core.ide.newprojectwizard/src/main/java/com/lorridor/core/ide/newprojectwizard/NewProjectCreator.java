package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.PEApi;
import com.lorridor.core.ProjectManager;
import com.lorridor.core.ide.newprojectwizard.ApplySetting.ConditionalValue;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.CreateProject;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.FileGroup;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.FileGroup.FileCreationOp;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.FileSet;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.FindReplace;
import com.lorridor.core.ide.newprojectwizard.WizardInfo.MultiProject;
import com.lorridor.core.ide.wizard.internal.VariablesScope;
import com.lorridor.core.ide.wizard.ui.Logger;
import com.lorridor.core.ide.wizard.ui.Messages;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardUI;
import com.lorridor.core.ide.wizard.ui.WizardUI.Possibility;
import com.lorridor.core.ide.wizard.ui.WizardUI.UIPossibility;
import com.lorridor.core.ide.wizard.ui.WizardUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ICDescriptor;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedCProjectNature;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

/**
 * Creates new managed build projects, their files, build configurations
 * and launch configurations from a wizard description.
 */
@SuppressWarnings("restriction")
public class NewProjectCreator {

    /**
     * Projects produced by the last createProjects call, one slot per created project. The array
     * is kept between calls and reused when its length still fits, and it is handed to the
     * resource helper together with the slot index.
     */
    private IProject[] newProjects = null;
    /**
     * Stays null when either of the two later constructors is used; getWizardUI then falls back to
     * the scope's UI. createProjectResource and writeFileSetLog call methods on it directly, so
     * project creation and file-set logging need an instance built with a wizard.
     */
    private CWWizard wizard = null;
    /**
     * Stays null with the no-argument constructor, and nearly every method here reads it, so those
     * calls need an instance created with a description.
     */
    private WizardInfo wizardInfo = null;
    /**
     * Variable scope stack used for every string evaluation. Each enterNestedScope call in this
     * class is matched by a leaveNestedScope in a finally block, so a group's variables are only
     * visible while that group is processed.
     */
    public VariablesScope variables = null ;

    /**
     * Launch configuration type used when a launch reference gives no type id of its own.
     */
    private static final String TYPE_CW_LAUNCH = "com.freescale.cdt.launch.cw.download";
    /**
     * Launch type id that gets one extra customization pass over the attributes after migrate and
     * before the working copy is saved.
     */
    private static final String PE_GDBJTAG_PNE_LAUNCH_CONFIGURATION_TYPE = "com.pemicro.debug.gdbjtag.pne.launchConfigurationType";

    public NewProjectCreator(CWWizard wizard, WizardInfo wizardInfo) {
        // Delegates with the wizard's UI so the variable scope and the condition checks see the
        // same user choices; a null wizard gives a scope with no UI.
        this(wizard != null ? wizard.getUI() : null, wizardInfo);
        this.wizard = wizard;
    }

    /**
     * Without a wizard, getWizardUI returns the UI held by the scope, so conditions are still
     * evaluated against the given UI.
     */
    public NewProjectCreator(WizardUI ui, WizardInfo wizardInfo) {
        this.wizardInfo = wizardInfo;
        variables = new VariablesScope(ui);
    }

    public NewProjectCreator() {
        // Leaves the wizard and the description null, with a scope that has no UI.
        variables = new VariablesScope(null);
    }

    /**
     * Logging is off for the whole lookup. The disable call is matched by the enable call in the
     * finally block.
     */
    public IResource[] getGeneratedFileSet(IProject project) throws IOException
    {
        try
        {
            Logger.disable();
            // A log written during creation takes precedence. A null result means there is no log
            // or it could not be read, and only then does the costlier replay of UI choices run.
            // An existing log whose listed files are all gone gives an empty array, which is
            // returned as it is without a replay.
            IResource[] generatedFileSet = readFileSetLog(project);
            if (generatedFileSet != null)
                return generatedFileSet;

            return getGeneratedFileSetInternal(project);
        }
        finally
        {
            Logger.enable();
        }
    }

    /**
     * Workspace file at the project root that holds one project-relative portable path per line.
     */
    private static final String GENERATED_FILE_SET_LOG = ".cwGeneratedFileSetLog";

    /**
     * Replaces any earlier log with the given resources. A CoreException while writing ends the
     * method quietly, so file creation in createFileGroups still completes without a log.
     */
    void writeFileSetLog(IProject project, IResource[] files) {
        try {
            IFile file = project.getFile(GENERATED_FILE_SET_LOG);
            // IFile.create fails when the resource already exists, so an earlier log is removed
            // first.
            if (file.exists())
                file.delete(true, new NullProgressMonitor());

            StringBuffer buffer = new StringBuffer();
            for (IResource res : files) {
                // The portable form always uses '/' separators, so Path.fromPortableString in
                // readFileSetLog restores the same path on any OS.
                String line = res.getProjectRelativePath().toPortableString();
                // Separators go only between entries, so there is no trailing newline; for example
                // src/main.c and include/a.h are written as "src/main.c\ninclude/a.h".
                if (buffer.length() > 0)
                    buffer.append("\n");

                buffer.append(line);
            }

            // getBytes uses the platform default charset, which is also what the InputStreamReader
            // in readFileSetLog uses to decode it.
            file.create(new ByteArrayInputStream(buffer.toString().getBytes()),
                    true, new NullProgressMonitor());

            // Unless the wizard uses simple pages, the project manager looks up this project's
            // project file and loads it through getProject; the returned object is not kept here.
            if (!wizard.getSimplePages()) {
                ProjectManager projectManager = PEApi.getDefault().getProjectManager();
                IFile projectFile = projectManager.findPEProjectFile(project);
                projectManager.getProject(projectFile);
            }

        } catch (CoreException e) {
        }
    }

    /**
     * Returns null when there is no log or reading fails with a CoreException or IOException. It
     * returns a possibly empty array when the log could be read.
     */
    IResource[] readFileSetLog(IProject project) {

        IFile file = project.getFile(GENERATED_FILE_SET_LOG);
        if (file == null || !file.exists())
            return null;

        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader lineReader = null;
        try {
            ArrayList<IResource> result = new ArrayList<IResource>();

            stream = file.getContents();
            reader = new InputStreamReader(stream);
            lineReader = new BufferedReader(reader);
            String line = lineReader.readLine();
            while (line != null) {

                // Entries whose file has since been deleted or renamed are dropped without notice.
                IFile generatedFile = project.getFile(Path.fromPortableString(line));
                if (generatedFile != null && generatedFile.exists())
                    result.add(generatedFile);

                line = lineReader.readLine();
            }

            return result.toArray(new IResource[0]);

        } catch (CoreException e1) {
        } catch (IOException e) {
        } finally
        {
            // Only the innermost stream is closed. The readers wrapped around it hold no other
            // resource, so closing it releases the file.
            if (stream != null)
            {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when one of the catch blocks above ran.
        return null;
    }

    /**
     * Replays the wizard's choices to find the files it would generate. Each UI choice is expanded
     * into concrete possibilities on top of the best path found so far. The remaining defaults are
     * filled in and applied to the UI, so conditions evaluate as if the user had picked that path.
     * Paths whose project type differs from the project's are skipped. The rest are scored by
     * getCompatiblePoints, and the highest scorer becomes the base for the next choice. File
     * destinations from every path are collected and resolved at the end.
     */
    private IResource[] getGeneratedFileSetInternal(IProject project) throws IOException {

        // Projects without managed build info yield null, and getGeneratedFileSet passes that on.
        IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project, true);
        if (buildInfo == null || buildInfo.getManagedProject() == null)
            return null;

        IProjectType currentProjectType = buildInfo.getManagedProject().getProjectType();
        WizardUI ui = getWizardUI();
        // This queue is consumed from the front. generateRemainingDefaults receives what is left
        // of it, so defaults are only generated for choices that are still to come.
        LinkedList<UIPossibility> uiPossibilities = ui.getInitialPossibilities();
        // Sorted by path with no duplicates; key and value are always the same string.
        TreeMap<String, String> allFiles = new TreeMap<String, String>();

        // Starts with no choices and is replaced by the winning possibility of each round, so
        // later choices build on earlier winners.
        Possibility selectedPath = new Possibility();

        while (!uiPossibilities.isEmpty()) {

            // Reset for each UI choice, so scores are compared only among the alternatives of that
            // one choice.
            int compatiblePoints = Integer.MIN_VALUE;

            UIPossibility uiPoss = uiPossibilities.getFirst();
            uiPossibilities.removeFirst();

            ArrayList<Possibility> possibilities = new ArrayList<Possibility>();
            ui.generatePossibility(selectedPath, possibilities, uiPoss);

            for (Possibility currentPath : possibilities) {

                // Defaults are filled into a copy, so a possibility kept as selectedPath keeps
                // only the choices made explicitly so far.
                Possibility currentDefaultPath = new Possibility(currentPath);
                ui.generateRemainingDefaults(currentDefaultPath, uiPossibilities);
                // Sets the UI state that evaluateConditionID and the variable scope read for the
                // rest of this iteration.
                ui.apply(currentDefaultPath);

                try {
                    // The continue statements below still pass through the finally block, so this
                    // scope is always left again.
                    variables.enterNestedScope(wizardInfo.getVariables());
                    // Adds the destination of every non-folder file operation of every group,
                    // whatever the group's condition, evaluated with this path's variables.
                    complementWithPossibleFileGroups(allFiles);

                    try {
                        // Throws when no configuration is enabled under this path; that path is
                        // then skipped like a type mismatch.
                        String projectType = calculateProjectType();
                        // Skip any project type not matching with our
                        // project's selected project type
                        if (!projectType.equals(currentProjectType.getBaseId()))
                            continue;
                    } catch (WizardException e) {
                        continue;
                    }

                    int points = getCompatiblePoints(ui, buildInfo);
                    LinkedList<IResource> tempResources = new LinkedList<IResource>();

                    // Only groups enabled under this path count here, and only files that actually
                    // exist in the project are added to the collected set.
                    LinkedList<String> fileGroups = getGeneratedFiles();
                    for (String file : fileGroups) {

                        IPath path = Path.fromOSString(file);
                        IResource res = project.findMember(path);
                        if (res != null) {
                            tempResources.add(res);
                            if (!allFiles.containsKey(file))
                                allFiles.put(file, file);
                        }
                    }

                    // The comparison is strictly greater, and the starting value is
                    // Integer.MIN_VALUE, so the first possibility is always taken and on a tie the
                    // earlier one stays. For example, scores 3, 5 and 5 select the second
                    // possibility.
                    if (points > compatiblePoints)
                    {
                        compatiblePoints = points;
                        selectedPath = currentPath;
                    }

                } catch (WizardException e) {
                    e.printStackTrace();
                } catch (BuildException e) {
                    e.printStackTrace();
                } finally {
                    variables.leaveNestedScope();
                }
            }
        }

        LinkedList<IResource> tempResources = new LinkedList<IResource>();

        // Paths are resolved in sorted order, so the result follows the sorted path strings rather
        // than the order the groups were evaluated in.
        for (String file : allFiles.values())
        {
            IPath path = Path.fromOSString(file);
            IResource res = project.findMember(path);
            if (res != null)
                tempResources.add(res);
            else
            {
                // The file may not be at the expected path, e.g. under a
                // configuration specific folder, so search the project
                // for a resource with the same name
                String fileName = path.lastSegment();
                // The visitor returns the first non-derived resource with that name in the order
                // accept walks the project.
                ResourceVisitor visitor = new ResourceVisitor(fileName);
                try {
                    project.accept(visitor);
                } catch (CoreException e) {
                    e.printStackTrace();
                }
                if (visitor.res != null)
                    tempResources.add(visitor.res);
            }
        }

        return tempResources.toArray(new IResource[0]);
    }

    /**
     * Unlike getGeneratedFiles, this ignores group conditions, so every possible destination is
     * collected. An evaluation failure prints the stack trace and stops adding for the remaining
     * operations, and the paths already added are kept.
     */
    private void complementWithPossibleFileGroups(TreeMap<String, String> result) {
        try {
            Vector<FileGroup> groups = wizardInfo.getFileGroups();
            for (FileGroup group : groups) {
                Vector<FileCreationOp> fileOps = group.getFileOps();
                for (FileCreationOp op : fileOps) {

                    String destPath = variables.evaluateString(op.destPath);
                    if (!op.isFolder) {
                        if (!result.containsKey(destPath))
                            result.put(destPath, destPath);
                    }
                }
            }
        } catch (WizardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches a resource tree for the first resource whose name equals the given file name.
     */
    private final class ResourceVisitor implements IResourceVisitor {

        private final String fileName;
        /**
         * Holds the first match. Once it is set, visit returns false for every later resource, so
         * the rest of the walk does not descend any further.
         */
        public IResource res = null;
        private ResourceVisitor(String fileName) {
            this.fileName = fileName;
        }
        public boolean visit(IResource resource) throws CoreException {
            // Returning false prunes the subtree, so a derived folder and everything below it are
            // never searched. For example, a copy of main.c inside a derived build folder is not
            // picked.
            if (resource.isDerived() || res != null)
                return false;

            // The comparison is exact and case-sensitive, and a folder with the same name matches
            // as well.
            if (resource.getName().equals(fileName))
                res = resource;

            return true;
        }
    }

    /**
     * Returns the evaluated destinations of the non-folder operations in enabled groups, in group
     * order and without duplicates. List.contains makes the check linear in the number collected
     * so far.
     */
    private LinkedList<String> getGeneratedFiles() throws WizardException {

        LinkedList<String> createdFiles = new LinkedList<String>();
        Vector<FileGroup> groups = wizardInfo.getFileGroups();
        WizardUI ui = getWizardUI();
        for (FileGroup group : groups) {

            // Without a UI every group counts as enabled.
            if (ui != null && !ui.evaluateConditionID(group.getConditionID()))
                continue;

            Vector<FileCreationOp> fileOps = group.getFileOps();
            for (FileCreationOp op : fileOps) {

                String destPath = variables.evaluateString(op.destPath);
                if (!op.isFolder && !createdFiles.contains(destPath)) {
                    createdFiles.add(destPath);
                }
            }
        }
        return createdFiles;
    }

    /**
     * Scores how well the wizard's enabled configurations match the existing project. Each project
     * configuration whose name equals an enabled configuration's evaluated name adds 1, and
     * matchingSettings adds points for each settings group that configuration lists. For example,
     * enabled Debug and Release both exist, each with a group matching 3 options, so the score is
     * 2 + 6 = 8. A project with no configurations scores 0.
     */
    private int getCompatiblePoints(WizardUI ui, IManagedBuildInfo buildInfo) throws WizardException, BuildException {

        WizardInfo.CWConfiguration [] cwConfigs = wizardInfo.getConfigurations();
        IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
        if (configs == null || configs.length == 0)
            return 0;

        int points = 0;

        for (WizardInfo.CWConfiguration cwConfig : cwConfigs)
        {
            // The scope is entered before the condition check, so the continue statements below
            // also leave it through the finally block.
            variables.enterNestedScope(cwConfig.getVariables());
            try {
                if (ui != null && !ui.evaluateConditionID(cwConfig.getConditionID()))
                    continue;

                String newConfigName = variables.evaluateString(cwConfig.getConfigurationName());

                IConfiguration currentCfg = null;

                // Every configuration with an equal name adds a point, and currentCfg ends up as
                // the last of them.
                for (IConfiguration config : configs) {
                    if (config.getName().equals(newConfigName)) {
                        currentCfg = config;
                        // There should only be one matching configuration name
                        points++;
                    }
                }

                // Settings are only scored for configurations that exist in the project.
                if (currentCfg == null)
                    continue;

                String[] buildSettingIDs = cwConfig.getBuildSettingsGroupIDs();
                for (String settingsID : buildSettingIDs)
                {
                    SettingsGroup settings = wizardInfo.getBuildSettings(settingsID);
                    // Unknown group ids are ignored here, whereas createConfigurations throws for
                    // them.
                    if (settings != null)
                        points += matchingSettings(settings, currentCfg);
                }
            }
            finally
            {
                variables.leaveNestedScope();
            }
        }
        return points;
    }

    /**
     * Mirrors applySettings but only counts. One point is given for each option whose current
     * value already looks like what the group would have written, and nested and referenced groups
     * are scored recursively with the same rules.
     */
    private int matchingSettings(SettingsGroup settings, IConfiguration currentCfg) throws WizardException, BuildException {

        int points = 0;
        String conditionID = settings.getConditionID();
        WizardUI ui = getWizardUI();
        // A false condition gives 0 points. The scope is only entered inside this branch, so the
        // finally block is only reached after it was entered.
        if (ui == null || ui.evaluateConditionID(conditionID))
        {
            variables.enterNestedScope(settings.getVariables());

            try {
                ArrayList<ApplySetting> applySettings = settings.getApplySettings();
                ITool[] tools = currentCfg.getTools();
                for (ApplySetting setOption : applySettings) {
                    // Nested settings group
                    if (setOption.getType() == ApplySetting.TYPE_GROUP)
                    {
                        points += matchingSettings(setOption.getSubSettings(), currentCfg);
                        continue;
                    }
                    // Reference to another settings group
                    else if (setOption.getType() == 10001)
                    {
                        String ref = setOption.getStringValue();
                        SettingsGroup setGroup = wizardInfo.getBuildSettings(ref);
                        if (setGroup != null)
                            points += matchingSettings(setGroup, currentCfg);

                        continue;
                    }

                    String settingID = setOption.getSettingID();
                    ArrayList<IOption> foundOptions = new ArrayList<IOption>();
                    for (ITool tool : tools) {
                        // Looked up by superclass id in every tool and in the toolchain, the same
                        // way applySettings finds the options it writes.
                        IOption option = tool.getOptionBySuperClassId(settingID);
                        if (option != null)
                            foundOptions.add(option);
                    }

                    IToolChain toolchain = currentCfg.getToolChain();
                    if (toolchain != null)
                    {
                        IOption option = toolchain.getOptionBySuperClassId(settingID);
                        if (option != null)
                            foundOptions.add(option);
                    }

                    // An option that is not found contributes nothing; applySettings logs a
                    // warning in the same case.
                    if (foundOptions.isEmpty())
                    {
                        continue;
                    }

                    String stringValue = variables.evaluateString(setOption.getStringValue());
                    for (IOption option: foundOptions) {
                        String currentValue;
                        switch (option.getValueType())
                        {
                            case IOption.BOOLEAN:
                                // Only the exact lowercase "true" counts as true, so a value of
                                // "TRUE" is compared as false.
                                if (option.getBooleanValue() == stringValue.equals("true"))
                                    points++;
                                break;
                            case IOption.STRING:
                            case IOption.ENUMERATED:
                                currentValue = option.getStringValue();
                                // Check the mode for String Options
                                if (currentValue != null)
                                {
                                    // Each check reverses the matching mode in applySettings. Mode
                                    // 1, a plain replacement there, is checked for equality; modes
                                    // 2 and 3 check for a suffix or prefix; modes 4 and 5 check
                                    // the same with a space separator. For example, a current
                                    // value of "-O2 -g" with mode 4 and value "-g" ends with " -g"
                                    // and scores 1. Any other mode scores nothing.
                                    switch (setOption.getMode())
                                    {
                                        case 1:
                                            points += currentValue.equals(stringValue) ? 1 : 0; break;
                                        case 2:
                                            points += currentValue.endsWith(stringValue) ? 1 : 0; break;
                                        case 3:
                                            points += currentValue.startsWith(stringValue) ? 1 : 0; break;
                                        case 4:
                                            points += currentValue.endsWith(" " + stringValue) ? 1 : 0; break;
                                        case 5:
                                            points += currentValue.startsWith(stringValue + " ") ? 1 : 0; break;
                                    }
                                }
                                break;
                            case IOption.STRING_LIST:
                            case IOption.INCLUDE_PATH:
                            case IOption.PREPROCESSOR_SYMBOLS:
                            case IOption.LIBRARIES:
                            case IOption.OBJECTS:
                            case IOption.INCLUDE_FILES:
                            case IOption.LIBRARY_PATHS:
                            case IOption.LIBRARY_FILES:
                            case IOption.MACRO_FILES:
                            {
                                // The values are filtered by condition, evaluated and quoted just
                                // as applySettings would write them, so they are compared in the
                                // same form.
                                String[] listValue = getOptionValueArray(setOption);

                                // For String List Options only the append mode is checked:
                                // count the values that exist in the list
                                if (setOption.getMode() == 2)
                                {
                                    String[] currentList = option.getBasicStringListValue();
                                    if (currentList != null)
                                    {
                                        List<String> currentValues = Arrays.asList(currentList);
                                        for (String s : listValue)
                                        {
                                            if (currentValues.contains(s))
                                                points++;
                                        }
                                    }
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
            finally
            {
                variables.leaveNestedScope();
            }
        }
        return points;
    }

    /**
     * Prefers the wizard's UI and otherwise returns the scope's UI, which may be null.
     */
    private WizardUI getWizardUI() {
        if (wizard != null)
            return wizard.getUI();

        return variables.ui;
    }

    /**
     * Returns the project type of the first enabled configuration. Later enabled configurations
     * with a different type are only logged. For example, configurations of type X, a disabled
     * one, and one of type Y give X, plus one error naming X and Y. No enabled configuration
     * throws.
     */
    private String calculateProjectType() throws WizardException {
        String projectType = null;

        WizardInfo.CWConfiguration [] cwConfigs = wizardInfo.getConfigurations();
        WizardUI ui = getWizardUI();

        for (WizardInfo.CWConfiguration cwConfig : cwConfigs)
        {
            variables.enterNestedScope(cwConfig.getVariables());
            try {

                if (ui != null && !ui.evaluateConditionID(cwConfig.getConditionID()))
                    continue;

                String configProjectType = cwConfig.getProjectType();
                if (projectType == null)
                    projectType = configProjectType;
                else if (!(projectType.equals(configProjectType)))
                {
                    String msg = Messages
                    .getString(
                            "NewProjectCreator_multiProjType", new Object[] { projectType, configProjectType }); //$NON-NLS-1$
                    Logger.logError(msg, null);
                }
            }
            finally
            {
                variables.leaveNestedScope();
            }
        }

        if (projectType == null)
            throw new WizardException(Messages.getString("NewProjectCreator_wizardException1", null)); //$NON-NLS-1$

        return projectType;
    }

    /**
     * Creates one project when the description has no multi-project entries or there is no UI.
     * Otherwise it creates one project for each create-project entry across all multi-project
     * entries, in order, and returns the array, where a failed project leaves a null slot.
     */
    public IProject[] createProjects(IProgressMonitor monitor) throws CoreException {

        WizardUI ui = getWizardUI();
        ArrayList<MultiProject> mps = wizardInfo.getMultiProjects(ui);
        if (mps.size() == 0 || ui == null)
        {
            // An existing array is reused as it is and only slot 0 is written.
            if (newProjects == null)
                newProjects = new IProject[1];

            newProjects[0] = createProject(0, monitor, null);
        }
        else
        {
            // The first pass only counts to size the array. getCreateProjects is called again
            // below, so it has to return the same lists both times for the indexes to line up.
            int count = 0;
            for (MultiProject mp : mps)
            {
                ArrayList<CreateProject> list = mp.getCreateProjects(ui);
                count += list.size();
            }

            // The array is reallocated only when the total changes.
            if (newProjects == null ||
                    newProjects.length != count)
                newProjects = new IProject[count];

            // Each created project gets its own slot, counted across all entries.
            count = 0;
            for (MultiProject mp : mps)
            {
                ArrayList<CreateProject> list = mp.getCreateProjects(ui);
                for (int i = 0; i < list.size(); i++) {
                    // createProject returns null on failure, so the slot stays null and the
                    // remaining projects are still created.
                    newProjects[count] = createProject(count, monitor, list.get(i));
                    count++;
                }
            }
        }

        return newProjects;
    }

    /**
     * Creates one project inside the description's variable scope. Any exception after the
     * resource exists is logged and reported through StatusManager, the partly built project is
     * force-deleted with its contents, and null is returned; a CoreException from that delete
     * propagates to the caller. The steps run in the order the build system needs: nature, build
     * info, managed project, files, configurations, then saving.
     */
    private IProject createProject(int idx, IProgressMonitor monitor, CreateProject overrideSettings) throws CoreException {
        IProject newProject = null;

        variables.enterNestedScope(wizardInfo.getVariables());

        try {

            String projName = null;
            // Only an override supplies a name; otherwise null is passed on to the wizard's handle
            // lookup.
            if (overrideSettings != null)
                projName = variables.evaluateString(overrideSettings.getProjectName());

            newProject = createProjectResource(idx, projName, monitor);

            IManagedProject newManagedProject = null;
            IManagedBuildInfo info = null;
            try {
                // The two ticks match the two units that addNature begins its task with.
                addNature(newProject, new SubProgressMonitor(monitor, 2));
            } catch (CoreException e) {
                // Rewrapped with a localized message; it then ends up in one of the handlers
                // below, which delete the project.
                throw new WizardException(Messages.getString(
                        "NewProjectCreator_coreException1", new Object[] {e.getMessage() })); //$NON-NLS-1$
            }

            // got to initialize the info
            info = ManagedBuildManager.createBuildInfo(newProject);
            // Evaluated against the current UI state, and it has to name a registered project type
            // or the project is discarded.
            String projTypeStr = calculateProjectType();
            IProjectType parent = ManagedBuildManager.getProjectType(projTypeStr);
            if (parent == null) {
                throw new WizardException(Messages.getString("NewProjectCreator_typeNotFound", new Object[] { projTypeStr })); //$NON-NLS-1$
            }
            // When no managed project is returned, files and configurations are skipped, but the
            // build info is still marked valid and saved below.
            newManagedProject = ManagedBuildManager.createManagedProject(newProject, parent);

            if (newManagedProject != null) {
                // copy files first
                Set<String> allFiles = createFileGroups(newProject, overrideSettings, monitor);

                IConfiguration[] newConfigs = createConfigurations(newProject, newManagedProject, allFiles, overrideSettings);
                // A project without any configuration counts as a failure and is deleted.
                if (newConfigs.length == 0)
                    throw new WizardException(Messages.getString("NewProjectCreator_wizardException2", //$NON-NLS-1$
                            null));

                ManagedBuildManager.setNewProjectVersion(newProject);
                try {
                    // The first enabled binary parser id is used, with a fixed id when none is
                    // enabled. The chosen id is registered through desc.create under the scanner
                    // info provider extension point.
                    String binParser = getBinaryParser();
                    if (binParser == null)
                        binParser = "org.eclipse.cdt.managedbuilder.core.ManagedBuildManager";

                    ICDescriptor desc = CCorePlugin.getDefault().getCProjectDescription(newProject, true);

                    desc.create("org.eclipse.cdt.core.ScannerInfoProvider", binParser);

                }
                catch (CoreException exc) {
                    throw new WizardException(
                            Messages.getString("NewProjectCreator_coreException2", //$NON-NLS-1$
                                    new Object[] { exc.getLocalizedMessage() }));
                }
            }
            monitor.subTask(Messages.getString(
                    "NewProjectCreator_saveOptions", null)); //$NON-NLS-1$
            // Marked valid before the forced save, so the saved state is the completed one.
            if (info != null)
                info.setValid(true);

            ManagedBuildManager.saveBuildInfo(newProject, true);

            // Contributors run after the build info is saved. A failure in one is only logged and
            // neither stops the others nor fails the project.
            for (IContributor contributor : wizardInfo
                    .getContributors(getWizardUI())) {
                try {
                    contributor.projectWasCreated(newProject, getWizardUI(),
                            wizardInfo);
                } catch (Exception e) {
                    Logger.logError(e.getLocalizedMessage(), e);
                }
            }

            // Only reached on success; the failure paths return before this.
            monitor.done();

        } catch (CoreException e) {
            Logger.logError(e.getLocalizedMessage(), e);
            StatusManager.getManager().handle(e, "com.lorridor.core.ide.newprojectwizard");
            // delete(true, ...) forces removal even when resources are out of sync with the file
            // system.
            if (newProject != null)
                newProject.delete(true, new NullProgressMonitor());
            return null;
        } catch (BuildException e) {
            Logger.logError(e.getLocalizedMessage(), e);
            StatusManager.getManager().handle(
					new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard", e.getMessage()));
            if (newProject != null)
                newProject.delete(true, new NullProgressMonitor());
            return null;
        } catch (IOException e) {
            Logger.logError(e.getLocalizedMessage(), e);
            StatusManager.getManager().handle(
					new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard", e.getMessage()));
            if (newProject != null)
                newProject.delete(true, new NullProgressMonitor());
            return null;
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage(), e);
            StatusManager.getManager().handle(
					new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard", e.getMessage()));
            if (newProject != null)
                newProject.delete(true, new NullProgressMonitor());
            return null;
        }
        finally
        {
            variables.leaveNestedScope();
        }

        // Reached only on success, because every catch returns null.
        return newProject;
    }

    private IProject createProjectResource(int idx, String projName, IProgressMonitor monitor) throws CoreException {
        IProject newProjectHandle = null;

        try {
            // A wizard that cannot supply a handle throws UnsupportedOperationException, which
            // becomes a CoreException here and so triggers the cleanup in createProject.
            newProjectHandle = wizard.getProjectHandle(projName);
        } catch (UnsupportedOperationException e) {
            throw new CoreException(
					new Status(Status.ERROR, "com.lorridor.core.ide.newprojectwizard",
                            Status.OK, e.getMessage(), null));
        }

        IPath defaultPath = Platform.getLocation();
        IPath newPath = wizard.getLocationPath();
        // A location equal to the workspace default is passed on as null.
        if (defaultPath.equals(newPath))
            newPath = null;

        String ccNatureConditionId = wizardInfo.getCCNatureCondition();

        // The C++ nature is added only when a condition id is given and it evaluates true.
        boolean addCCNature = ccNatureConditionId != null && getWizardUI().evaluateConditionID(ccNatureConditionId);
        // The handle, the slot index and the shared array go to a static helper in another
        // package, which creates the project at the given location and adds the C++ nature when
        // requested.
        return com.lorridor.derivative.npw.NewProjectCreator.createProjectResource(idx, newProjectHandle, newProjects, newPath, addCCNature, "versionGenerated", monitor); //$NON-NLS-1$

    }

    /**
     * Copies, links or creates every file and folder operation of the enabled groups. Groups from
     * the override replace the description's groups entirely rather than being merged with them.
     * The method returns the destinations of files whose content was written, which excludes
     * folders and links. Every non-folder operation, linked or not, is written to the
     * generated-file log at the end.
     */
    public HashSet<String> createFileGroups(
            IProject newProject,
            CreateProject overrideSettings,
            IProgressMonitor monitor)
    throws WizardException, CoreException, IOException
    {
        // Tracing to standard output is turned on by the debug option formed from the plug-in's
        // symbolic name plus "/settings", set to true in any letter case.
        String debugOption = Platform.getDebugOption(NewProjectWizardPlugin.getDefault().getBundle().getSymbolicName() + "/settings");
        boolean trace = "TRUE".equalsIgnoreCase(debugOption);

        HashSet<String> createdFiles = new HashSet<String>();
        Bundle bundle = Platform.getBundle(wizardInfo.getExtensionName());
        ArrayList<IResource> generatedFiles = new ArrayList<IResource>();
        Vector<FileGroup> groups = wizardInfo.getFileGroups();
        if (overrideSettings != null && overrideSettings.getFileGroups() != null)
            groups = overrideSettings.getFileGroups();
        WizardUI ui = getWizardUI();
        for (FileGroup group : groups) {

            if (ui != null && !ui.evaluateConditionID(group.getConditionID()))
                continue;
            if (trace)
                System.out.println("createFileGroup " + " condition id:" + group.getConditionID());

            Vector<FileCreationOp> fileOps = group.getFileOps();
            for (FileCreationOp op : fileOps) {
                if (trace)
                    System.out.println("\t source Path: " + op.srcPath + " dest Path: " + op.destPath);
                String destPath = variables.evaluateString(op.destPath);
                if (op.isFolder) {
                    // An absolute-path folder is created on the file system with mkdirs, outside
                    // the workspace API, and its result is not checked.
                    if (op.absolutePath) {
                        File file = new File(destPath);
                        file.mkdirs();
                    } else {
                        IFolder folder = newProject.getFolder(destPath);
                        // Forced and local; IFolder.create throws when the folder already exists,
                        // which fails the whole project.
                        folder.create(true, true, monitor);
                    }
                } else {
                    String srcPath = variables.evaluateString(op.srcPath);
                    // A workspace handle is made even for absolute-path operations, and it is
                    // logged as generated, although that content is written through java.io below.
                    IFile f = newProject.getFile(destPath);

                    // Creates any absent parent folders top-down, for example a and then a/b for
                    // a/b/c.txt.
                    ensureParentFolderExist(f, monitor, op.isLinked);

                    if (op.isLinked) {
                        IPath fPath = new Path(srcPath);

                        // REPLACE lets an existing link be replaced; the source path is used
                        // without checking that it exists.
                        f.createLink(fPath, IResource.REPLACE, monitor);
                    } else {

                        InputStream stream = null;
                        try {
                            Path path= new Path(srcPath);
                            // The source is looked up relative to the contributing bundle first.
                            // An IOException there, such as a file not found in the bundle, falls
                            // through to opening the same path on the file system, and a
                            // FileNotFoundException from that propagates.
                            stream = FileLocator.openStream(bundle, path, false);
                        } catch (IOException e) {
                        }
                        if (stream == null)
                            stream = new FileInputStream(srcPath);
                        if (stream != null) {
                            if (op.findReplace != null && op.findReplace.length > 0) {
                                // The returned stream holds the whole rewritten content in memory,
                                // and processFindReplace closes the original stream.
                                stream = processFindReplace(stream, op.findReplace);
                            }

                            if (op.absolutePath) { // file system operation
                                try {
                                    // Copied one byte at a time through a buffer. Any failure is
                                    // only logged with the destination path, and that path is
                                    // still added to the returned set.
                                    FileOutputStream fstream = new FileOutputStream(destPath);
                                    BufferedOutputStream out = new BufferedOutputStream(fstream);
                                    int nextChar;
                                    while ((nextChar = stream.read()) != -1) {
                                        out.write(nextChar);
                                    }

                                    out.flush();
                                    out.close();
                                } catch (Exception e) {
                                    Logger.logError(Messages.getString("NewProjectCreator_logError4", null)+":"+destPath, e);
                                }
                            } else // workspace operation
                                f.create(stream, true, monitor);

                            // Closes the source stream, or the in-memory stream from
                            // processFindReplace.
                            stream.close();
                            createdFiles.add(destPath);
                        }
                    }
                    generatedFiles.add(f);
                }
            }
        }
        // Written once after all groups, so a failure part way through leaves no log; this call
        // uses the wizard.
        writeFileSetLog(newProject, generatedFiles.toArray(new IResource[0]));
        return createdFiles;
    }

    /**
     * Creates the parent chain top-down by recursing to the outermost folder first. The parent of
     * a non-project resource is then a folder, which makes the cast valid. The project itself is
     * never created here.
     */
    private void ensureParentFolderExist(IResource res, IProgressMonitor monitor, boolean isLinked) throws CoreException {
        IContainer c = res.getParent();
        if (c.getType() != IResource.PROJECT) {
            ensureParentFolderExist(c, monitor);
            if (!c.exists()) {
                ((IFolder) c).create(true, true, monitor);
            }
        }
    }

    /**
     * Convenience form used for the recursion on ancestors.
     */
    private void ensureParentFolderExist(IResource res, IProgressMonitor monitor) throws CoreException {
        ensureParentFolderExist(res, monitor, false);
    }

    /**
     * Works line by line and ends every output line with "\n", including the last one, so CRLF
     * input comes out as LF. Rules apply in list order, each on the result of the one before.
     * Condition results, evaluated find strings and replacements are each computed only once.
     * The given stream is read to its end and closed.
     */
    public InputStream processFindReplace(InputStream stream, FindReplace[] frList) throws WizardException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader bf = new BufferedReader(new InputStreamReader(stream));
        // Caches keyed by condition id, raw find string and raw replacement string, so repeated
        // rules cost one evaluation each.
        Map<String, Boolean> conditions = new HashMap<String, Boolean>();
        Map<String, String> findStrs = new HashMap<String, String>();
        Map<String, String> replStrs = new HashMap<String, String>();
        WizardUI ui = getWizardUI();

        Set<Character> firstCharSet = new HashSet<Character>();
        // A regular expression can match a line without its first character, so with any regular
        // expression rule every line is tried.
        boolean tryEveryLine = false;

        // Pre-compute some of the data to avoid repetitive calculations
        // for each line in the file
        for (FindReplace fr : frList) {
            // Every find string is evaluated up front, including those of rules whose condition
            // turns out false; replacements are evaluated later, on first use.
            String findStr = variables.evaluateString(fr.find);
            findStrs.put(fr.find, findStr);
            firstCharSet.add(findStr.charAt(0));
            // Turns the first-character filter off for the whole file as soon as one rule is a
            // regular expression.
            tryEveryLine |= fr.regexp;
        }

        // A line containing none of these first characters cannot contain any plain find string, so
        // it is copied without trying the replacements. For example, with only "foo", the line "bar"
        // is skipped.
        Character[] firstChars = firstCharSet.toArray(new Character[firstCharSet.size()]);

        try {
            String line = bf.readLine();
            while (line != null) {

                boolean mayNeedReplace = tryEveryLine;
                for (Character ch: firstChars)
                {
                    // Assumes single chars and not surrogate pairs
                    if (line.indexOf(ch.charValue()) >= 0)
                    {
                        mayNeedReplace = true;
                        break;
                    }
                }

                if (mayNeedReplace)
                {
                    // The line contains the first char of some search string, so try the replacements
                    for (FindReplace fr : frList) {
                        // Evaluated without a null check on the UI, so files with find-replace
                        // rules need a UI.
                        Boolean doIt = conditions.get(fr.conditionId);
                        if (doIt == null) {
                            doIt = ui.evaluateConditionID(fr.conditionId);
                            conditions.put(fr.conditionId, doIt);
                        }

                        if (doIt) {

                            String findStr = findStrs.get(fr.find);
                            assert (findStr != null) : "This is guaranteed above"; //$NON-NLS-1$

                            // Cache evaluated replacement strings
                            String replaceStr = replStrs.get(fr.replaceWith);
                            if (replaceStr == null) {
                                replaceStr = variables.evaluateString(fr.replaceWith);
                                replStrs.put(fr.replaceWith, replaceStr);
                            }

                            if (fr.regexp)
                            {
                                // The regular expression replacement is done only
                                // if no variables remain in the replacement string

                                if (replaceStr.indexOf("${") == -1)
                                {
                                    // The find string is used as a regular-expression pattern, and
                                    // $ and backslash in the replacement have group-reference
                                    // meaning.
                                    line = line.replaceAll(findStr, replaceStr);
                                }
                            }
                            else
                                line = line.replace(findStr, replaceStr);
                        }
                    }
                }
                buffer.append(line);
                // Every line, the last one included, ends with "\n".
                buffer.append("\n"); //$NON-NLS-1$
                line = bf.readLine();
            }
            bf.close();
        } catch (IOException e) {
            throw new WizardException("Error doing find and replace", e); //$NON-NLS-1$
        }

        // Encoded with the platform default charset, the same one the reader above used to decode.
        return new ByteArrayInputStream(buffer.toString().getBytes());
    }

    // Return all the configurations created
    private IConfiguration[] createConfigurations(IProject newProject,
            IManagedProject project, Set<String> allFiles,
            CreateProject overrideSettings)
    throws WizardException, BuildException, CoreException {

        // Configurations from the override replace the description's list when the override has at
        // least one; the override's list has to be non-null.
        WizardInfo.CWConfiguration [] cwConfigs = wizardInfo.getConfigurations();
        if (overrideSettings != null && overrideSettings.getConfigurations().size() > 0)
            cwConfigs = overrideSettings.getConfigurations().toArray(new WizardInfo.CWConfiguration[overrideSettings.getConfigurations().size()]);
        WizardUI ui = getWizardUI();
        for (WizardInfo.CWConfiguration cwConfig : cwConfigs) {
            // Entered before the condition check, so configurations skipped by continue still
            // leave the scope in the finally block.
            variables.enterNestedScope(cwConfig.getVariables());
            try {
                if (ui != null && !ui.evaluateConditionID(cwConfig.getConditionID()))
                    continue;

                // Each configuration uses its own project type, which need not equal the managed
                // project's type.
                IProjectType projectType = ManagedBuildManager.getProjectType(cwConfig.getProjectType());
                if (projectType == null)
                    throw new WizardException(Messages.getString(
                            "NewProjectCreator_cantLocateType", new Object[] { cwConfig.getProjectType() })); //$NON-NLS-1$
                IConfiguration config = projectType.getConfiguration(cwConfig.getConfigurationID());
                if (config == null)
                    throw new WizardException(Messages.getString(
                            "NewProjectCreator_wizardException6", new Object[] {cwConfig.getConfigurationID(), cwConfig.getProjectType() })); //$NON-NLS-1$

                int id = ManagedBuildManager.getRandomNumber();
                // A random number after the template id keeps ids apart when one template is used
                // more than once; for example template id t.debug and 12345 give t.debug.12345.
                IConfiguration newConfig = project.createConfiguration(config, config
                        .getId().concat(".").concat(String.valueOf(id))); //$NON-NLS-1$

                if (cwConfig.getArtifactName() != null) {
                    String newArtifactName = variables.evaluateString(cwConfig.getArtifactName());
                    // "${ProjName}" is replaced after the variable evaluation, using the managed
                    // project's default artifact name.
                    newArtifactName = WizardUtils.replaceVariableWithValue(newArtifactName, "${ProjName}", project.getDefaultArtifactName());
                    newConfig.setArtifactName(newArtifactName);
                } else
                    // The default would be the name of the project
                    newConfig.setArtifactName(newProject.getName());

                // A null evaluated name keeps the name copied from the template.
                String newConfigName = variables.evaluateString(cwConfig.getConfigurationName());
                if (newConfigName != null) {
                    newConfig.setName(newConfigName);
                }

                String[] buildSettingIDs = cwConfig.getBuildSettingsGroupIDs();
                for (String settingsID : buildSettingIDs)
                {
                    SettingsGroup settings = wizardInfo.getBuildSettings(settingsID);
                    if (settings == null)
                        throw new WizardException(Messages.getString(
                                "NewProjectCreator_wizardException7", new Object[] { settingsID })); //$NON-NLS-1$
                    // The description's group is applied first and an override group with the same
                    // id on top of it, so the override wins in replace modes and adds to the
                    // result in append modes.
                    applySettings(newConfig, settings);

                    if (overrideSettings != null && overrideSettings.getBuildSettings(settingsID) != null)
                        applySettings(newConfig, overrideSettings.getBuildSettings(settingsID));
                }

                WizardInfo.CWConfiguration.LaunchConfigRef[] launchConfigIDs = cwConfig.getLaunchSettingsIDs();
                for (WizardInfo.CWConfiguration.LaunchConfigRef launchConfig : launchConfigIDs) {
                    // Null references are skipped; the condition is checked without a null check
                    // on the UI.
                    if (launchConfig == null || !ui.evaluateConditionID(launchConfig.getConditionID()))
                        continue;

                    SettingsGroup settings = wizardInfo.getLaunchConfigSettings(launchConfig.id);
                    if (settings == null)
                        throw new WizardException(Messages.getString(
                                "NewProjectCreator_wizardException8", new Object[] { launchConfig.id })); //$NON-NLS-1$

                    String launchBaseName = variables.evaluateString(launchConfig.baseName);
                    // Runs after the artifact name and settings are set, so the program path
                    // written into the launch configuration uses them.
                    createLaunchConfiguration(newProject, settings, overrideSettings, newConfig, launchBaseName, launchConfig.exeLaunchName, launchConfig.launchType);
                }

                Vector<String> fileSetIDs = cwConfig.getFileSetIDs();
                HashSet<String> allConfigFiles = new HashSet<String>();

                for (String fileSetID : fileSetIDs) {
                    FileSet fileSet = wizardInfo
                    .getConfigurationFileSet(fileSetID);
                    if (overrideSettings != null && overrideSettings.getConfigurationFileSet(fileSetID) != null)
                        fileSet = overrideSettings.getConfigurationFileSet(fileSetID);

                    // An absent or disabled file set is skipped without an error.
                    if (fileSet == null || !ui.evaluateConditionID(fileSet.getConditionID()))
                        continue;
                    // Null only when the file set has no set at all, which is reported as an
                    // error.
                    HashSet<String> configFiles = evaluateStringSetVariables(fileSet.getFileSet());
                    if (configFiles == null)
                        throw new WizardException(Messages.getString(
                                "NewProjectCreator_wizardException9", new Object[] { fileSetID })); //$NON-NLS-1$
                    allConfigFiles.addAll(configFiles);
                }

                // A file that does not exist is only logged; creation continues.
                for (String fileName : allFiles) {
                    IFile file = newProject.getFile(fileName);
                    if (!file.exists())
                        Logger.logError("Referenced file " + fileName
                                + " does not exist", null);
                }

                // Files created for the project but named in none of this configuration's file
                // sets are excluded from it. For example, files {a.c, b.c} and a file set {a.c}
                // exclude b.c from this configuration only.
                setExcludedFiles(newProject, newConfig, allFiles, allConfigFiles);
            }
            finally
            {
                variables.leaveNestedScope();
            }
        }

        // Make the first supported configuration, or else the first one,
        // the default and selected configuration
        IConfiguration defaultCfg = null;

        // Read back from the managed project, so this includes every configuration created in the
        // loop above.
        IConfiguration[] newConfigs = project.getConfigurations();

        // The first configuration the build system reports as supported becomes the default.
        for (IConfiguration element : newConfigs) {
            if (element.isSupported()) {
                defaultCfg = element;
                break;
            }
        }
        if (defaultCfg == null && newConfigs.length > 0)
            defaultCfg = newConfigs[0];

        if (defaultCfg != null)
        {
            // Both default and selected are set, so builds and the UI start on the same
            // configuration.
            ManagedBuildManager.setDefaultConfiguration(newProject, defaultCfg);
            ManagedBuildManager.setSelectedConfiguration(newProject, defaultCfg);
        }

        return newConfigs;
    }

    /**
     * Evaluates each entry in the current scope. Entries that evaluate to the same string collapse
     * into one, and null is passed through to the caller.
     */
    private HashSet<String> evaluateStringSetVariables(
            HashSet<String> stringSet) throws WizardException {
        if (stringSet == null)
            return null;

        HashSet<String> newSet = new HashSet<String>();

        for (String s : stringSet)
            newSet.add(variables.evaluateString(s));

        return newSet;
    }

    /**
     * Creates and saves one launch configuration for a build configuration. Every failure,
     * including a number-format error from the attribute settings, is only logged, so the project
     * is still created without this launch configuration.
     */
    private void createLaunchConfiguration(IProject newProject, SettingsGroup settings,
            CreateProject override,
            IConfiguration buildConfig,
            String launchBaseName,
            String exeLaunchName,
            String launchTypeID) {

        WizardUI ui = getWizardUI();
        if (ui != null && !ui.evaluateConditionID(settings.getConditionID()))
            return;

        try {
            ILaunchManager lmgr = DebugPlugin.getDefault().getLaunchManager();

            ILaunchConfigurationType launchType = null;
            // The explicit type id wins; otherwise the default type is used.
            if (launchTypeID != null)
                launchType = lmgr.getLaunchConfigurationType(launchTypeID);
            else
                launchType = lmgr
                .getLaunchConfigurationType(TYPE_CW_LAUNCH);

            if (launchType == null)
                throw new WizardException(Messages.getString(
                        "NewProjectCreator_wizardException3", null) //$NON-NLS-1$
                        + launchTypeID);

            // Named project_configuration, with _base appended when a base name is given, and the
            // launch manager then makes the name unique before it is trimmed.
            String baseName = newProject.getName() + "_" + buildConfig.getName(); //$NON-NLS-1$
            if (launchBaseName != null)
                baseName = baseName + "_" + launchBaseName; //$NON-NLS-1$

            String configName = lmgr
            .generateUniqueLaunchConfigurationNameFrom(baseName);
            if (configName == null)
                throw new WizardException(Messages.getString(
                        "NewProjectCreator_wizardException4", null)); //$NON-NLS-1$

            configName = configName.trim();

            // A null container makes newInstance create a locally stored launch configuration.
            IContainer container = getLaunchConfigStorageContainer(newProject) ;

            ILaunchConfigurationWorkingCopy wc = launchType.newInstance(container, configName);

            if (wc == null)
                throw new WizardException(Messages.getString(
                        "NewProjectCreator_wizardException5", null)); //$NON-NLS-1$

            // Insertion-ordered, and a later put for the same key overwrites the earlier value, so
            // settings below can replace the project and program attributes.
            Map<String, Object> lcAttrs = new LinkedHashMap<String, Object>();
            lcAttrs.put("org.eclipse.cdt.launch.PROJECT_ATTR",
                    newProject.getName());

            String buildArtifactPath = null;
            if (exeLaunchName != null) {
                // Program path relative to the project, with an optional prefix. For example,
                // configuration Debug, artifact App and extension elf give Debug/App.elf, or
                // Debug/boot_App.elf with the prefix boot.
                buildArtifactPath = buildConfig.getName() + "/" + exeLaunchName + "_" + buildConfig.getArtifactName() +
                ("." + buildConfig.getArtifactExtension());
            } else {
                buildArtifactPath = buildConfig.getName() + "/" + buildConfig.getArtifactName()
                        + ("." + buildConfig.getArtifactExtension());
            }

            lcAttrs.put("org.eclipse.cdt.launch.PROGRAM_NAME", buildArtifactPath);
            // The override is passed on so that referenced groups also get their overrides, and
            // then the override's group with this group's id is applied on top.
            applyLaunchSettings(settings, lcAttrs, override);
            if (override != null && override.getLaunchConfigSettings(settings.getId()) != null)
                applyLaunchSettings(override.getLaunchConfigSettings(settings.getId()), lcAttrs, null);

            IResource[] resources = new IResource[1];
            resources[0] = newProject;

            // Replaces all attributes of the working copy with the assembled map.
            wc.setAttributes(lcAttrs);

            wc.setMappedResources(resources);

            wc.migrate();

            // The extra customization runs after migrate and receives both the attribute map and
            // the working copy.
            if (PE_GDBJTAG_PNE_LAUNCH_CONFIGURATION_TYPE.equals(launchTypeID))
                PnEFreescaleIdFix.customizeLaunchSettings(lcAttrs, wc);

            // Only doSave persists the configuration; a failure before this point leaves nothing
            // stored.
            wc.doSave();
        } catch (WizardException e) {
            Logger.logError(Messages.getString(
                    "NewProjectCreator_logError2", null), e); //$NON-NLS-1$
        } catch (CoreException e) {
            Logger.logError(Messages.getString(
                    "NewProjectCreator_logError3", null), e); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.logError(Messages.getString(
                    "NewProjectCreator_logError3", null), e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the project-relative storage container for launch configurations,
     * or null when they are stored locally.
     */
    private IContainer getLaunchConfigStorageContainer(IProject newProject) {
        IContainer container = null ;
        WizardInfo.LaunchConfigStorageInfo info = wizardInfo.getLaunchConfigStorageInfo();
        // Only project-rooted storage gives a container. Any other setting, or no setting at all,
        // returns null.
        if (info != null && info.storageRoot == WizardInfo.LaunchConfigStorageInfo.ROOT_PROJECT) {

            container = newProject;
            if (info.relativePath != null)
            {
                IPath path = Path.fromOSString(info.relativePath);
                container = newProject.getFolder(path);
                // A folder that does not exist is logged and the project root is used instead; the
                // folder is not created.
                if (!container.exists())
                {
                    Logger.logError("Project-relative launch configuration storage location \"" + info.relativePath + "\" does not exist.", null); //$NON-NLS-1$
                    container = newProject;
                }
            }
        }
        return container ;
    }

    /**
     * Adds the managed build nature and then the builder, one unit of the two-unit task each.
     */
    private void addNature(IProject newProject, IProgressMonitor monitor)
    throws CoreException {
        monitor.beginTask("", 2); //$NON-NLS-1$
        monitor.subTask(Messages.getString("NewProjectCreator_addNature", null)); //$NON-NLS-1$
        ManagedCProjectNature.addManagedNature(newProject, new SubProgressMonitor(monitor, 1));

        monitor.subTask(Messages.getString("NewProjectCreator_addBuilder", null)); //$NON-NLS-1$
        ManagedCProjectNature.addManagedBuilder(newProject, new SubProgressMonitor(monitor, 1));
        monitor.done();
    }

    /**
     * Writes the options of a settings group into a configuration, in list order, so a later entry
     * overrides an earlier one for the same option. A false group condition skips the whole group,
     * nested groups included. Nested groups and referenced build-settings groups are applied
     * recursively at their position in the list.
     */
    private void applySettings(IConfiguration newConfig, SettingsGroup settings) throws WizardException, BuildException {

        String debugOption = Platform.getDebugOption(NewProjectWizardPlugin.getDefault().getBundle().getSymbolicName() + "/settings");
        boolean trace = (debugOption != null && debugOption.equalsIgnoreCase("TRUE"));

        String conditionID = settings.getConditionID();

        WizardUI ui = getWizardUI();
        if (ui != null && !ui.evaluateConditionID(conditionID))
            return;

        // Entered after the condition check, so a skipped group never enters the scope.
        variables.enterNestedScope(settings.getVariables());

        try {
            ArrayList<ApplySetting> applySettings = settings.getApplySettings();

            if (trace)
                System.out.println("ApplySettings" + " id:" + settings.getId());
            ITool[] tools = newConfig.getTools();
            for (ApplySetting setOption : applySettings) {

                // Nested settings group
                if (setOption.getType() == ApplySetting.TYPE_GROUP)
                {
                    applySettings(newConfig, setOption.getSubSettings());
                    continue;
                }
                // Reference to another settings group
                else if (setOption.getType() == 10001)
                {
                    String ref = setOption.getStringValue();
                    SettingsGroup setGroup = wizardInfo.getBuildSettings(ref);
                    // Unlike the scoring in matchingSettings, an unknown referenced group is an
                    // error here.
                    if (setGroup == null)
                        throw new WizardException(Messages.getString(
                                "NewProjectCreator_settingNotFound", new Object[] { ref }));

                    applySettings(newConfig, setGroup);
                    continue;
                }

                String settingID = setOption.getSettingID();
                // Pairs each option with the tool or toolchain holding it, because setOption needs
                // both.
                class FindOptions {
                    IOption option;
                    IHoldsOptions holder;
                }

                ArrayList<FindOptions> foundOptions = new ArrayList<FindOptions>();
                // The same id can match an option in several tools and in the toolchain, and each
                // of them is set.
                for (ITool tool : tools) {
                    IOption option = tool.getOptionBySuperClassId(settingID);
                    if (option != null) {
                        FindOptions found = new FindOptions();
                        found.option = option;
                        found.holder = tool;
                        foundOptions.add(found);
                    }
                }

                IToolChain toolchain = newConfig.getToolChain();
                if (toolchain != null)
                {
                    IOption option = toolchain.getOptionBySuperClassId(settingID);
                    if (option != null)
                    {
                        FindOptions found = new FindOptions();
                        found.option = option;
                        found.holder = toolchain;
                        foundOptions.add(found);
                    }
                }

                // An option that is not found is only warned about, and the remaining settings are
                // still applied.
                if (foundOptions.isEmpty())
                {
                    Logger.logWarning(Messages
                            .getString(
                                    "NewProjectCreator_optionNotFound", new Object[] { settingID })); //$NON-NLS-1$
                    // A missing option is only reported, the remaining settings are still applied
                    continue;
                }

                String stringValue = variables.evaluateString(setOption.getStringValue());

                for (FindOptions option: foundOptions) {
                    int valueType = option.option.getValueType();
                    switch (valueType)
                    {
                        case IOption.BOOLEAN:
                            if (trace)
                                System.out.println("\t setOption(" + option.holder.getName() + ", option:" + option.option.getId() + ", value:" + stringValue + ");");
                            // Only the exact lowercase "true" sets the option to true.
                            newConfig.setOption(option.holder, option.option, stringValue.equals("true"));
                        break;
                        case IOption.STRING:
                        case IOption.ENUMERATED:
                        {
                            String currentValue = option.option.getStringValue();
                            String holderValue = stringValue;

                            // Check the mode for String Options
                            if (currentValue != null)
                            {
                                // Mode 2 appends with no separator, mode 3 prepends, and modes 4
                                // and 5 do the same with a space between; any other mode, or a
                                // null current value, replaces the value. For example, a current
                                // value of "-Wall" with mode 4 and "-O2" gives "-Wall -O2".
                                switch (setOption.getMode())
                                {
                                    case 2:
                                        holderValue = currentValue + stringValue;
                                        break;
                                    case 3:
                                        holderValue = stringValue + currentValue;
                                        break;
                                    case 4:
                                        holderValue = currentValue + " " + stringValue;
                                        break;
                                    case 5:
                                        holderValue = stringValue + " " + currentValue;
                                        break;
                                }
                            }
                            if (trace)
                                System.out.println("\t setOption(" + option.holder.getName() + ", option:" + option.option.getId() + ", value:" + holderValue + ");");

                            newConfig.setOption(option.holder, option.option, holderValue);
                        }
                        break;
                        case IOption.STRING_LIST:
                        case IOption.INCLUDE_PATH:
                        case IOption.PREPROCESSOR_SYMBOLS:
                        case IOption.LIBRARIES:
                        case IOption.OBJECTS:
                        case IOption.INCLUDE_FILES:
                        case IOption.LIBRARY_PATHS:
                        case IOption.LIBRARY_FILES:
                        case IOption.MACRO_FILES:
                            String[] listValue = getOptionValueArray(setOption);

                            // Check the mode for String List Options
                            switch (setOption.getMode())
                            {
                                // Existing values first, then the new ones
                                case 2:
                                {
                                    // With no current list, the new values are used as they are.
                                    String[] currentList = option.option.getBasicStringListValue();
                                    if (currentList != null)
                                    {
                                        ArrayList<String> newArray = new ArrayList<String>(currentList.length + listValue.length);
                                        for (String s : currentList)
                                            newArray.add(s);
                                        for (String s : listValue)
                                            newArray.add(s);
                                        listValue = newArray.toArray(new String[newArray.size()]);
                                    }
                                    break;
                                }
                                // New values first, then the existing ones
                                case 3:
                                {
                                    // Capacity is counted from the new values plus the current
                                    // list, if there is one.
                                    int extSize = listValue.length;
                                    String[] currentList = option.option.getBasicStringListValue();
                                    if (currentList != null)
                                        extSize += currentList.length;

                                    ArrayList<String> newArray = new ArrayList<String>(extSize);

                                    for (String s : listValue)
                                        newArray.add(s);

                                    if (currentList != null)
                                    {
                                        for (String s : currentList)
                                            newArray.add(s);
                                    }

                                    listValue = newArray.toArray(new String[newArray.size()]);
                                    break;
                                }
                            }

                            if (trace)
                                System.out.println("\t setOption(" + option.holder.getName() + ", option:" + option.option.getId() + ", value:" + flattenStringList(listValue) + ");");

                            // Any mode other than 2 or 3 writes the new list as it stands,
                            // replacing the current values.
                            newConfig.setOption(option.holder, option.option, listValue);
                            break;
                        default:
                            // An option of any other value type aborts the settings, which makes
                            // createProject discard the project.
                            throw new WizardException(Messages.getString("NewProjectCreator_unknownOption",
                                    new Object[] { settingID, Integer.valueOf(valueType) })); //$NON-NLS-1$
                    }
                }
            }
        }
        finally
        {
            variables.leaveNestedScope();
        }
    }

    /**
     * Formats a list for trace output; for example [a, b] for two values and [] for none.
     */
    private String flattenStringList(String[] listValue) {
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        for (int i = 0; i < listValue.length; i++)
        {
            builder.append(listValue[i]);
            if (i + 1 < listValue.length)
                builder.append(", ");
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Turns a launch settings group into attribute entries in the given map. A false condition
     * skips the whole group. A referenced group has its override with the same id applied right
     * after it. Both the attribute id and the value are evaluated in the group's scope.
     */
    private void applyLaunchSettings(SettingsGroup settings, Map<String, Object> lcAttrs,
            CreateProject override) throws WizardException {
        WizardUI ui = getWizardUI();
        if (ui != null && !ui.evaluateConditionID(settings.getConditionID()))
            return;

        variables.enterNestedScope(settings.getVariables());
        try {
            ArrayList<ApplySetting> launchSettings = settings.getApplySettings();

            for (ApplySetting setting : launchSettings) {

                // Nested settings group
                if (setting.getType() == ApplySetting.TYPE_GROUP)
                {
                    applyLaunchSettings(setting.getSubSettings(), lcAttrs, override);
                    continue;
                }
                // Reference to another settings group
                else if (setting.getType() == 10001)
                {
                    String ref = setting.getStringValue();
                    SettingsGroup setGroup = wizardInfo.getLaunchConfigSettings(ref);
                    if (setGroup == null)
                        throw new WizardException(Messages.getString(
                                "NewProjectCreator_configNotFound", new Object[] { ref }));

                    applyLaunchSettings(setGroup, lcAttrs, override);
                    if (override != null && override.getLaunchConfigSettings(ref) != null)
                        applyLaunchSettings(override.getLaunchConfigSettings(ref), lcAttrs, override);
                    continue;
                }

                String stringValue = variables.evaluateString(setting.getStringValue());
                String settingID = variables.evaluateString(setting.getSettingID());

                // Types 1 to 4 store a string, a Boolean, an Integer and a list of strings
                // respectively; any other type adds nothing.
                if (setting.getType() == 1)
                {
                    lcAttrs.put(settingID, stringValue);
                }
                else if (setting.getType() == 2)
                {
                    lcAttrs.put(settingID, stringValue.equals("true"));
                }
                else if (setting.getType() == 3)
                {
                    // A value that is not an integer throws NumberFormatException, which
                    // createLaunchConfiguration catches and logs.
                    lcAttrs.put(settingID, Integer.parseInt(stringValue));
                }
                else if (setting.getType() == 4)
                {
                    ConditionalValue[] values = setting.getListValue();
                    // A list with no entries is not stored at all, but one whose entries are all
                    // filtered out by their conditions is stored as an empty list.
                    if (values.length > 0)
                    {
                        List<String> list = new ArrayList<String>();
                        for (ConditionalValue value : values) {
                            if (ui == null || ui.evaluateConditionID(value.getConditionId()))
                                list.add(variables.evaluateString(value.getValue()));
                        }
                        lcAttrs.put(settingID, list);
                    }
                }
            }
        }
        finally
        {
            variables.leaveNestedScope();
        }
    }

    /**
     * Builds the string list for a list option. Each value is kept only if its condition holds and
     * is then evaluated, and values of setting type 5 are quoted. A null value list gives an empty
     * array.
     */
    private String[] getOptionValueArray(ApplySetting setOption) throws WizardException {

        ConditionalValue[] values = setOption.getListValue();
        ArrayList<String> result = new ArrayList<String>();
        boolean quoteResult = setOption.getType() == 5;
        if (values != null)
        {
            WizardUI ui = getWizardUI();
            for (int i = 0; i < values.length; i++) {

                ConditionalValue cv = values[i];
                if (ui != null && !ui.evaluateConditionID(cv.getConditionId()))
                    continue;

                String s = variables.evaluateString(cv.getValue());

                // Quote the value unless it is a single dash or already quoted
                if (quoteResult && !s.matches("-|(^\".*\"$)"))
                {
                    s = "\"" + s + "\"";
                }

                result.add(s);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Marks each created file that is not in this configuration's file set as excluded. It reuses
     * the file's resource configuration, looked up by full path, or creates one when there is
     * none.
     */
    private void setExcludedFiles(IProject newProject,
            IConfiguration newConfig,
            Set<String> allFiles,
            HashSet<String> configFiles)
    {
        HashSet<String> others = new HashSet<String>(allFiles);
        others.removeAll(configFiles);

        for (String file : others) {
            IFile projFile = newProject.getFile(file);
            IResourceConfiguration config = newConfig.getResourceConfiguration(projFile.getFullPath().toString());
            if (config == null)
                config = newConfig.createResourceConfiguration(projFile);
            config.setExclude(true);
        }
    }

    /**
     * Returns the parser id of the first enabled binary parser, or null when none is enabled, in
     * which case createProject uses its fixed id. Later conflicting ids are logged with the same
     * message key used for conflicting project types.
     */
    private String getBinaryParser() {
        String binaryParser = null;

        WizardInfo.BinaryParser[] binaryParsers = wizardInfo.getBinaryParsers();
        if (binaryParsers.length != 0)
        {
            WizardUI ui = getWizardUI();
            for (WizardInfo.BinaryParser uiBinaryParser : binaryParsers)
            {
                if (ui != null && !ui.evaluateConditionID(uiBinaryParser.getConditionID()))
                    continue;

                String configBinaryParser = uiBinaryParser.getParserID();
                if (binaryParser == null)
                    binaryParser = configBinaryParser;
                else if (!(binaryParser.equals(configBinaryParser)))
                {
                    String msg = Messages.getString("NewProjectCreator_multiProjType", new Object[] { binaryParser, configBinaryParser }); //$NON-NLS-1$
                    Logger.logError(msg, null);
                }
            }
        }
        return binaryParser;
    }
}
