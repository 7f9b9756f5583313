// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils.db.sqlite;

/**
 * A single "column op ?" condition whose value is bound as a parameter.
 */
public class WhereBuilder {

	private final String selection;
	private final String[] args;

	private WhereBuilder(String selection, String[] args) {
		this.selection = selection;
		this.args = args;
	}

	/**
	 * Column name and operator come from code, never from input; the value is bound.
	 */
	public static WhereBuilder b(String columnName, String op, Object value) {
		// No and/or chaining here, unlike the library's builder.
		return new WhereBuilder(columnName + " " + op + " ?", new String[] { String.valueOf(value) });
	}

	public String getSelection() {
		return selection;
	}

	public String[] getArgs() {
		return args;
	}
}
