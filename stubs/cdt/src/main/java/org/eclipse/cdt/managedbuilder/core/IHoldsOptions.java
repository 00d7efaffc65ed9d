// Stand-in for CDT's managed build API: an element that holds options (a tool or a tool chain).
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
	String getName();

	/** The option whose id, or the id of an option it was copied from, is id; null when none. */
	IOption getOptionBySuperClassId(String id);
}
