package com.lorridor.core.ide.wizard.ui;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of messages.properties beside this class.
 */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.lorridor.core.ide.wizard.ui.messages"); //$NON-NLS-1$

	/**
	 * Formats the text of key with args through MessageFormat; null args give the text as it is.
	 */
	public static String getString(String key, Object[] args) {
		String text = BUNDLE.getString(key);
		return args == null ? text : MessageFormat.format(text, args);
	}
}
