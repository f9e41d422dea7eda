/*
 * Holds the calculator's shared constants: function patterns that each wrap one %s placeholder,
 * and single-character symbol arrays grouped in the nested Symbols class.
 */
package com.taltelio.android.wp7calculator;

public final class CalcTemplates {

	/**
	 * Each trig pattern has three variants: plain, names ending in Degrees using a d suffix, and
	 * names ending in Gradians using a g suffix; square, powerOfTen and factorial put the
	 * placeholder inside parentheses.
	 */
	public static final FunctionTemplate sin = new FunctionTemplate("sin(%s)"),
			cos = new FunctionTemplate("cos(%s)"),
			tan = new FunctionTemplate("tan(%s)"),
			sinDegrees = new FunctionTemplate("sind(%s)"),
			cosDegrees = new FunctionTemplate("cosd(%s)"),
			tanDegrees = new FunctionTemplate("tand(%s)"),
			sinGradians = new FunctionTemplate("sing(%s)"),
			cosGradians = new FunctionTemplate("cosg(%s)"),
			tanGradians = new FunctionTemplate("tang(%s)"),
			log = new FunctionTemplate("log(%s)"),
			ln = new FunctionTemplate("ln(%s)"),
			sqrt = new FunctionTemplate("sqrt(%s)"),
			square = new FunctionTemplate("(%s)^2"),
			powerOfTen = new FunctionTemplate("10^(%s)"),
			factorial = new FunctionTemplate("(%s)!");
	
	/**
	 * A final class that is a collection of predefined symbols.
	 */
	public static final class Symbols {
		
		/**
		 * Each sign is a one-element char array; digits lists '0' through '9' in order, so
		 * digits[n] is the character for the value n.
		 */
		public static final char[] 
				equalsSign = {'='}, 
				multiplySign = {'*'}, 
				openParen = {'('}, 
				closeParen = {')'}, 
				factorialSign = {'!'},
				percentSign = {'%'},
				minusSign = {'-'},
				plusSign = {'+'},
				digits = {'0','1','2','3','4','5','6','7','8','9'};
		
		/**
		 * Ten, taken from digits.length so it follows that array's size.
		 */
		public static final int digitCount = digits.length;
		
	}
	
}
