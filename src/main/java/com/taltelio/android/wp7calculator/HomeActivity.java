/*
 * Runs the calculator screen. onCreate applies saved preferences, builds the display and the
 * history list, and wires every CalcButton in the layout to onClick. onClick turns each key's
 * function code into an edit of the expression string shown on the display. = passes that string
 * to evaluate, which rewrites the display symbols into exp4j syntax and adds degree, gradian, log
 * and factorial support. A successful result goes into the history, which is saved on each pause,
 * and becomes the new expression.
 */
package com.taltelio.android.wp7calculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.widget.WPListView;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.math.BigDecimal;
import java.math.MathContext;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

/**
 * The launcher: a display, the history and a keypad of CalcButtons. Each key's function code says
 * what it does; function keys wrap the display in their CalcTemplates template, and = evaluates it.
 */
public final class HomeActivity extends WPActivity implements View.OnClickListener {

	public static final String FLURRY_API_KEY = "YOUR_API_KEY";

	public static final String ERROR = "Error";
	private static final String[] ANGLE_MODES = {"DEG", "RAD", "GRAD"};

	private WPTextView display;
	private HistoryManager history;
	/**
	 * The text being built. It is kept apart from the display, which shows "0" when this is empty
	 * and Error after a failed evaluation.
	 */
	private String expression = "";
	/**
	 * Set after = so that a following digit or point starts a new number, while an operator
	 * continues from the result.
	 */
	private boolean startAfresh = false;
	private int angleMode = 0;
	private boolean crashReportingEnabled = true;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		crashReportingEnabled = prefs.getBoolean("acra.enable", crashReportingEnabled);
		// The accent stored by the accent screen is applied before setContentView inflates the
		// layout.
		Theme.setAccentColor(prefs.getInt("Accent_Color", Theme.getAccentColor()));

		setContentView(R.layout.home);
		display = (WPTextView) findViewById(R.id.display);
		history = new HistoryManager(this);
		((WPListView) findViewById(R.id.history)).setAdapter(history.createAdapter(R.layout.history_item));
		listenToKeys((ViewGroup) findViewById(android.R.id.content));

		if (prefs.getBoolean("Animation_Mode", true)) {
			// Both turns pivot on the vertical middle of the screen: entering swings from 90° to
			// flat, leaving from flat to -90°, each in 250 ms.
			final float middle = getResources().getDisplayMetrics().heightPixels / 2f;
			final RotationAnimation enter = new RotationAnimation(90f, 0f, 0f, middle);
			final RotationAnimation exit = new RotationAnimation(0f, -90f, 0f, middle);
			enter.setDuration(250);
			exit.setDuration(250);
			setAnimations(enter, exit);
		}
	}

	private void listenToKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof CalcButton) child.setOnClickListener(this);
			else if (child instanceof ViewGroup) listenToKeys((ViewGroup) child);
		}
	}

	@Override protected void onStart() {
		// The session starts before super.onStart and ends after super.onStop, so it spans the
		// visible lifetime.
		if (crashReportingEnabled)
			FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
		if (crashReportingEnabled)
			FlurryAgent.onEndSession(this);
	}

	@Override protected void onPause() {
		super.onPause();
		history.save();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "accent color");
		menu.add(0, 2, 0, "clear history");
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) startActivity(new Intent(this, ThemeActivity.class));
		else if (item.getItemId() == 2) history.clear();
		return true;
	}

	@Override public void onClick(View view) {
		final CalcButton key = (CalcButton) view;
		final int function = key.getFunction();
		// After =, the old result is dropped when the display shows Error or the key is a digit or
		// the point (codes up to 20). An operator keeps the result as its left operand, so 12 then
		// + gives "12+".
		if (startAfresh && (ERROR.equals(display.getText().toString()) || function <= 20))
			expression = "";
		// Cycling the angle mode leaves startAfresh as it was, so a result survives a mode change.
		if (function != 49) startAfresh = false;

		// Digits 10–19 append '0'–'9', so 13 gives '3'. Codes 20–27 append . + − × ÷ ( ) % in that
		// order, so 23 gives ×. 29 clears and 30 drops the last character. 40–48 wrap the
		// expression, or "0" when it is empty, in a function template.
		if (function >= 10 && function <= 19) expression += (char) ('0' + function - 10);
		else if (function >= 20 && function <= 27) expression += ".+−×÷()%".charAt(function - 20);
		else if (function == 29) expression = "";
		else if (function == 30 && expression.length() > 0)
			expression = expression.substring(0, expression.length() - 1);
		else if (function >= 40 && function <= 48)
			expression = template(function).apply(expression.length() > 0 ? expression : "0");
		else if (function == 49) {
			angleMode = (angleMode + 1) % ANGLE_MODES.length;
			key.setText(ANGLE_MODES[angleMode]);
		} else if (function == 28) {
			final String result = evaluate(expression);
			// Only successful results reach the history; on failure the expression is emptied and
			// Error is shown.
			if (result != null) history.addEntry(new HistoryManager.HistoryEntry(expression, result));
			expression = (result != null) ? result : "";
			display.setText((result != null) ? result : ERROR);
			startAfresh = true;
			// Returns before the common display update below, which would overwrite the result or
			// Error.
			return;
		}
		display.setText(expression.length() > 0 ? expression : "0");
	}

	/** The template of a function key; sin, cos and tan follow the angle mode. */
	private FunctionTemplate template(int function) {
		// Rows are sin, cos and tan; columns follow ANGLE_MODES. So function 41 in mode 2 picks
		// cosGradians.
		final FunctionTemplate[][] trig = {
			{CalcTemplates.sinDegrees, CalcTemplates.sin, CalcTemplates.sinGradians},
			{CalcTemplates.cosDegrees, CalcTemplates.cos, CalcTemplates.cosGradians},
			{CalcTemplates.tanDegrees, CalcTemplates.tan, CalcTemplates.tanGradians}};
		if (function <= 42) return trig[function - 40][angleMode];
		final FunctionTemplate[] others = {CalcTemplates.log, CalcTemplates.ln, CalcTemplates.sqrt,
				CalcTemplates.square, CalcTemplates.powerOfTen, CalcTemplates.factorial};
		// Codes 43–48 map in order, so 45 gives sqrt.
		return others[function - 43];
	}

	/** Evaluates the expression with exp4j; null when it can't be evaluated. */
	static String evaluate(String expression) {
		try {
			// The display's −, × and ÷ become exp4j's ASCII operators. The extra functions and the
			// postfix ! are registered on every build.
			final double value = new ExpressionBuilder(expression.replace('−', '-').replace('×', '*').replace('÷', '/'))
					.functions(angle("sind", Math.PI / 180, 0), angle("cosd", Math.PI / 180, 1), angle("tand", Math.PI / 180, 2),
							angle("sing", Math.PI / 200, 0), angle("cosg", Math.PI / 200, 1), angle("tang", Math.PI / 200, 2),
							new Function("log") { @Override public double apply(double... a) { return Math.log10(a[0]); } },
							new Function("ln") { @Override public double apply(double... a) { return Math.log(a[0]); } })
					.operator(new Operator("!", 1, true, Operator.PRECEDENCE_POWER + 1) {
						@Override public double apply(double... a) { return factorial(a[0]); }
					})
					.build().evaluate();
			// Results such as ln of a negative number come out as NaN and are reported as
			// failures.
			if (Double.isNaN(value) || Double.isInfinite(value)) return null;
			// Rounds to 12 significant digits and writes without an exponent. For example, 0.1+0.2
			// evaluates to 0.30000000000000004, rounds to 0.300000000000 and strips to "0.3".
			return new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros().toPlainString();
		} catch (RuntimeException e) {
			// Parse errors and the factorial's IllegalArgumentException both end here as null.
			return null;
		}
	}

	/** sin (0), cos (1) or tan (2) of an angle given in units of the given size in radians. */
	private static Function angle(String name, final double unit, final int which) {
		return new Function(name) {
			@Override public double apply(double... a) {
				// unit is one angle unit in radians: sind(90) gives 90 × π/180 = π/2, whose sine
				// is 1.
				final double radians = a[0] * unit;
				return which == 0 ? Math.sin(radians) : which == 1 ? Math.cos(radians) : Math.tan(radians);
			}
		};
	}

	static double factorial(double n) {
		// 171! exceeds the largest double, so 170 is the top. Fractions and negatives also fail,
		// which evaluate turns into null.
		if (n < 0 || n != Math.rint(n) || n > 170) throw new IllegalArgumentException("n! needs a whole n from 0 to 170");
		double result = 1;
		// Starting at 2 keeps 0! and 1! at 1; for 5 the loop gives 2×3×4×5 = 120.
		for (int i = 2; i <= n; i++) result *= i;
		return result;
	}
}
