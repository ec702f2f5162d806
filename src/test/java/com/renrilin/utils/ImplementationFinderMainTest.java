/*
 * Runs ImplementationFinder's main in a child JVM on this test's class path and reads its output
 * as one class name per line. The list must hold the classes that implement IDebugException and
 * leave out the interface itself. A nonzero exit fails with the output as the message.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ImplementationFinderMainTest {

    @Test
    public void mainListsTheClassesOfTheClassPathThatImplementIDebugException() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.renrilin.utils.ImplementationFinder").redirectErrorStream(true).start();
        // Standard error is merged in and read to the end before waitFor, so an error trace shows
        // in any failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());

        List<String> classes = Arrays.asList(out.split("\n"));
        assertTrue(out, classes.contains("com.renrilin.exception.DebugException"));
        assertTrue(out, classes.contains("com.renrilin.exception.DebugRuntimeException"));
        // interfaces are left out
        assertFalse(out, classes.contains("com.renrilin.exception.IDebugException"));
    }
}
