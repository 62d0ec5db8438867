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

	static int lookupInt(short key, String[] strs, int[] ints)
	{return key >= 0 ? key : ints[-1 - key];
	}

	static String lookupString(short key, String[] strs)
	{return strs[key];
	}

	static boolean lookupBool(short key, String[] strs)
	{String s = strs[key];
	if (s.equals("true")) return true;
	if (s.equals("false")) return false;
	return evalExpression(s);
	}

	static short[] lookupShorts(short key, short[][] table)
	{return key < 0 ? null : table[key];
	}

	static String[] split(String s, String sep)
	{Vector parts = new Vector();
	int from = 0;
	int at;
	while ((at = s.indexOf(sep, from)) >= 0)
	{parts.addElement(s.substring(from, at));
	from = at + sep.length();
	}
	parts.addElement(s.substring(from));
	String[] out = new String[parts.size()];
	parts.copyInto(out);
	return out;
	}

	static int parseInt(String s)
	{return Integer.parseInt(s.trim());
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

	static boolean compare(String term)
	{for (int k = 0; k < OPS.length; k++)
	{int at = term.indexOf(OPS[k]);
	if (at > 0)
	{String a = valueOf(term.substring(0, at));
	String b = valueOf(term.substring(at + OPS[k].length()));
	if (!isNumber(a) || !isNumber(b))
	{return k < 2 && a.equals(b) == (k == 0);
	}
	int d = parseInt(a) - parseInt(b);
	switch (k)
	{case 0: return d == 0;
	case 1: return d != 0;
	case 2: return d >= 0;
	case 3: return d <= 0;
	case 4: return d > 0;
	}
	return d < 0;
	}
	}
	return !valueOf(term).equals("0");
	}

	static String valueOf(String operand)
	{String s = operand.trim();
	if (isNumber(s)) return s;
	if (s.equals("lastValue")) return "" + lastValue;
	String v = (String)variables.get(s);
	return v == null ? "0" : v;
	}

	static boolean isNumber(String s)
	{try
	{parseInt(s);
	return true;
	} catch (NumberFormatException e)
	{return false;
	}
	}
}
