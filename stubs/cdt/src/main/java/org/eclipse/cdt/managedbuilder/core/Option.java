// Stand-in for CDT's managed build model: an option read from the build definitions, or a copy of one.
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

class Option implements IOption {
	/** CDT's valueType names, indexed by the IOption constants. */
	static final List<String> VALUE_TYPES = List.of("boolean", "string", "enumerated", "stringList",
			"includePath", "definedSymbols", "libs", "userObjs", "includeFiles", "libPaths", "libFiles",
			"symbolFiles");

	final String id;
	/** The option this one was copied from, or null for an option of the build definitions. */
	final Option superClass;
	final int type;
	/** A Boolean, a String or a String[], following the value type. */
	Object value;

	/** Reads an option element: a boolean or string takes its value attribute, a list its listValue children. */
	Option(IConfigurationElement element) {
		id = element.getAttribute("id");
		superClass = null;
		type = VALUE_TYPES.indexOf(element.getAttribute("valueType"));
		value = valueOf(element.getAttribute("value"), Arrays.stream(element.getChildren("listValue"))
				.map(listValue -> listValue.getAttribute("value")).toArray(String[]::new));
	}

	/** The value of this option's type: text as a Boolean or a String, or the list items. */
	Object valueOf(String text, String[] items) {
		return type == BOOLEAN ? Boolean.valueOf(text) : type >= STRING_LIST ? items : text;
	}

	/** A copy of superClass with its value, under a new id. */
	Option(Option superClass) {
		id = superClass.id + "." + ManagedBuildManager.getRandomNumber();
		this.superClass = superClass;
		type = superClass.type;
		value = superClass.value;
	}

	/** True when this option is, or was copied from, the option with that id. */
	boolean extendsId(String optionId) {
		return id.equals(optionId) || superClass != null && superClass.extendsId(optionId);
	}

	/** Sets the value when the value type lies in [from, to], else throws. */
	IOption set(Object newValue, int from, int to) throws BuildException {
		checkedValue(from, to);
		value = newValue;
		return this;
	}

	private Object checkedValue(int from, int to) throws BuildException {
		if (type < from || type > to)
			throw new BuildException("Option " + id + " of value type " + type
					+ " does not take a value of type " + from + (from == to ? "" : ".." + to));
		return value;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getValueType() {
		return type;
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		return (Boolean) checkedValue(BOOLEAN, BOOLEAN);
	}

	@Override
	public String getStringValue() throws BuildException {
		return (String) checkedValue(STRING, ENUMERATED);
	}

	@Override
	public String[] getBasicStringListValue() throws BuildException {
		return (String[]) checkedValue(STRING_LIST, MACRO_FILES);
	}
}
