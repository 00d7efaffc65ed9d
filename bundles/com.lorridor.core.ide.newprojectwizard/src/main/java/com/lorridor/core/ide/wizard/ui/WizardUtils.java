package com.lorridor.core.ide.wizard.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Helpers for wizard definitions: external extension files and variable replacement.
 */
public class WizardUtils {

	public interface IExternalXMLLoader {
		void loadExternalXML(WizardXMLElement root) throws WizardException;
	}

	private static final String TAG_DIRECTORY = "directory"; //$NON-NLS-1$
	private static final String TAG_FILE = "file"; //$NON-NLS-1$
	private static final String ATTR_PATH = "path"; //$NON-NLS-1$

	/**
	 * The paths of the directory children of an externalElementsLocations element.
	 */
	public static File[] parseExternalLocations(WizardXMLElement element) throws WizardException {
		return parsePaths(element, TAG_DIRECTORY);
	}

	/**
	 * The paths of the file children of an externalElementsLocations element.
	 */
	public static File[] parseExternalFiles(WizardXMLElement element) throws WizardException {
		return parsePaths(element, TAG_FILE);
	}

	private static File[] parsePaths(WizardXMLElement element, String tag) throws WizardException {
		ArrayList<File> paths = new ArrayList<File>();
		for (WizardXMLElement child : element.getChildren()) {
			if (child.getName().equals(tag))
				paths.add(new File(child.getRequiredAttribute(ATTR_PATH)));
			else if (!child.getName().equals(TAG_DIRECTORY) && !child.getName().equals(TAG_FILE))
				child.throwIllegalElementException();
		}
		return paths.toArray(new File[paths.size()]);
	}

	/**
	 * Hands the root element of every *.xml file of each directory (in name order), then of each
	 * file, to loader. Relative paths are resolved against bundle; locations that do not exist are
	 * skipped. Either array may be null.
	 */
	public static void loadExternalElements(File[] directories, File[] files, Bundle bundle, IExternalXMLLoader loader) throws WizardException {
		if (directories != null) {
			for (File directory : directories) {
				File resolved = resolve(directory, bundle);
				File[] xmlFiles = resolved == null ? null : resolved.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".xml"); //$NON-NLS-1$
					}
				});
				if (xmlFiles == null)
					continue;
				Arrays.sort(xmlFiles);
				for (File xmlFile : xmlFiles)
					load(xmlFile, bundle, loader);
			}
		}
		if (files != null) {
			for (File file : files) {
				File resolved = resolve(file, bundle);
				if (resolved != null && resolved.isFile())
					load(resolved, bundle, loader);
			}
		}
	}

	/**
	 * An absolute path as it is, a relative one as the matching entry of bundle, extracted to a
	 * file when bundle is a jar; null when bundle has no such entry.
	 */
	private static File resolve(File path, Bundle bundle) throws WizardException {
		if (path.isAbsolute())
			return path;
		URL entry = bundle.getEntry(path.getPath().replace(File.separatorChar, '/'));
		if (entry == null)
			return null;
		try {
			return new File(FileLocator.toFileURL(entry).getPath());
		} catch (IOException e) {
			throw new WizardException(e.getMessage(), e);
		}
	}

	private static void load(File file, Bundle bundle, IExternalXMLLoader loader) throws WizardException {
		try (InputStream in = new FileInputStream(file)) {
			loader.loadExternalXML(WizardXMLElement.read(in, bundle));
		} catch (IOException e) {
			throw new WizardException(e.getMessage(), e);
		}
	}

	/**
	 * Replaces every occurrence of variable's literal text, for example ${ProjName}, by value.
	 */
	public static String replaceVariableWithValue(String text, String variable, String value) {
		return text.replace(variable, value);
	}
}
