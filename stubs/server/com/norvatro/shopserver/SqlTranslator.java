/*
 * Stand-in for the shop's SQL Server, used by the tests and the start command on this machine:
 * rewrites the T-SQL the app (and jTDS) sends so that H2 2.2 in MSSQLServer mode runs it as the real
 * server would. String literals are never changed; only the forms H2 does not accept are rewritten.
 */
package com.norvatro.shopserver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SqlTranslator {
	/** Schemas of the H2 database (more are learnt by initSession): H2 matches schema names by case, T-SQL not. */
	private static final Set<String> SCHEMAS = ConcurrentHashMap.newKeySet();
	static {
		SCHEMAS.addAll(Arrays.asList("SM", "BOT", "dbo"));
	}
	/** The database the app logs in to: {@code Tracs.dbo.T} is {@code dbo.T}. */
	private static final String DATABASE = "Tracs";
	/** H2 keywords that T-SQL lets the app use as plain names (Value, Year, RowNum...): quoted when so used. */
	private static final Set<String> H2_KEYWORDS = words("VALUE YEAR MONTH DAY HOUR MINUTE SECOND INTERVAL ROWNUM "
			+ "LIMIT QUALIFY REGEXP ILIKE MINUS GROUPS WINDOW ARRAY UNKNOWN");
	private static final Set<String> STARTERS = words("SELECT INSERT UPDATE DELETE SET DECLARE EXEC EXECUTE CREATE "
			+ "ALTER DROP TRUNCATE MERGE USE PRINT IF BEGIN COMMIT ROLLBACK SAVE GRANT REVOKE DENY WHILE RETURN");
	private static final Set<String> HINTS = words("NOLOCK READUNCOMMITTED UPDLOCK ROWLOCK HOLDLOCK READPAST TABLOCK "
			+ "TABLOCKX XLOCK PAGLOCK NOWAIT READCOMMITTED READCOMMITTEDLOCK REPEATABLEREAD SERIALIZABLE NOEXPAND");
	private static final Set<String> CHAR_TYPES = words("VARCHAR NVARCHAR CHAR NCHAR TEXT NTEXT");
	private static final Map<String, String> DATE_STYLES = Map.ofEntries(Map.entry("1", "MM/dd/yy"),
			Map.entry("101", "MM/dd/yyyy"), Map.entry("2", "yy.MM.dd"), Map.entry("102", "yyyy.MM.dd"),
			Map.entry("3", "dd/MM/yy"), Map.entry("103", "dd/MM/yyyy"), Map.entry("4", "dd.MM.yy"),
			Map.entry("104", "dd.MM.yyyy"), Map.entry("5", "dd-MM-yy"), Map.entry("105", "dd-MM-yyyy"),
			Map.entry("8", "HH:mm:ss"), Map.entry("108", "HH:mm:ss"), Map.entry("10", "MM-dd-yy"),
			Map.entry("110", "MM-dd-yyyy"), Map.entry("11", "yy/MM/dd"), Map.entry("111", "yyyy/MM/dd"),
			Map.entry("12", "yyMMdd"), Map.entry("112", "yyyyMMdd"), Map.entry("20", "yyyy-MM-dd HH:mm:ss"),
			Map.entry("120", "yyyy-MM-dd HH:mm:ss"), Map.entry("21", "yyyy-MM-dd HH:mm:ss.SSS"),
			Map.entry("121", "yyyy-MM-dd HH:mm:ss.SSS"), Map.entry("23", "yyyy-MM-dd"),
			Map.entry("126", "yyyy-MM-dd'T'HH:mm:ss.SSS"), Map.entry("100", "MMM d yyyy h:mma"),
			Map.entry("0", "MMM d yyyy h:mma"), Map.entry("106", "dd MMM yyyy"), Map.entry("107", "MMM dd, yyyy"));
	/** DATEPART units as H2 EXTRACT fields. */
	private static final Map<String, String> PARTS = Map.ofEntries(Map.entry("YEAR", "YEAR"), Map.entry("YY", "YEAR"),
			Map.entry("YYYY", "YEAR"), Map.entry("QUARTER", "QUARTER"), Map.entry("QQ", "QUARTER"),
			Map.entry("Q", "QUARTER"), Map.entry("MONTH", "MONTH"), Map.entry("MM", "MONTH"), Map.entry("M", "MONTH"),
			Map.entry("DAYOFYEAR", "DAY_OF_YEAR"), Map.entry("DY", "DAY_OF_YEAR"), Map.entry("Y", "DAY_OF_YEAR"),
			Map.entry("DAY", "DAY"), Map.entry("DD", "DAY"), Map.entry("D", "DAY"), Map.entry("WEEK", "WEEK"),
			Map.entry("WK", "WEEK"), Map.entry("WW", "WEEK"), Map.entry("WEEKDAY", "DAY_OF_WEEK"),
			Map.entry("DW", "DAY_OF_WEEK"), Map.entry("HOUR", "HOUR"), Map.entry("HH", "HOUR"),
			Map.entry("MINUTE", "MINUTE"), Map.entry("MI", "MINUTE"), Map.entry("N", "MINUTE"),
			Map.entry("SECOND", "SECOND"), Map.entry("SS", "SECOND"), Map.entry("S", "SECOND"),
			Map.entry("MILLISECOND", "MILLISECOND"), Map.entry("MS", "MILLISECOND"));
	/** DATEADD/DATEDIFF units H2 does not know. */
	private static final Map<String, String> ADD_UNITS = Map.of("QQ", "QUARTER", "Q", "QUARTER", "Y", "DAYOFYEAR",
			"WEEKDAY", "DAY", "DW", "DAY", "W", "DAY");

	private SqlTranslator() {
	}

	/** Learns the schema names of the H2 database behind this connection (the servers call it on each new one). */
	public static void initSession(Connection h2) throws SQLException {
		try (Statement st = h2.createStatement();
				ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")) {
			while (rs.next()) SCHEMAS.add(rs.getString(1));
		}
	}

	/**
	 * The T-SQL text (one statement or a batch) as H2 SQL. Each statement is translated on its own; a
	 * statement with no H2 meaning (session SET options, USE, PRINT...) becomes nothing, so a single such
	 * statement gives "". Several statements are joined with ";\n" (run them one by one: see splitBatch).
	 * H2 has no IF: an IF statement is for ifParts (only jTDS's IF @@TRANCOUNT > 0 COMMIT TRAN is translated).
	 */
	public static String toH2(String tsql) {
		List<String> statements = splitBatch(tsql);
		if (statements.size() == 1) return translate(tokenize(statements.get(0)));
		StringBuilder out = new StringBuilder();
		for (String statement : statements) {
			String h2 = translate(tokenize(statement));
			if (h2.isEmpty()) continue;
			if (out.length() > 0) out.append(";\n");
			out.append(h2);
		}
		return out.toString();
	}

	/**
	 * Splits a T-SQL batch into statements: at ';' and where a new statement begins without one (T-SQL
	 * needs no separator: jTDS sends "SET ROWCOUNT 0 SET TEXTSIZE 2147483647" and its start-up batch one
	 * statement a line). Parentheses, literals, [names], comments and BEGIN ... END blocks are respected;
	 * IF cond statement [ELSE statement] stays one statement (see ifParts).
	 */
	public static List<String> splitBatch(String tsql) {
		List<String> result = new ArrayList<>();
		List<Tok> toks = tokenize(tsql);
		StringBuilder cur = new StringBuilder();
		String kind = null; // first keyword of the current statement (of the IF's body after IF ... )
		boolean isIf = false, expectBody = false, seenSet = false, seenBody = false;
		String prev = ""; // previous significant token, upper case
		int depth = 0, block = 0, cases = 0; // ( ), BEGIN ... END, CASE ... END
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			String up = t.upper();
			boolean word = t.kind == K.WORD && depth == 0 && !prev.equals(".");
			if (t.kind == K.SYM && t.text.equals(";") && depth == 0 && block == 0) {
				add(result, cur);
				kind = null;
				isIf = expectBody = false;
				prev = "";
				continue;
			}
			if (word && block == 0 && STARTERS.contains(up)) {
				if (kind == null || !expectBody && !continues(kind, up, prev, seenSet, seenBody)) {
					add(result, cur); // a new statement
					kind = up;
					isIf = up.equals("IF");
					expectBody = isIf;
					seenSet = seenBody = false;
				} else if (expectBody) { // the statement under IF or ELSE
					kind = up;
					expectBody = up.equals("IF");
					seenSet = seenBody = false;
				} else { // a keyword inside the statement: UPDATE ... SET, INSERT ... SELECT, UNION SELECT
					if (up.equals("SET")) seenSet = true;
					if (up.equals("SELECT") || up.equals("EXEC") || up.equals("EXECUTE")) seenBody = true;
				}
			} else if (word && block == 0 && kind != null) {
				if (up.equals("VALUES")) seenBody = true;
				if (up.equals("ELSE") && isIf && cases == 0) expectBody = true;
			}
			if (word && up.equals("CASE")) cases++;
			if (word && up.equals("BEGIN") && isBlock(toks, i)) block++;
			if (word && up.equals("END")) {
				if (cases > 0) cases--;
				else if (block > 0) block--;
			}
			if (t.kind == K.SYM && t.text.equals("(")) depth++;
			if (t.kind == K.SYM && t.text.equals(")") && depth > 0) depth--;
			if (kind == null && t.kind != K.WS && t.kind != K.COMMENT) kind = up; // e.g. WITH cte AS (...)
			cur.append(t.text);
			if (t.kind != K.WS && t.kind != K.COMMENT) prev = up;
		}
		add(result, cur);
		return result;
	}

	/** BEGIN opening a block (not BEGIN TRAN, BEGIN TRY...). */
	private static boolean isBlock(List<Tok> toks, int i) {
		int n = next(toks, i);
		String following = n < 0 ? "" : toks.get(n).upper();
		return !following.startsWith("TRAN") && !following.equals("DISTRIBUTED") && !following.equals("TRY")
				&& !following.equals("CATCH") && !following.equals("DIALOG") && !following.equals("CONVERSATION");
	}

	/**
	 * For a statement "IF condition statement [ELSE statement]" (as splitBatch gives it): the H2 query
	 * telling whether the condition holds (it returns 1 or 0), the T-SQL to run when it does, and the T-SQL
	 * to run otherwise ("" without ELSE); BEGIN ... END around a branch is dropped, a branch may hold
	 * several statements. Null for any other statement (and for jTDS's IF @@TRANCOUNT > 0 COMMIT TRAN,
	 * which toH2 turns into COMMIT).
	 */
	public static String[] ifParts(String statement) {
		List<Tok> toks = tokenize(statement);
		int start = next(toks, -1);
		if (start < 0 || !toks.get(start).upper().equals("IF")) return null;
		int body = -1, elseAt = -1, depth = 0, block = 0, cases = 0, ifs = 0;
		for (int i = start + 1; i < toks.size(); i++) {
			Tok t = toks.get(i);
			Tok before = prevSig(toks, i);
			boolean word = t.kind == K.WORD && depth == 0 && (before == null || !before.text.equals("."));
			String up = t.upper();
			if (word && body < 0 && STARTERS.contains(up)) body = i;
			if (word && body >= 0 && block == 0 && cases == 0 && up.equals("IF")) ifs++; // a nested IF takes the next ELSE
			if (word && body >= 0 && block == 0 && cases == 0 && up.equals("ELSE") && ifs-- == 0) {
				elseAt = i;
				break;
			}
			if (word && up.equals("CASE")) cases++;
			if (word && up.equals("BEGIN") && isBlock(toks, i)) block++;
			if (word && up.equals("END")) {
				if (cases > 0) cases--;
				else if (block > 0) block--;
			}
			if (t.text.equals("(") && t.kind == K.SYM) depth++;
			if (t.text.equals(")") && t.kind == K.SYM) depth--;
		}
		if (body < 0) return null;
		String condition = text(toks, start + 1, body).trim();
		if (condition.toUpperCase(Locale.ROOT).contains("@@TRANCOUNT")) return null;
		String then = unblock(text(toks, body, elseAt < 0 ? toks.size() : elseAt));
		String otherwise = elseAt < 0 ? "" : unblock(text(toks, elseAt + 1, toks.size()));
		return new String[] { "SELECT CASE WHEN " + toH2(condition) + " THEN 1 ELSE 0 END", then, otherwise };
	}

	private static String text(List<Tok> toks, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) sb.append(toks.get(i).text);
		return sb.toString();
	}

	/** The statements inside BEGIN ... END, or the text itself. */
	private static String unblock(String branch) {
		List<Tok> toks = tokenize(branch);
		int first = next(toks, -1), last = toks.size() - 1;
		while (last >= 0 && (toks.get(last).kind == K.WS || toks.get(last).kind == K.COMMENT)) last--;
		if (first >= 0 && last > first && toks.get(first).upper().equals("BEGIN") && isBlock(toks, first)
				&& toks.get(last).upper().equals("END")) return text(toks, first + 1, last).trim();
		return branch.trim();
	}

	/** Whether keyword {@code up} continues the statement of kind {@code kind} rather than starting one. */
	private static boolean continues(String kind, String up, String prev, boolean seenSet, boolean seenBody) {
		switch (kind) {
		case "CREATE": case "ALTER": case "MERGE": case "GRANT": case "REVOKE": case "DENY": case "WITH":
			return !up.equals("CREATE") && !up.equals("ALTER") || kind.equals("WITH");
		default:
		}
		switch (up) {
		case "SELECT":
			if (prev.equals("UNION") || prev.equals("ALL") || prev.equals("EXCEPT") || prev.equals("INTERSECT")
					|| prev.equals("FOR") || prev.equals("AS")) return true;
			return kind.equals("INSERT") && !seenBody;
		case "EXEC": case "EXECUTE":
			return kind.equals("INSERT") && !seenBody;
		case "SET":
			return kind.equals("UPDATE") && !seenSet;
		case "INSERT": case "UPDATE": case "DELETE":
			return prev.equals("ON") || prev.equals("FOR") || prev.equals("AFTER") || prev.equals("OF")
					|| prev.equals(",") || prev.equals("THEN");
		default:
			return false;
		}
	}

	private static void add(List<String> result, StringBuilder cur) {
		String s = cur.toString().trim();
		cur.setLength(0);
		if (s.isEmpty() || onlyComments(s)) return;
		String inner = unblock(s);
		if (inner.equals(s)) result.add(s);
		else result.addAll(splitBatch(inner)); // a BEGIN ... END block: its statements
	}

	private static boolean onlyComments(String s) {
		for (Tok t : tokenize(s)) if (t.kind != K.WS && t.kind != K.COMMENT) return false;
		return true;
	}

	// ---- translation of one statement

	private static String translate(List<Tok> toks) {
		List<Tok> sig = significant(toks);
		if (sig.isEmpty()) return "";
		String first = sig.get(0).upper();
		String second = sig.size() > 1 ? sig.get(1).upper() : "";
		switch (first) {
		case "SET":
			if (second.startsWith("@")) break; // SET @variable = ... : H2 has session variables
			if (second.equals("IMPLICIT_TRANSACTIONS")) return sig.size() > 2 && sig.get(2).upper().equals("ON")
					? "SET AUTOCOMMIT OFF" : "SET AUTOCOMMIT ON";
			return ""; // session options (NOCOUNT, ROWCOUNT, TEXTSIZE, ISOLATION LEVEL...): nothing to do on H2
		case "USE": case "PRINT": case "SAVE":
			return "";
		case "BEGIN":
			if (second.startsWith("TRAN")) return "SET AUTOCOMMIT OFF";
			break;
		case "COMMIT":
			return "COMMIT";
		case "ROLLBACK":
			return "ROLLBACK";
		case "IF": // jTDS: IF @@TRANCOUNT > 0 COMMIT TRAN / ROLLBACK TRAN
			if (second.equals("@@TRANCOUNT")) {
				for (Tok t : sig) if (t.upper().equals("COMMIT") || t.upper().equals("ROLLBACK")) return t.upper();
			}
			break;
		case "DECLARE": // DECLARE @x type [= value]: an H2 session variable (unset ones read as NULL)
			if (second.startsWith("@")) {
				int eq = indexOfTopLevel(sig, "=", 2);
				if (eq < 0) return "";
				int from = 0;
				while (toks.get(from) != sig.get(eq)) from++;
				return "SET " + sig.get(1).text + " = " + rewrite(toks.subList(from + 1, toks.size())).trim();
			}
			break;
		default:
		}
		return rewrite(toks).trim();
	}

	private static String rewrite(List<Tok> toks) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < toks.size(); i++) {
			Tok t = toks.get(i);
			Tok before = prevSig(toks, i);
			boolean afterDot = before != null && before.text.equals(".");
			if (t.kind == K.COMMENT) { // dropped: a trailing -- comment would swallow a following ';'
				out.append(' ');
				continue;
			}
			if (t.kind == K.WORD && t.text.startsWith("@@")) {
				out.append(globalVariable(t.upper(), t.text));
				continue;
			}
			// table hints: WITH (NOLOCK), WITH (UPDLOCK, ROWLOCK), or (NOLOCK) alone after the table
			int hint = hintEnd(toks, t.kind == K.WORD && t.upper().equals("WITH") ? next(toks, i) : i);
			if (hint > 0 && (t.kind == K.WORD || before != null && (before.kind == K.WORD || before.kind == K.QID))) {
				out.append(' ');
				i = hint;
				continue;
			}
			if (t.kind == K.WORD && !afterDot) { // a function call H2 does not know
				int open = next(toks, i);
				int close = open > 0 && toks.get(open).text.equals("(") ? matching(toks, open) : -1;
				String f = close > 0 ? function(t.upper(), args(toks, open, close)) : null;
				if (f != null) {
					out.append(f);
					i = close;
					continue;
				}
			}
			if (t.kind == K.QID || t.kind == K.WORD && !t.text.startsWith("@") && !afterDot) {
				int end = nameEnd(toks, i);
				int following = next(toks, end);
				if (end == i && t.kind == K.WORD && following > 0 && toks.get(following).text.equals("(")) {
					out.append(t.text); // a function name: YEAR(...) stays a function
					continue;
				}
				out.append(name(toks.subList(i, end + 1)));
				i = end;
				continue;
			}
			out.append(t.text);
		}
		return out.toString();
	}

	/** T-SQL functions H2 does not accept, rewritten; null when the call stays as it is. */
	private static String function(String name, List<List<Tok>> a) {
		switch (name) {
		case "CONVERT":
			if (a.size() == 3) {
				String type = rewrite(a.get(0)).trim();
				String baseType = type.replaceAll("\\(.*", "").trim().toUpperCase(Locale.ROOT);
				String pattern = DATE_STYLES.get(rewrite(a.get(2)).trim());
				String value = rewrite(a.get(1)).trim();
				if (pattern != null && CHAR_TYPES.contains(baseType))
					return "CAST(FORMATDATETIME(" + value + ", '" + pattern + "') AS " + type + ")";
				if (pattern != null && baseType.contains("DATE"))
					return "CAST(PARSEDATETIME(" + value + ", '" + pattern + "') AS " + type + ")";
				return "CONVERT(" + type + ", " + value + ")";
			}
			return null;
		case "DATEPART":
			if (a.size() == 2) {
				String part = PARTS.get(text(a.get(0), 0, a.get(0).size()).trim().toUpperCase(Locale.ROOT));
				if (part != null) return "EXTRACT(" + part + " FROM " + rewrite(a.get(1)).trim() + ")";
			}
			return null;
		case "DATEADD": case "DATEDIFF": case "DATEDIFF_BIG": // the unit stays a bare word
			if (a.size() == 3) {
				String unit = text(a.get(0), 0, a.get(0).size()).trim().toUpperCase(Locale.ROOT);
				return name + "(" + ADD_UNITS.getOrDefault(unit, unit) + ", " + rewrite(a.get(1)).trim() + ", "
						+ rewrite(a.get(2)).trim() + ")";
			}
			return null;
		case "IIF":
			if (a.size() == 3) return "CASE WHEN " + rewrite(a.get(0)).trim() + " THEN " + rewrite(a.get(1)).trim()
					+ " ELSE " + rewrite(a.get(2)).trim() + " END";
			return null;
		case "REPLICATE":
			return "REPEAT(" + joinArgs(a) + ")";
		case "STUFF":
			return "INSERT(" + joinArgs(a) + ")";
		case "GETUTCDATE":
			return a.isEmpty() ? "CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)" : null;
		case "SYSDATETIME":
			return a.isEmpty() ? "LOCALTIMESTAMP" : null;
		default:
			return null;
		}
	}

	private static String globalVariable(String upper, String text) {
		switch (upper) {
		case "@@IDENTITY":
			return "SCOPE_IDENTITY()";
		case "@@MAX_PRECISION":
			return "CAST(38 AS TINYINT)";
		case "@@TRANCOUNT":
			return "0";
		case "@@SPID":
			return "CAST(SESSION_ID() AS SMALLINT)";
		case "@@VERSION":
			return "'Microsoft SQL Server (H2 stand-in)'";
		default:
			return text;
		}
	}

	private static String joinArgs(List<List<Tok>> a) {
		StringBuilder sb = new StringBuilder();
		for (List<Tok> arg : a) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(rewrite(arg).trim());
		}
		return sb.toString();
	}

	/** The arguments between the parentheses at open and close, split at top-level commas. */
	private static List<List<Tok>> args(List<Tok> toks, int open, int close) {
		List<List<Tok>> a = new ArrayList<>();
		List<Tok> cur = new ArrayList<>();
		int depth = 0;
		for (int i = open + 1; i < close; i++) {
			Tok t = toks.get(i);
			if (t.text.equals("(")) depth++;
			if (t.text.equals(")")) depth--;
			if (depth == 0 && t.kind == K.SYM && t.text.equals(",")) {
				a.add(cur);
				cur = new ArrayList<>();
			} else {
				cur.add(t);
			}
		}
		if (!a.isEmpty() || !significant(cur).isEmpty()) a.add(cur);
		return a;
	}

	/** If toks[i] opens "( hint [, hint] )", the index of its ')', else -1. */
	private static int hintEnd(List<Tok> toks, int i) {
		if (i < 0 || i >= toks.size() || !toks.get(i).text.equals("(")) return -1;
		boolean any = false;
		for (int j = i + 1; j < toks.size(); j++) {
			Tok t = toks.get(j);
			if (t.kind == K.WS || t.kind == K.COMMENT || t.text.equals(",")) continue;
			if (t.text.equals(")")) return any ? j : -1;
			if (t.kind != K.WORD || !HINTS.contains(t.upper())) return -1;
			any = true;
		}
		return -1;
	}

	/** The last token of a dotted name starting at i (i itself when it is a lone name). */
	private static int nameEnd(List<Tok> toks, int i) {
		int end = i;
		int j = i + 1;
		while (j < toks.size() && toks.get(j).text.equals(".")) {
			int k = j + 1;
			if (k < toks.size() && toks.get(k).text.equals(".")) { // db..table
				j = k;
				continue;
			}
			if (k < toks.size() && (toks.get(k).kind == K.WORD || toks.get(k).kind == K.QID)) {
				end = k;
				j = k + 1;
			} else {
				break;
			}
		}
		return end;
	}

	/** A (dotted) name: [x] as "x", X.dbo.T as X.T, Tracs.dbo.T as dbo.T, schema names in H2's case. */
	private static String name(List<Tok> toks) {
		List<String> parts = new ArrayList<>(); // quoted parts as "x", others as written
		boolean dot = true;
		for (Tok t : toks) {
			if (t.text.equals(".")) {
				if (dot) parts.add(""); // the empty part of db..table
				dot = true;
			} else {
				String part = t.kind == K.QID ? unquote(t.text) : t.text;
				boolean quote = t.kind == K.QID || H2_KEYWORDS.contains(t.upper());
				parts.add(quote ? '"' + part.replace("\"", "\"\"") + '"' : part);
				dot = false;
			}
		}
		if (parts.size() >= 3 && (parts.get(1).isEmpty() || bare(parts.get(1)).equalsIgnoreCase("dbo"))) {
			parts.remove(1);
			if (bare(parts.get(0)).equalsIgnoreCase(DATABASE)) parts.set(0, "dbo");
		}
		if (parts.size() >= 2) {
			for (String schema : SCHEMAS) if (bare(parts.get(0)).equalsIgnoreCase(schema)) parts.set(0, schema);
		}
		return String.join(".", parts);
	}

	private static String bare(String part) {
		return part.startsWith("\"") ? part.substring(1, part.length() - 1) : part;
	}

	private static String unquote(String q) {
		if (q.startsWith("[")) return q.substring(1, q.length() - 1).replace("]]", "]");
		return q.substring(1, q.length() - 1).replace("\"\"", "\"");
	}

	private static int indexOfTopLevel(List<Tok> sig, String text, int from) {
		int depth = 0;
		for (int i = from; i < sig.size(); i++) {
			String s = sig.get(i).text;
			if (s.equals("(")) depth++;
			if (s.equals(")")) depth--;
			if (depth == 0 && s.equals(text)) return i;
		}
		return -1;
	}

	private static int next(List<Tok> toks, int i) {
		for (int j = i + 1; j < toks.size(); j++) if (toks.get(j).kind != K.WS && toks.get(j).kind != K.COMMENT) return j;
		return -1;
	}

	private static Tok prevSig(List<Tok> toks, int i) {
		for (int j = i - 1; j >= 0; j--) if (toks.get(j).kind != K.WS && toks.get(j).kind != K.COMMENT) return toks.get(j);
		return null;
	}

	private static int matching(List<Tok> toks, int open) {
		int depth = 0;
		for (int j = open; j < toks.size(); j++) {
			if (toks.get(j).text.equals("(") && toks.get(j).kind == K.SYM) depth++;
			if (toks.get(j).text.equals(")") && toks.get(j).kind == K.SYM && --depth == 0) return j;
		}
		return -1;
	}

	private static List<Tok> significant(List<Tok> toks) {
		List<Tok> sig = new ArrayList<>();
		for (Tok t : toks) if (t.kind != K.WS && t.kind != K.COMMENT) sig.add(t);
		return sig;
	}

	// ---- tokenizer

	private enum K { WS, COMMENT, STR, QID, WORD, NUM, SYM }

	private static final class Tok {
		final K kind;
		final String text;

		Tok(K kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		String upper() {
			return text.toUpperCase(Locale.ROOT);
		}

		@Override
		public String toString() {
			return kind + ":" + text;
		}
	}

	private static List<Tok> tokenize(String s) {
		List<Tok> toks = new ArrayList<>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			int j = i + 1;
			K kind;
			if (Character.isWhitespace(c)) {
				while (j < n && Character.isWhitespace(s.charAt(j))) j++;
				kind = K.WS;
			} else if (c == '-' && j < n && s.charAt(j) == '-') {
				while (j < n && s.charAt(j) != '\n') j++;
				kind = K.COMMENT;
			} else if (c == '/' && j < n && s.charAt(j) == '*') {
				int depth = 1;
				j++;
				while (j < n && depth > 0) {
					if (s.startsWith("/*", j)) { depth++; j += 2; }
					else if (s.startsWith("*/", j)) { depth--; j += 2; }
					else j++;
				}
				kind = K.COMMENT;
			} else if (c == '\'' || (c == 'N' || c == 'n') && j < n && s.charAt(j) == '\'') {
				j = c == '\'' ? i + 1 : i + 2;
				while (j < n) {
					if (s.charAt(j) == '\'') {
						if (j + 1 < n && s.charAt(j + 1) == '\'') j += 2;
						else { j++; break; }
					} else j++;
				}
				kind = K.STR;
			} else if (c == '[' || c == '"') {
				char close = c == '[' ? ']' : '"';
				while (j < n) {
					if (s.charAt(j) == close) {
						if (j + 1 < n && s.charAt(j + 1) == close) j += 2;
						else { j++; break; }
					} else j++;
				}
				kind = K.QID;
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_@#$".indexOf(s.charAt(j)) >= 0)) j++;
				kind = K.WORD;
			} else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(s.charAt(j))) {
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
				kind = K.NUM;
			} else {
				if (j < n && Arrays.asList("!=", "<>", "<=", ">=", "!<", "!>").contains(s.substring(i, j + 1))) j++;
				kind = K.SYM;
			}
			toks.add(new Tok(kind, s.substring(i, j)));
			i = j;
		}
		return toks;
	}

	private static Set<String> words(String list) {
		return new HashSet<>(Arrays.asList(list.split(" ")));
	}
}
