package com.lorridor.core.ide.wizard.ui;

/**
 * A wizard definition that cannot be read or evaluated.
 */
public class WizardException extends Exception {
	private static final long serialVersionUID = 1L;

	public WizardException(String message) {
		super(message);
	}

	public WizardException(String message, Throwable cause) {
		super(message, cause);
	}
}
