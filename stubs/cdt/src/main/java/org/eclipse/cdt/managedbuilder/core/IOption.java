// Stand-in for CDT's managed build API: a build option, its value type and its value.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	int BOOLEAN = 0;
	int STRING = 1;
	int ENUMERATED = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;
	int LIBRARIES = 6;
	int OBJECTS = 7;
	int INCLUDE_FILES = 8;
	int LIBRARY_PATHS = 9;
	int LIBRARY_FILES = 10;
	int MACRO_FILES = 11;

	String getId();

	int getValueType();

	boolean getBooleanValue() throws BuildException;

	String getStringValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;
}
