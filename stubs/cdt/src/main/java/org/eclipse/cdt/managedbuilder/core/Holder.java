// Stand-in for CDT's managed build model: a tool chain or a tool, with its options (a tool chain also holds its tools).
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

class Holder implements IToolChain, ITool {
	final String id;
	final String name;
	final List<Option> options = new ArrayList<>();
	final List<Holder> tools = new ArrayList<>();

	/** Reads a toolChain or tool element with its option and tool children. */
	Holder(IConfigurationElement element) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		for (IConfigurationElement option : element.getChildren("option"))
			options.add(new Option(option));
		for (IConfigurationElement tool : element.getChildren("tool"))
			tools.add(new Holder(tool));
	}

	/** A deep copy: the same id and name, copies of the options and of the tools. */
	Holder(Holder original) {
		id = original.id;
		name = original.name;
		for (Option option : original.options)
			options.add(new Option(option));
		for (Holder tool : original.tools)
			tools.add(new Holder(tool));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		for (Option option : options)
			if (option.extendsId(optionId))
				return option;
		return null;
	}
}
