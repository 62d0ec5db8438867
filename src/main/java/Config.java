/*
 * Resolves the keys that script data uses into strings, numbers, booleans and rows, and evaluates
 * the condition strings that scripts test. Conditions read the variables set through setVariable
 * and the lastValue register. featureFlags holds the event and feature bytes.
 */
import java.util.Hashtable;
import java.util.Vector;

// Key look-ups into a file's pools (format: /data/script.txt), script variables and expressions,
// and the 300 saved flag bytes (per-event states and feature flags).
public class Config
{
	static byte[] featureFlags = new byte[300];
	static int lastValue;
	static Hashtable variables = new Hashtable();

	static final String[] OPS = {"==", "!=", ">=", "<=", ">", "<"};

	/**
	 * A non-negative key is its own value. A negative key k indexes the number pool at -1-k, so -1
	 * reads ints[0] and -3 reads ints[2].
	 */
	static int lookupInt(short key, String[] strs, int[] ints)
	{return key >= 0 ? key : ints[-1 - key];
	}

	static String lookupString(short key, String[] strs)
	{return strs[key];
	}

	/**
	 * Text other than the literals true and false is taken as a condition, so a stored string such
	 * as x>=3 yields its evaluated result.
	 */
	static boolean lookupBool(short key, String[] strs)
	{String value = strs[key];
	if (value.equals("true")) return true;
	if (value.equals("false")) return false;
	return evalExpression(value);
	}

	static short[] lookupShorts(short key, short[][] table)
	{return key < 0 ? null : table[key];
	}

	/**
	 * Matches don't overlap and empty pieces are kept. For example, split("a,,b", ",") gives a, an
	 * empty string and b, and text without the separator gives a one-element array.
	 */
	static String[] split(String text, String sep)
	{Vector parts = new Vector();
	int from = 0;
	int at;
	while ((at = text.indexOf(sep, from)) >= 0)
	{parts.addElement(text.substring(from, at));
	from = at + sep.length();
	}
	parts.addElement(text.substring(from));
	String[] out = new String[parts.size()];
	parts.copyInto(out);
	return out;
	}

	static int parseInt(String text)
	{return Integer.parseInt(text.trim());
	}

	static void setVariable(String name, String value)
	{variables.put(name, value);
	}

	// a||b&&c: && binds tighter; see /data/script.txt
	static boolean evalExpression(String expr)
	{String[] any = split(expr, "||");
	for (int i = 0; i < any.length; i++)
	{String[] all = split(any[i], "&&");
	boolean ok = true;
	for (int j = 0; j < all.length && ok; j++)
	{ok = compare(all[j]);
	}
	if (ok) return true;
	}
	return false;
	}

	/**
	 * Operators are tried in OPS order, so a>=2 matches >= before > is tried. An operator at index
	 * 0 is skipped. If either side is not a number, only == and != can hold, compared as text.
	 * With no operator, a term is true unless its value is 0, so an unset variable counts as
	 * false.
	 */
	static boolean compare(String term)
	{for (int k = 0; k < OPS.length; k++)
	{int at = term.indexOf(OPS[k]);
	if (at > 0)
	{String left = valueOf(term.substring(0, at));
	String right = valueOf(term.substring(at + OPS[k].length()));
	if (!isNumber(left) || !isNumber(right))
	{return k < 2 && left.equals(right) == (k == 0);
	}
	int diff = parseInt(left) - parseInt(right);
	switch (k)
	{case 0: return diff == 0;
	case 1: return diff != 0;
	case 2: return diff >= 0;
	case 3: return diff <= 0;
	case 4: return diff > 0;
	}
	return diff < 0;
	}
	}
	return !valueOf(term).equals("0");
	}

	/**
	 * Numbers pass through unchanged, lastValue reads the register, other names read variables,
	 * and an unknown name yields 0.
	 */
	static String valueOf(String operand)
	{String token = operand.trim();
	if (isNumber(token)) return token;
	if (token.equals("lastValue")) return "" + lastValue;
	String value = (String)variables.get(token);
	return value == null ? "0" : value;
	}

	static boolean isNumber(String text)
	{try
	{parseInt(text);
	return true;
	} catch (NumberFormatException e)
	{return false;
	}
	}
}
