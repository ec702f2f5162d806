package com.renrilin.sql;

import com.renrilin.utils.SystemProperties;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.hibernate.lob.SerializableClob;

public class SQLUtils {

    private static final String S_QUOTE = "'";

    public static enum Database { H2, POSTGRES };

    public static final int MAX_IN_CLAUSE_VALUES = 250;
    /**
     * Cached after the first isDbH2 or isDbPostgres call.
     */
    public static Database DB_TYPE = null;

    /**
     * Shared by convert and getDate, so dates are written and parsed with one pattern.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat();
    static {
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }

    // Provide easy access to check which DB is running.  DB_TYPE is initialized
    // from the datasource URL on first use.
    public static boolean isDbH2() {
        if (DB_TYPE == null) {
            initializeDatabaseType();
        }
        return DB_TYPE == Database.H2;
    }

    public static boolean isDbPostgres() {
        if (DB_TYPE == null) {
            initializeDatabaseType();
        }
        return DB_TYPE == Database.POSTGRES;
    }

    /**
     * Convenience method for {@link SQLUtils#getStringFromObjectResult}. For use only to hide deprecated method
     * through static imports.
     */
    public static final String getString(Object element) {
        return getStringFromObjectResult(element);
    }

    /** Converts query results, including clobs, to String values. Deprecated in favor of getString(Object).
     * @param element Instance of SerializableClob, String or any other object
     * @return String version of element
     */
    @Deprecated
    public static final String getStringFromObjectResult(Object element) {
        if (element == null) {
            return null;
        }
        if (element instanceof String) {
            return (String) element;
        }
        try {
            if (element instanceof SerializableClob) {
                SerializableClob clob = (SerializableClob) element;
                Reader reader = clob.getCharacterStream();
                // The builder is presized to the clob length, and characters are copied one at a
                // time.
                StringBuilder sb = new StringBuilder((int) clob.length());
                int current = -1;
                while ((current = reader.read()) != -1) {
                    sb.append((char) current);
                }
                reader.close();
                return sb.toString();
            }
            return element.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * null and unrecognised types read as false.
     */
    public static final boolean getboolean(Object o) {
        Boolean bool = getBoolean(o);
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    public static final Boolean getBoolean(Object o) {
        if (o == null) {
            return null;
        }

        if (o instanceof Boolean) {
            return (Boolean) o;
        }

        if (o instanceof Number) {
            // A Number is true when its int value is non-zero. A String is true only for "true" in
            // any case, and other types give null.
            return ((Number) o).intValue() != 0;
        }

        if (o instanceof String) {
            return Boolean.valueOf((String) o);
        }

        return null;
    }

    /**
     * BigDecimal and BigInteger are truncated by intValue. Other types are parsed from their
     * string form, so a Long outside the int range throws NumberFormatException. null gives 0.
     */
    public static final int getint(Object o) {
        if (o != null) {
            if (o instanceof BigDecimal) {
                return ((BigDecimal) o).intValue();
            } else if (o instanceof BigInteger) {
                return ((BigInteger) o).intValue();
            } else {
                return Integer.valueOf(String.valueOf(o)).intValue();
            }
        }

        return 0;
    }

    public static final long getlong(Object o) {
        if (o != null) {
            if (o instanceof BigDecimal) {
                return ((BigDecimal) o).longValue();
            } else if (o instanceof BigInteger) {
                return ((BigInteger) o).longValue();
            } else {
                return Long.valueOf(String.valueOf(o)).longValue();
            }
        }

        return 0L;
    }

    public static final Integer getInteger(Object o) {
        if (o != null) {
            return Integer.valueOf(String.valueOf(o));
        } else {
            return null;
        }
    }

    public static final Long getLong(Object o) {
        if (o != null) {
            return Long.valueOf(String.valueOf(o));
        } else {
            return null;
        }
    }

    /**
     * The text must match yyyy-MM-dd HH:mm:ss.SSS; a parse failure is wrapped in a
     * RuntimeException.
     */
    public static final Date getDate(Object o) {
        String s = getString(o);

        Date date = null;
        try {
            if (s != null) {
                synchronized (formatter) {
                    date = formatter.parse(s);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return date;
    }

    /**
     * Only the first occurrence is replaced.
     */
    public static void replace(StringBuffer sql, String oldText, String newText) {
        int ix = sql.indexOf(oldText);
        if (ix > -1) {
            sql.replace(ix, ix + oldText.length(), newText);
        }

    }

    // On non-H2 databases, convert BITAND function calls into a bitwise & operation.
    // Distilled from this regex, it looks for the following:
    // 1) keyword "BITAND"
    // 2) followed by some white space ("\\s*")
    // 3) followed by an open parens
    // 4) followed by an optional space
    // 5) followed by any characters excluding space (the first operand of the BITAND)
    // 6) followed by an optional space
    // 7) followed by a comma
    // 8) followed by an optional space
    // 9) followed by any characters excluding space (the second operand of the BITAND)
    // 10) followed by an optional space
    // 11) followed by a closing parens
    //
    // Each section in parentheses is backreferenced as $1 thru $2
    public static String convertH2BitAndFunctions(String sql) {
        if (isDbH2()) {
            return sql;
        }

        return replaceH2BitAndFunctions(sql);
    }

    public static String replaceH2BitAndFunctions(String sql) {

        // Operands cannot contain whitespace. Example: "BITAND( c.alert_state , 6 )" becomes
        // "(c.alert_state & 6)", while "BITAND(a + b, 1)" does not match and is left unchanged.
        return sql.replaceAll("BITAND\\s*\\(\\s*([^\\s]+)\\s*,\\s*([^\\s]+)\\s*\\)","($1 & $2)");
    }

    public static void appendLimitOffset(final StringBuffer stringBuilder, int limit, int offset) {
        // On Postgres a zero limit is treated as unlimited. On H2 the 0 is written as given.
        if (limit == 0 && isDbPostgres()) {
            // Treat a zero limit as unlimited.
            limit = Integer.MAX_VALUE;
        }

        stringBuilder.append(" LIMIT ").append(limit);
        stringBuilder.append(" OFFSET ").append(offset).append("\n");
    }

    /** Breaks up SQL 'in' clause into groups of at most MAX_IN_CLAUSE_VALUES values joined with 'or'.
     */
    public static void appendInClause(StringBuffer sql, String fieldName, Collection< ? extends Number> values) {
        // A new "or field in (" group starts after every MAX_IN_CLAUSE_VALUES values. Example: 600
        // ids give groups of 250, 250 and 100, all inside one outer parenthesis.
        int count = 0;
        for (Number number : values) {
            if (count == 0) {
                sql.append(" (").append(fieldName).append(" in (");
            } else if (count % MAX_IN_CLAUSE_VALUES == 0) {
                sql.append(") \n   or ").append(fieldName).append(" in (");
            } else {
                sql.append(",");
            }
            sql.append(number);
            count++;
        }

        sql.append("))  \n");
    }

    public static String convert(int i) {
        return convert(new Integer(i));
    }

    public static String convert(long l) {
        return convert(new Long(l));
    }

    public static String convert(boolean b) {
        return convert(new Boolean(b));
    }

    /**
     * null becomes the unquoted SQL null. Strings are quoted with embedded quotes doubled, so
     * O'Brien becomes 'O''Brien'. Dates are quoted in the formatter pattern, and any other type is
     * rejected.
     */
    public static String convert(Object o) {
        String s = "";
        if (o == null) {
            s = "null";
        } else if (o instanceof String) {
            // Double embedded quotes so the value stays a single SQL string literal
            s = S_QUOTE + ((String) o).replace(S_QUOTE, S_QUOTE + S_QUOTE) + S_QUOTE;
        } else if (o instanceof Long) {
            s = o.toString();
        } else if (o instanceof Integer) {
            s = o.toString();
        } else if (o instanceof Boolean) {
            s = o.toString();
        } else if (o instanceof Date) {
            synchronized (formatter) {
                s = S_QUOTE + formatter.format((Date) o) + S_QUOTE;
            }
        } else {
            throw new IllegalArgumentException("Unrecoginzed Data type passed to convert: class=" + o.getClass().getName());
        }

        return s;
    }

    /**
     * The type comes from a prefix match on c42.datasource.url; "jdbc:postgres" also matches
     * "jdbc:postgresql" URLs. Any other URL throws here, and DB_TYPE stays null, so every later
     * type check retries and throws again.
     */
    private static void initializeDatabaseType() {
        // Determine the DB type from the datasource URL
        String jdbc = SystemProperties.getRequired("c42.datasource.url");
        if (jdbc.startsWith("jdbc:postgres")) {
            DB_TYPE = Database.POSTGRES;
        } else if (jdbc.startsWith("jdbc:h2")) {
            DB_TYPE = Database.H2;
        } else {
            throw new IllegalStateException("Database type is not yet defined: c42.datasource.url");
        }
    }

    public static void main(String[] args) {
        System.out.println(SQLUtils.convertH2BitAndFunctions("where BITAND(c.alert_state,5) = 0 OR BITAND   ( c.alert_state   ,  6  ) = 2"));
    }
}
