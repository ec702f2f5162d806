package com.renrilin.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslationUpdaterMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainCarriesRenamesDropsStaleTranslationsAndListsWhatNeedsTranslating() throws Exception {
        File langDir = tmp.newFolder("lang");
        File prior = new File(tmp.getRoot(), "prior.properties");
        File buildDir = new File(tmp.getRoot(), "build");
        // English of the prior release. "gone" is absent from the current English, so its French
        // is dropped.
        write(prior, "greeting=Hello\nfarewell=Goodbye\nsave=Save all files\nlink=See <a href=x>help</a>\ngone=Removed text\n");
        write(new File(langDir, "app.properties"), ".languageVersion=2\ngreeting=Hello\nfarewell.new=Goodbye\nsave=Save all files now\n"
                + "link=See <a href=x>help</a>\nadded=Brand new text\nurl.home=http://localhost/\n");
        write(new File(langDir, "app_fr.properties"), "greeting=Bonjour\nfarewell=Au revoir\nsave=Enregistrer\nlink=Voir aide\n"
                + "gone=Texte enleve\n");

        // Uses the test's own java executable and classpath so the child JVM finds
        // TranslationUpdater. Stderr is merged into the output read below.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.renrilin.i18n.TranslationUpdater", langDir.getPath(), "app",
                prior.getPath(), buildDir.getPath()).redirectErrorStream(true).start();
        // Closing stdin right after the "n" ends the input the prompt reads.
        try (OutputStream in = p.getOutputStream()) {
            in.write("n\n".getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so a full output pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.startsWith("Review (y/n)?"));

        Properties kept = load(new File(buildDir, "app_fr.properties"));
        assertEquals("Bonjour", kept.getProperty("greeting"));
        assertEquals("Au revoir", kept.getProperty("farewell.new"));
        assertEquals(2, kept.size());

        Properties todo = load(new File(buildDir, "todo/app_fr.properties"));
        assertEquals("Save all files now", todo.getProperty("save"));
        assertEquals("See <a href=x>help</a>", todo.getProperty("link"));
        assertEquals("Brand new text", todo.getProperty("added"));
        assertEquals(3, todo.size());

        // the current English becomes the prior release's file for the next run
        assertEquals(load(new File(langDir, "app.properties")), load(prior));
    }

    private static void write(File file, String text) throws Exception {
        // ISO-8859-1 is the encoding Properties.load(InputStream) reads, so the fixtures load back
        // as written.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Properties load(File file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.load(in);
        }
        return props;
    }
}
