package com.lorridor.core.ide.wizard.internal;

import com.lorridor.core.ide.wizard.ui.Messages;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardUI;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stack of variables groups against which ${name} references are evaluated, the innermost
 * group first.
 */
public class VariablesScope {
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	/**
	 * Evaluates the variables' conditions; null makes every condition hold.
	 */
	public final WizardUI ui;
	private final ArrayDeque<VariablesGroup> scopes = new ArrayDeque<VariablesGroup>();

	public VariablesScope(WizardUI ui) {
		this.ui = ui;
	}

	/**
	 * Null enters an empty scope, so that the matching leaveNestedScope still has one to leave.
	 */
	public void enterNestedScope(VariablesGroup group) {
		scopes.push(group != null ? group : new VariablesGroup());
	}

	public void leaveNestedScope() {
		scopes.pop();
	}

	/**
	 * Replaces each ${name} by the evaluated value of its variable. A name that no scope defines is
	 * left as it is, for example ${ProjName}.
	 */
	public String evaluateString(String text) throws WizardException {
		return text == null ? null : evaluate(text, new HashSet<String>());
	}

	/**
	 * expanding holds the names whose values are being evaluated, so that a name met again among
	 * them is a reference to itself.
	 */
	private String evaluate(String text, HashSet<String> expanding) throws WizardException {
		Matcher matcher = REFERENCE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = lookup(name);
			if (value == null) {
				value = matcher.group();
			} else {
				if (!expanding.add(name))
					throw new WizardException(Messages.getString("VariablesScope_selfReference", new Object[] { name })); //$NON-NLS-1$
				value = evaluate(value, expanding);
				expanding.remove(name);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private String lookup(String name) {
		for (VariablesGroup group : scopes) {
			for (VariablesGroup.Variable variable : group.variables) {
				if (variable.name.equals(name) && (ui == null || ui.evaluateConditionID(variable.conditionId)))
					return variable.value;
			}
		}
		return null;
	}
}
