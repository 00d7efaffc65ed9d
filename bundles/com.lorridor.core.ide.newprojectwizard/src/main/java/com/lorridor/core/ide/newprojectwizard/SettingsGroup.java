/*
 * Turns a settingsGroup XML element into an ordered list of ApplySetting entries plus at most one
 * VariablesGroup. Plain applySetting children are added as they are. Enumerated settings, nested
 * groups and group references are each wrapped in an ApplySetting whose id starts with this
 * group's id, so that entry ids differ between parent groups. A private constructor builds the
 * one-setting sub-groups used for enumeration maps. getApplySettings returns the live list, so
 * entries appended later by addSettings are visible to every holder of that list.
 */
package com.lorridor.core.ide.newprojectwizard;

import com.lorridor.core.ide.wizard.internal.VariablesGroup;
import com.lorridor.core.ide.wizard.ui.WizardException;
import com.lorridor.core.ide.wizard.ui.WizardXMLElement;

import java.util.ArrayList;

class SettingsGroup
{
	private ArrayList<ApplySetting> applySettings; 
	private static final String TAG_SETTINGS_GROUP = "settingsGroup";
	private static final String TAG_SETTINGS_GROUP_REF = "settingsGroupRef";
	private static final String TAG_APPLY_SETTING = "applySetting";
	private static final String TAG_APPLY_ENUMERATED_SETTING = "applyEnumeratedSetting";

	private static final String TAG_ENUMERATION_MAP = "enumerationMap";
	
	private final String id;
	private final String conditionID;
	private static final String ATTR_ID = "id";
	private static final String ATTR_CONDITION_ID = "conditionId";
	private static final String ATTR_SETTING_ID = "settingId";
	private static final String ATTR_PROJECT_ENUM_VALUE = "projectSettingValue";

	private final VariablesGroup variables;
	/**
	 * The id attribute is required, while conditionId is optional and stays null when absent; any
	 * child tag not handled below goes to throwIllegalElementException.
	 */
	public SettingsGroup(WizardXMLElement configSettings) throws WizardException {
		configSettings.checkTag(TAG_SETTINGS_GROUP);
		this.id = configSettings.getRequiredAttribute(ATTR_ID);
		this.conditionID = configSettings.getOptionalAttribute(ATTR_CONDITION_ID, null);
		this.applySettings = new ArrayList<ApplySetting>();
		VariablesGroup vars = null;
		for (WizardXMLElement child: configSettings.getChildren()) {
			if (child.getName().equals(TAG_APPLY_SETTING)) {
				this.applySettings.add(new ApplySetting(child));
			} else if (child.getName().equals(TAG_APPLY_ENUMERATED_SETTING)) {
				// Each enumerationMap child becomes its own one-setting sub-group. E.g. settingId
				// "opt" with value "on" in group "g" gives sub-group id
				// "com.lorridor.core.ide.newprojectwizard.enum.opt.value.on", listed under
				// "g.enum." plus that id.
				String settingID = child.getRequiredAttribute(ATTR_SETTING_ID);
				// Each child here is checked against the enumerationMap tag, and each one must
				// carry both a conditionId and a projectSettingValue.
				for (WizardXMLElement element: child.getChildren())	{
					element.checkTag(TAG_ENUMERATION_MAP);
					String condID = element.getRequiredAttribute(ATTR_CONDITION_ID);
					String enumValue = element.getRequiredAttribute(ATTR_PROJECT_ENUM_VALUE);
					SettingsGroup subGroup = new SettingsGroup(settingID, condID, enumValue);
					this.applySettings.add(new ApplySetting(id + ".enum." + subGroup.getId(), subGroup));
				}
			} else if (child.getName().equals(TAG_SETTINGS_GROUP)) {
				SettingsGroup subGroup = new SettingsGroup(child);
				this.applySettings.add(new ApplySetting(id + ".subgroup." + subGroup.getId(), subGroup));
			} else if (child.getName().equals(TAG_SETTINGS_GROUP_REF)) {
				String refID = child.getRequiredAttribute(ATTR_ID);
				// Only the referenced id is stored here; the group it names is not looked up while
				// parsing.
				this.applySettings.add(new ApplySetting(id + ".groupRef." + refID, refID, 
						10001,
						0));
			} else	if (child.getName().equals("variables")) {
				// A second variables child throws, so the group holds at most one VariablesGroup.
				if (vars != null) {
					throw new WizardException("More than one variable group");
				}
				vars = new VariablesGroup();
				vars.addElement(child);
			} else {
				child.throwIllegalElementException();
			}
		}
		
		// Left null when the element has no variables child.
		this.variables = vars;
	}	
	
	/**
	 * Two groups are equal when their ids match, whatever their settings; any other type falls
	 * back to identity comparison.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SettingsGroup) {
			return this.id.equals(((SettingsGroup)other).id);
		}
		
		return super.equals(other);
	}
	
	/**
	 * The map's condition id becomes this sub-group's condition, and its single entry binds
	 * settingID to enumValue; it has no variables.
	 */
	private SettingsGroup(String settingID, String condID, String enumValue) {
		this.id = "com.lorridor.core.ide.newprojectwizard.enum." + settingID + ".value." + enumValue;
		this.conditionID = condID;
		this.applySettings = new ArrayList<ApplySetting>();
		this.applySettings.add(new ApplySetting(settingID, enumValue, 
				1,
				1));
		this.variables = null;
	}
	
	/**
	 * Elements with any other tag are skipped silently, not rejected.
	 */
	public void addSettings(WizardXMLElement[] elements) throws WizardException {
		for (WizardXMLElement element: elements) {
			if (element.getName().equals(TAG_APPLY_SETTING)) { 
				applySettings.add(new ApplySetting(element));
			}
		}
		
	}
	
	public ArrayList<ApplySetting> getApplySettings() {
		return applySettings;
	}
	
	public String getConditionID() {
		return conditionID;
	}
	
	public String getId() {
		return id;
	}
	
	public VariablesGroup getVariables() {
		return this.variables;
	}
}
