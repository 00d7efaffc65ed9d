package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.ui.Messages;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One setting of a settings group: an option value with its type and mode, or a nested or
 * referenced settings group.
 */
class ApplySetting {

	public static class ConditionalValue {
		private final String value;
		private final String conditionId;

		ConditionalValue(String value, String conditionId) {
			this.value = value;
			this.conditionId = conditionId;
		}

		public String getValue() {
			return value;
		}

		public String getConditionId() {
			return conditionId;
		}
	}

	/**
	 * Keywords of the type and mode attributes; a keyword's number is its index plus one, and the
	 * first is the default.
	 */
	private static final String[] TYPES = { "string", "boolean", "integer", "list", "quotedList" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final String[] MODES = { "replace", "append", "prepend", "appendWithSpace", "prependWithSpace" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	static final int TYPE_GROUP = 10000;

	private static final String TAG_APPLY_SETTING = "applySetting"; //$NON-NLS-1$
	private static final String TAG_LIST_VALUE = "listValue"; //$NON-NLS-1$
	private static final String ATTR_SETTING_ID = "settingId"; //$NON-NLS-1$
	private static final String ATTR_VALUE = "value"; //$NON-NLS-1$
	private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	private static final String ATTR_MODE = "mode"; //$NON-NLS-1$
	private static final String ATTR_CONDITION_ID = "conditionId"; //$NON-NLS-1$

	private final String settingID;
	private final String value;
	private final int type;
	private final int mode;
	private final SettingsGroup subSettings;
	private final ArrayList<ConditionalValue> listValues = new ArrayList<ConditionalValue>();

	public ApplySetting(WizardXMLElement element) throws WizardException {
		element.checkTag(TAG_APPLY_SETTING);
		settingID = element.getRequiredAttribute(ATTR_SETTING_ID);
		value = element.getOptionalAttribute(ATTR_VALUE, null);
		type = parseKeyword(element, ATTR_TYPE, TYPES);
		mode = parseKeyword(element, ATTR_MODE, MODES);
		subSettings = null;
		for (WizardXMLElement child : element.getChildren()) {
			child.checkTag(TAG_LIST_VALUE);
			listValues.add(new ConditionalValue(child.getRequiredAttribute(ATTR_VALUE), child.getOptionalAttribute(ATTR_CONDITION_ID, null)));
		}
	}

	public ApplySetting(String id, SettingsGroup subSettings) {
		this.settingID = id;
		this.value = null;
		this.type = TYPE_GROUP;
		this.mode = 1;
		this.subSettings = subSettings;
	}

	public ApplySetting(String settingId, String value, int type, int mode) {
		this.settingID = settingId;
		this.value = value;
		this.type = type;
		this.mode = mode;
		this.subSettings = null;
	}

	private static int parseKeyword(WizardXMLElement element, String attribute, String[] keywords) throws WizardException {
		String keyword = element.getOptionalAttribute(attribute, keywords[0]);
		int index = Arrays.asList(keywords).indexOf(keyword);
		if (index < 0)
			throw new WizardException(Messages.getString("ApplySetting_unknownKeyword", new Object[] { attribute, keyword, element.getName() })); //$NON-NLS-1$
		return index + 1;
	}

	public int getType() {
		return type;
	}

	public int getMode() {
		return mode;
	}

	public String getSettingID() {
		return settingID;
	}

	public String getStringValue() {
		return value;
	}

	public SettingsGroup getSubSettings() {
		return subSettings;
	}

	/**
	 * The listValue children, or else the single value, so that an enumerated value also reaches a
	 * list option; empty when there is neither.
	 */
	public ConditionalValue[] getListValue() {
		if (listValues.isEmpty() && value != null)
			return new ConditionalValue[] { new ConditionalValue(value, null) };
		return listValues.toArray(new ConditionalValue[listValues.size()]);
	}
}
