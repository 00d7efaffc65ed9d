// Stand-in for CDT's managed build API: a tool of a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IHoldsOptions {
}
