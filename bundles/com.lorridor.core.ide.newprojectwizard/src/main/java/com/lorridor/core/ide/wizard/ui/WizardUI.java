package com.lorridor.core.ide.wizard.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * The options of a wizard's ui definition, their current values, the conditions on them and the
 * wizard pages that set them.
 */
public class WizardUI {

	/**
	 * A set of option values.
	 */
	public static class Possibility {
		final Map<String, String> values;

		public Possibility() {
			values = new HashMap<String, String>();
		}

		public Possibility(Possibility other) {
			values = new HashMap<String, String>(other.values);
		}
	}

	/**
	 * One option with its values (id to label; false and true for a check box) and its default.
	 */
	public static class UIPossibility {
		final String id;
		final String label;
		final String defaultValue;
		final boolean isBoolean;
		final Map<String, String> values = new LinkedHashMap<String, String>();

		UIPossibility(WizardXMLElement option) throws WizardException {
			option.checkTag("option"); //$NON-NLS-1$
			id = option.getRequiredAttribute("id"); //$NON-NLS-1$
			label = option.getOptionalAttribute("label", id); //$NON-NLS-1$
			isBoolean = "boolean".equals(option.getOptionalAttribute("type", null)); //$NON-NLS-1$ //$NON-NLS-2$
			if (isBoolean) {
				values.put("false", label); //$NON-NLS-1$
				values.put("true", label); //$NON-NLS-1$
			}
			for (WizardXMLElement value : option.getChildren()) {
				value.checkTag("value"); //$NON-NLS-1$
				values.put(value.getRequiredAttribute("id"), value.getOptionalAttribute("label", null)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			defaultValue = option.getOptionalAttribute("default", values.isEmpty() ? null : values.keySet().iterator().next()); //$NON-NLS-1$
		}
	}

	private final List<WizardXMLElement> pages = new ArrayList<WizardXMLElement>();
	private final Map<String, UIPossibility> options = new LinkedHashMap<String, UIPossibility>();
	private final Map<String, String[]> conditions = new HashMap<String, String[]>();
	private final Map<String, String> current = new HashMap<String, String>();

	/**
	 * Reads a ui element: page elements holding options, and condition elements. Null gives a UI
	 * with no options.
	 */
	public WizardUI(WizardXMLElement ui) throws WizardException {
		if (ui == null)
			return;
		for (WizardXMLElement child : ui.getChildren()) {
			if (child.getName().equals("page")) { //$NON-NLS-1$
				pages.add(child);
				for (WizardXMLElement option : child.getChildren()) {
					UIPossibility poss = new UIPossibility(option);
					options.put(poss.id, poss);
					current.put(poss.id, poss.defaultValue);
				}
			} else if (child.getName().equals("condition")) { //$NON-NLS-1$
				conditions.put(child.getRequiredAttribute("id"), new String[] { //$NON-NLS-1$
						child.getRequiredAttribute("option"), child.getRequiredAttribute("value") }); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				child.throwIllegalElementException();
			}
		}
	}

	/**
	 * Null holds; an unknown condition is logged and does not hold.
	 */
	public boolean evaluateConditionID(String id) {
		if (id == null)
			return true;
		String[] condition = conditions.get(id);
		if (condition == null) {
			Logger.logWarning("Unknown condition " + id); //$NON-NLS-1$
			return false;
		}
		return condition[1].equals(current.get(condition[0]));
	}

	public void setValue(String optionId, String value) {
		current.put(optionId, value);
	}

	public boolean hasPages() {
		return !pages.isEmpty();
	}

	public LinkedList<UIPossibility> getInitialPossibilities() {
		return new LinkedList<UIPossibility>(options.values());
	}

	/**
	 * Adds to out one copy of base per value of uiPoss, with that value set.
	 */
	public void generatePossibility(Possibility base, List<Possibility> out, UIPossibility uiPoss) {
		for (String value : uiPoss.values.keySet()) {
			Possibility p = new Possibility(base);
			p.values.put(uiPoss.id, value);
			out.add(p);
		}
	}

	public void generateRemainingDefaults(Possibility p, List<UIPossibility> rest) {
		for (UIPossibility uiPoss : rest)
			p.values.put(uiPoss.id, uiPoss.defaultValue);
	}

	public void apply(Possibility p) {
		current.putAll(p.values);
	}

	/**
	 * One wizard page per page element, with a combo or a check box per option.
	 */
	public List<IWizardPage> createPages() {
		List<IWizardPage> result = new ArrayList<IWizardPage>();
		for (final WizardXMLElement page : pages) {
			result.add(new WizardPage(page.getOptionalAttribute("id", null), page.getOptionalAttribute("title", null), null) { //$NON-NLS-1$ //$NON-NLS-2$
				{
					setDescription(page.getOptionalAttribute("description", null)); //$NON-NLS-1$
				}

				public void createControl(Composite parent) {
					Composite composite = new Composite(parent, SWT.NONE);
					composite.setLayout(new GridLayout(2, false));
					for (WizardXMLElement element : page.getChildren())
						createOptionControl(composite, options.get(element.getOptionalAttribute("id", null))); //$NON-NLS-1$
					setControl(composite);
				}
			});
		}
		return result;
	}

	private void createOptionControl(Composite parent, final UIPossibility option) {
		if (option.isBoolean) {
			final Button check = new Button(parent, SWT.CHECK);
			check.setText(option.label);
			check.setSelection("true".equals(current.get(option.id))); //$NON-NLS-1$
			check.setData(option.id);
			check.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					setValue(option.id, String.valueOf(check.getSelection()));
				}
			});
			new Label(parent, SWT.NONE);
		} else {
			new Label(parent, SWT.NONE).setText(option.label);
			final Combo combo = new Combo(parent, SWT.READ_ONLY);
			final String[] ids = option.values.keySet().toArray(new String[0]);
			for (String id : ids)
				combo.add(option.values.get(id) != null ? option.values.get(id) : id);
			combo.select(Arrays.asList(ids).indexOf(current.get(option.id)));
			combo.setData(option.id);
			combo.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					setValue(option.id, ids[combo.getSelectionIndex()]);
				}
			});
		}
	}
}
