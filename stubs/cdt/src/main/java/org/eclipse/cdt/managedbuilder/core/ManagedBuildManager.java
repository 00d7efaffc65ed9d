// Stand-in for CDT's managed build manager: project types from the build definitions, the in-memory build model of each project and its .cproject file.
package org.eclipse.cdt.managedbuilder.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ManagedBuildManager {
	private static final String BUILD_DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";
	/** Where CCorePlugin's descriptor records the ScannerInfoProvider owner. */
	private static final QualifiedName SCANNER_INFO_PROVIDER = new QualifiedName("org.eclipse.cdt.core",
			"org.eclipse.cdt.core.ScannerInfoProvider");
	/** The version setNewProjectVersion writes into .cproject. */
	private static final String MODEL_VERSION = "1.0";

	private static final Map<IProject, BuildInfo> infos = new ConcurrentHashMap<>();
	/** Read from the extension registry on first use. */
	private static Map<String, ProjectType> projectTypes;

	private ManagedBuildManager() {
	}

	/**
	 * The project's in-memory build information; with forceLoad and none in memory, the one that
	 * saveBuildInfo wrote to its .cproject, kept in memory from then on. Null when there is neither.
	 */
	public static IManagedBuildInfo getBuildInfo(IProject project, boolean forceLoad) {
		IFile file = project.getFile(".cproject");
		if (infos.containsKey(project) || !forceLoad || !file.exists())
			return infos.get(project);
		try (InputStream in = file.getContents()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			BuildInfo info = (BuildInfo) createBuildInfo(project);
			info.type = getProjectType(root.getAttribute("projectType"));
			NodeList elements = root.getElementsByTagName("configuration");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String id = element.getAttribute("id");
				// createConfigurations gives a copy the id of its parent plus a random suffix
				Configuration configuration = (Configuration) info.createConfiguration(
						info.type.getConfiguration(id.substring(0, id.lastIndexOf('.'))), id);
				configuration.name = element.getAttribute("name");
				configuration.artifactName = element.getAttribute("artifactName");
				loadOptions(element, configuration.toolChain);
				NodeList excluded = element.getElementsByTagName("excluded");
				for (int j = 0; j < excluded.getLength(); j++)
					configuration.excluded.put(((Element) excluded.item(j)).getAttribute("path"), true);
				if (id.equals(root.getAttribute("defaultConfiguration")))
					info.defaultConfiguration = configuration;
			}
			return info;
		} catch (CoreException | IOException | ParserConfigurationException | SAXException e) {
			Platform.getLog(ManagedBuildManager.class).error("Cannot load the build information of " + project.getName(), e);
			return null;
		}
	}

	/** Sets each option of the holder and its tools that the configuration element holds a value of. */
	private static void loadOptions(Element configuration, Holder holder) {
		if (holder == null)
			return;
		NodeList elements = configuration.getElementsByTagName("option");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			Option option = holder.id.equals(element.getAttribute("holder"))
					? (Option) holder.getOptionBySuperClassId(element.getAttribute("superClass")) : null;
			if (option == null)
				continue;
			NodeList list = element.getElementsByTagName("listValue");
			String[] items = new String[list.getLength()];
			for (int j = 0; j < items.length; j++)
				items[j] = ((Element) list.item(j)).getAttribute("value");
			option.value = option.valueOf(element.hasAttribute("value") ? element.getAttribute("value") : null, items);
		}
		for (Holder tool : holder.tools)
			loadOptions(configuration, tool);
	}

	/** New, empty build information for the project, replacing any earlier one. */
	public static IManagedBuildInfo createBuildInfo(IProject project) {
		BuildInfo info = new BuildInfo(project);
		infos.put(project, info);
		return info;
	}

	/** The project type with that id from the build definitions, or null when there is none. */
	public static synchronized IProjectType getProjectType(String id) {
		if (projectTypes == null) {
			projectTypes = new HashMap<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(BUILD_DEFINITIONS))
				if ("projectType".equals(element.getName()))
					projectTypes.put(element.getAttribute("id"), new ProjectType(element));
		}
		return projectTypes.get(id);
	}

	/** Makes the project's build information a managed project of that type. */
	public static IManagedProject createManagedProject(IProject project, IProjectType type) throws BuildException {
		BuildInfo info = infos.get(project);
		if (info == null)
			throw new BuildException("No build information for project " + project.getName());
		info.type = type;
		return info;
	}

	public static void setNewProjectVersion(IProject project) {
		BuildInfo info = infos.get(project);
		if (info != null)
			info.version = MODEL_VERSION;
	}

	public static int getRandomNumber() {
		return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
	}

	public static void setDefaultConfiguration(IProject project, IConfiguration configuration) {
		BuildInfo info = infos.get(project);
		if (info != null)
			info.defaultConfiguration = configuration;
	}

	public static void setSelectedConfiguration(IProject project, IConfiguration configuration) {
		BuildInfo info = infos.get(project);
		if (info != null)
			info.selectedConfiguration = configuration;
	}

	/**
	 * Writes the project's build model to its .cproject file. Returns false, without writing,
	 * when the project has no build information or it is neither valid nor forced, and
	 * false, after logging, when writing fails.
	 */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		BuildInfo info = infos.get(project);
		if (info == null || !(info.valid || force))
			return false;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = append(document, "cproject",
					"version", info.version,
					"projectType", info.type == null ? null : info.type.getBaseId(),
					"defaultConfiguration", info.defaultConfiguration == null ? null : info.defaultConfiguration.getId(),
					"selectedConfiguration", info.selectedConfiguration == null ? null : info.selectedConfiguration.getId(),
					"scannerInfoProvider", (String) project.getSessionProperty(SCANNER_INFO_PROVIDER));
			for (Configuration configuration : info.configurations) {
				Element element = append(root, "configuration", "id", configuration.id, "name", configuration.name,
						"artifactName", configuration.artifactName, "artifactExtension", configuration.artifactExtension);
				if (configuration.toolChain != null)
					appendOptions(element, configuration.toolChain);
				for (Map.Entry<String, Boolean> resource : configuration.excluded.entrySet())
					if (resource.getValue())
						append(element, "excluded", "path", resource.getKey());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			IFile file = project.getFile(".cproject");
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists())
				file.setContents(in, true, false, null);
			else
				file.create(in, true, null);
			return true;
		} catch (CoreException | ParserConfigurationException | TransformerException e) {
			Platform.getLog(ManagedBuildManager.class).error("Cannot save the build information of " + project.getName(), e);
			return false;
		}
	}

	/** Appends an option element for each option of the holder, then those of its tools. */
	private static void appendOptions(Element configuration, Holder holder) {
		for (Option option : holder.options) {
			Object value = option.value;
			Element element = append(configuration, "option", "holder", holder.id, "id", option.id,
					"superClass", option.superClass == null ? null : option.superClass.id,
					"valueType", option.type < 0 ? null : Option.VALUE_TYPES.get(option.type),
					"value", value == null || value instanceof String[] ? null : value.toString());
			if (value instanceof String[] list)
				for (String item : list)
					append(element, "listValue", "value", item);
		}
		for (Holder tool : holder.tools)
			appendOptions(configuration, tool);
	}

	/** Appends a new element with the given name/value attribute pairs, skipping null values. */
	private static Element append(Node parent, String name, String... attributes) {
		Document document = parent instanceof Document d ? d : parent.getOwnerDocument();
		Element element = document.createElement(name);
		for (int i = 0; i < attributes.length; i += 2)
			if (attributes[i + 1] != null)
				element.setAttribute(attributes[i], attributes[i + 1]);
		parent.appendChild(element);
		return element;
	}

	private static final class ProjectType implements IProjectType {
		private final String id;
		private final Map<String, Configuration> configurations = new LinkedHashMap<>();

		ProjectType(IConfigurationElement element) {
			id = element.getAttribute("id");
			for (IConfigurationElement configuration : element.getChildren("configuration"))
				configurations.put(configuration.getAttribute("id"), new Configuration(configuration));
		}

		@Override
		public String getBaseId() {
			return id;
		}

		@Override
		public IConfiguration getConfiguration(String configurationId) {
			return configurations.get(configurationId);
		}
	}

	/** A project's build information, which is also its managed project once a type is set. */
	private static final class BuildInfo implements IManagedBuildInfo, IManagedProject {
		private final IProject project;
		private final List<Configuration> configurations = new ArrayList<>();
		private IProjectType type;
		private IConfiguration defaultConfiguration;
		private IConfiguration selectedConfiguration;
		private boolean valid;
		private String version;

		BuildInfo(IProject project) {
			this.project = project;
		}

		@Override
		public IManagedProject getManagedProject() {
			return type == null ? null : this;
		}

		@Override
		public void setValid(boolean valid) {
			this.valid = valid;
		}

		@Override
		public IProjectType getProjectType() {
			return type;
		}

		@Override
		public IConfiguration[] getConfigurations() {
			return configurations.toArray(new IConfiguration[0]);
		}

		@Override
		public IConfiguration createConfiguration(IConfiguration parent, String id) {
			Configuration configuration = new Configuration((Configuration) parent, id);
			configurations.add(configuration);
			return configuration;
		}

		@Override
		public String getDefaultArtifactName() {
			return project.getName();
		}
	}
}
