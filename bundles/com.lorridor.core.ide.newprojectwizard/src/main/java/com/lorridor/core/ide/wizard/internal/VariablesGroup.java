package com.lorridor.core.ide.wizard.internal;

import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The variables of variables elements, in order. Several variables may share a name; the first
 * whose condition holds is the one that counts.
 */
public class VariablesGroup {

	static class Variable {
		final String name;
		final String value;
		final String conditionId;

		Variable(WizardXMLElement element) throws WizardException {
			element.checkTag(TAG_VARIABLE);
			name = element.getRequiredAttribute(ATTR_NAME);
			value = element.getRequiredAttribute(ATTR_VALUE);
			conditionId = element.getOptionalAttribute(ATTR_CONDITION_ID, null);
		}
	}

	private static final String TAG_VARIABLE = "variable"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_VALUE = "value"; //$NON-NLS-1$
	private static final String ATTR_CONDITION_ID = "conditionId"; //$NON-NLS-1$

	final ArrayList<Variable> variables = new ArrayList<Variable>();

	/**
	 * Appends the variables of element after the earlier ones, which keep precedence over later
	 * ones of the same name.
	 */
	public void addElement(WizardXMLElement element) throws WizardException {
		variables.addAll(parse(element));
	}

	/**
	 * Appends the variables of element, each replacing the earlier ones of its name.
	 */
	public void addVariables(WizardXMLElement element) throws WizardException {
		ArrayList<Variable> added = parse(element);
		for (Variable variable : added) {
			for (Iterator<Variable> it = variables.iterator(); it.hasNext();) {
				if (it.next().name.equals(variable.name))
					it.remove();
			}
		}
		variables.addAll(added);
	}

	private static ArrayList<Variable> parse(WizardXMLElement element) throws WizardException {
		ArrayList<Variable> result = new ArrayList<Variable>();
		for (WizardXMLElement child : element.getChildren())
			result.add(new Variable(child));
		return result;
	}
}
