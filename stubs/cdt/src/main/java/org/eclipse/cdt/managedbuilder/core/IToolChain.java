// Stand-in for CDT's managed build API: the tool chain of a configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
}
