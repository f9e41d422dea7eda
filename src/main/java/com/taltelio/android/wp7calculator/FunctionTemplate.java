package com.taltelio.android.wp7calculator;

/** An expression template that takes one operand in place of its %s. */
public final class FunctionTemplate {

	private final String template;

	public FunctionTemplate(String template) {
		this.template = template;
	}

	/** Puts the operand in place of %s, e.g. "(%s)^2" with "5" gives "(5)^2". */
	public String apply(String operand) {
		// Every %s is replaced, so a template with two of them takes the operand twice.
		return template.replace("%s", operand);
	}
}
