// Stand-in for the host platform (kd.bos): the formula engine: reads the variables that a formula names, written from the plug-ins' calls.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {
	// an identifier: a letter or underscore, then letters, digits, underscores or dots; numbers are constants
	private static final Pattern VARIABLE = Pattern.compile("(?<![\\w.])[\\p{L}_][\\p{L}\\d_.]*");

	/** The variables of the formula, each once, in the order they first appear. */
	public static String[] extractVariables(String formula) {
		Set<String> variables = new LinkedHashSet<>();
		Matcher m = VARIABLE.matcher(formula == null ? "" : formula);
		while (m.find()) {
			variables.add(m.group());
		}
		return variables.toArray(new String[0]);
	}
}
