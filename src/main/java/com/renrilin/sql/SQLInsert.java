/*
 * Builds the text of a single-row SQL INSERT statement from column names and values added one at a
 * time. Each value is turned into a SQL literal by SQLUtils.convert as it is added. Columns and
 * values are kept in two parallel lists in insertion order. toString puts the statement together.
 * When the database is not H2, it prepends a sequence-backed index column whose value comes from
 * NEXTVAL on the sequence given to defineSequence, so defineSequence must be called first.
 */
package com.renrilin.sql;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLInsert {

    private List<String> columns = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();

    private String tableName = null;
    private String indexColumn = null;
    private String sequenceName = null;

    // Default to H2 until the database type is known.
    private boolean isUsingH2 = true;

    /**
     * When true, the constructor skips the database-type lookup, so isUsingH2 stays true until it
     * is set directly, as main does.
     */
    private boolean testing = false;

    /**
     * Fragments joined by toString. COMMA carries a trailing space, so lists read "a, b".
     */
    private static String SPACE = " ";
    private static String L_PAREN = "(";
    private static String R_PAREN = ")";
    private static String S_QUOTE = "'";
    private static String COMMA = "," + SPACE;
    private static String S_COLON = ";";

    private static String INSERT = "INSERT INTO" + SPACE;
    private static String VALUES = "VALUES";
    private static String NEXTVAL = "NEXTVAL";

    public SQLInsert(String tableName) {
        this(tableName, false);
    }

    private SQLInsert(String tableName, boolean testing) {
        if (tableName == null) {
            throw new IllegalArgumentException("Null tableName passed to SQLInsert");
        }
        // Names are written into the SQL unquoted, so spaces are rejected here.
        if (tableName.contains(SPACE)) {
            throw new IllegalArgumentException("Table names cannot contain spaces; tableName=" + tableName);
        }

        this.tableName = tableName;
        this.testing = testing;

        if (!this.testing) {
            // Read once at construction, so this instance keeps the database type that was current
            // when it was created.
            isUsingH2 = SQLUtils.isDbH2();
        }
    }

    /**
     * Calling this again replaces the earlier column and sequence pair.
     */
    public void defineSequence(String iColumn, String sName) {
        if (iColumn == null) {
            throw new IllegalArgumentException("Null indexColumn passed to SQLInsert.defineSequence()");
        }
        if (sName == null) {
            throw new IllegalArgumentException("Null sequenceName passed to SQLInsert.defineSequence()");
        }
        if (iColumn.contains(SPACE) || sName.contains(SPACE)) {
            throw new IllegalArgumentException("Sequence Names and index column names cannot contain spaces; indexColum="
                                               + iColumn + "; sequenceName=" + sName);
        }

        indexColumn = iColumn;
        sequenceName = sName;
    }

    /**
     * Primitive overloads box their value and go through add(String, Object).
     */
    public void add(String columnName, int i) {
        add(columnName, new Integer(i));
    }

    public void add(String columnName, long l) {
        add(columnName, new Long(l));
    }

    public void add(String columnName, boolean b) {
        add(columnName, new Boolean(b));
    }

    public void add(String columnName, Object o) {
        if (columnName == null) {
            throw new IllegalArgumentException("Null column passed to SQLInsert.add()");
        }
        if (columnName.indexOf(SPACE) >= 0) {
            throw new IllegalArgumentException("Illegal column: names cannot contain spaces. columnName=" + columnName);
        }

        // Converted before either list is touched, so an unsupported type throws without leaving
        // the column and value lists out of step. A repeated column name is appended again, not
        // merged.
        String value = SQLUtils.convert(o);

        columns.add(columnName);
        values.add(value);
    }

    @Override
    public String toString() {
        // Returns null when nothing has been added.
        if (columns.size() == 0 || values.size() == 0) {
            return null;
        }

        if (!isUsingH2 && (sequenceName == null || indexColumn == null)) {
            throw new IllegalStateException("Cannot generate a SQL insert statement for Postgres without a defined sequence.");
        }

        StringBuilder sb = new StringBuilder();

        // Add inital "INSERT INTO " and the L_PAREN that opens the column list.
        sb.append(INSERT).append(tableName).append(SPACE).append(L_PAREN);

        // If it's not H2, then add the actual index column name
        if (!isUsingH2) {
            // The index column comes first so that it lines up with the NEXTVAL value written
            // first in the value list.
            sb.append(indexColumn).append(COMMA);
        }

        // Add in the normal columns
        int i = 1;
        // i is 1-based, so a comma follows every column except the last: a, b, c gives "a, b, c".
        for (String c : columns) {
            sb.append(c);
            if (i < columns.size()) {
                sb.append(COMMA);
            }
            i++;
        }

        // Add the R_PAREN that closes the columns, and then the VALUES section
        sb.append(R_PAREN).append(SPACE).append(VALUES).append(L_PAREN);

        // Add the nextval bit if we're running on Postgres
        if (!isUsingH2) {
            // Writes "(NEXTVAL('seq_table1')), " for sequence seq_table1. A single false column
            // then gives INSERT INTO table1 (seq_column, boolean) VALUES((NEXTVAL('seq_table1')),
            // false); on non-H2, and INSERT INTO table1 (boolean) VALUES(false); on H2.
            sb.append(L_PAREN).append(NEXTVAL).append(L_PAREN).append(S_QUOTE).append(sequenceName).append(S_QUOTE).
                    append(R_PAREN).append(R_PAREN).append(COMMA);
        }

        // Add all of the values for each column
        i = 1;
        for (String v : values) {
            sb.append(v);
            if (i < values.size()) {
                sb.append(COMMA);
            }
            i++;
        }
        // Closes the value list and ends the statement with a semicolon.
        sb.append(R_PAREN).append(S_COLON);

        return sb.toString();
    }

    /**
     * Prints the H2 and non-H2 forms, first for one column and then for many. Null values appear
     * as the unquoted literal null.
     */
    public static void main(String[] args) {
        SQLInsert insert = new SQLInsert("table1", true);
        insert.defineSequence("seq_column", "seq_table1");
        insert.add("boolean", false);
        insert.isUsingH2 = true;
        System.out.println(insert);
        insert.isUsingH2 = false;
        System.out.println(insert);

        insert.add("Boolean", true);
        insert.add("int", 1);
        insert.add("long", 2L);
        insert.add("Integer", new Integer(100));
        insert.add("Long", new Long(200L));
        insert.add("Date", new Date());
        insert.add("String", "Hello World");
        insert.add("Null", null);
        insert.add("Null_String", (String) null);

        insert.isUsingH2 = true;
        System.out.println(insert);
        insert.isUsingH2 = false;
        System.out.println(insert);
    }
}
