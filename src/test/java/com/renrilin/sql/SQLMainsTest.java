/*
 * Runs the main methods of SQLInsert and SQLUtils in child JVMs on this test's class path and
 * checks what they print. The run helper merges standard error into the output. It fails on a
 * nonzero exit and shows the output as the failure message.
 */
package com.renrilin.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SQLMainsTest {

    @Test
    public void sqlInsertMainPrintsH2AndPostgresInserts() throws Exception {
        String[] lines = run("com.renrilin.sql.SQLInsert").split("\n");

        // Four lines: the short insert and then the full insert, each printed first without and
        // then with a seq_column filled from NEXTVAL of seq_table1.
        assertEquals(4, lines.length);
        assertEquals("INSERT INTO table1 (boolean) VALUES(false);", lines[0]);
        assertEquals("INSERT INTO table1 (seq_column, boolean) VALUES((NEXTVAL('seq_table1')), false);", lines[1]);
        // The Date column holds the time of the run, so only its shape is matched: yyyy-MM-dd
        // HH:mm:ss.SSS in quotes. The last line is checked only up to that value.
        assertTrue(lines[2], lines[2].matches("INSERT INTO table1 \\(boolean, Boolean, int, long, Integer, Long, Date, String, Null, "
                + "Null_String\\) VALUES\\(false, true, 1, 2, 100, 200, '\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}', "
                + "'Hello World', null, null\\);"));
        assertTrue(lines[3], lines[3].startsWith("INSERT INTO table1 (seq_column, boolean, Boolean, int, long, Integer, Long, Date, "
                + "String, Null, Null_String) VALUES((NEXTVAL('seq_table1')), false, true, 1, 2, 100, 200, '"));
    }

    @Test
    public void sqlUtilsMainConvertsBitAndOnPostgresOnly() throws Exception {
        // The -D option comes before the class name, so it is a JVM system property. The
        // datasource URL picks the rewrite: for postgresql the BITAND calls become (a & b)
        // expressions. For h2 the text stays as written, odd spacing included.
        assertEquals("where (c.alert_state & 5) = 0 OR (c.alert_state & 6) = 2\n",
                run("-Dc42.datasource.url=jdbc:postgresql://localhost/db", "com.renrilin.sql.SQLUtils"));
        assertEquals("where BITAND(c.alert_state,5) = 0 OR BITAND   ( c.alert_state   ,  6  ) = 2\n",
                run("-Dc42.datasource.url=jdbc:h2:mem:test", "com.renrilin.sql.SQLUtils"));
    }

    private static String run(String... args) throws Exception {
        // java.home names the running JVM, so the child uses the same Java as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe is not left
        // blocked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
