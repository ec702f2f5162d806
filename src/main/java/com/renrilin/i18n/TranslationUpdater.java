package com.renrilin.i18n;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TranslationUpdater {
    private static final Logger log = Logger.getLogger(TranslationUpdater.class.getName());
    private final File langDir;
    private final String prefix;
    private final File oldFile;
    private final PropertiesUtil oldProps = new PropertiesUtil(new Properties());
    private final Set<String> oldNames;
    private final File newFile;
    private final PropertiesUtil newProps = new PropertiesUtil(new Properties());
    private final Set<String> newNames;
    private final PropertiesUtil changedProps = new PropertiesUtil(new Properties());
    private final Set<String> changed = new HashSet<String>();
    private final Map<String, String> renames = new HashMap<String, String>();
    private final boolean review;
    private File buildLangDir;
    /**
     * Null until the first language is processed, which counts the English words once for all
     * later percentages.
     */
    private Integer totalWordCount = null;

    public TranslationUpdater(File dir, String prefix, String priorFilename, File buildDir, boolean review) {
        langDir = dir;
        this.prefix = prefix;
        oldFile = new File(priorFilename);
        this.review = review;

        log.finer("dir=" + dir + ", prefix=" + prefix + ", priorFilename=" + priorFilename);

        // load the prior English (which is why we have renames)
        oldProps.load(priorFilename, true);
        oldNames = oldProps.getProperties().stringPropertyNames();
        log.config("Prior English had " + oldNames.size() + " properties in " + priorFilename);

        // load our current English
        newFile = new File(dir + File.separator + prefix + ".properties");
        newProps.load(newFile, true);
        newNames = newProps.getProperties().stringPropertyNames();
        log.config("Recent English has " + newNames.size() + " properties in " + newFile);
        this.buildLangDir = buildDir;
    }

    private void run() throws IOException {
        Stopwatch sw = new Stopwatch();
        // Output from an earlier run is wiped first, in review mode as well.
        FileUtility.deleteAll(buildLangDir, true, true);

        // loop on prior English values
        // changed properties are in both, and have different values
        // renamed properties are no longer in our English, but we have the old values still
        log.info("Comparing against prior English to find renames and changes...");
        for (String oldName : oldNames) {
            // be sure to explicitly skip the meta values
            if (oldName.equalsIgnoreCase(".locales")) continue;
            if (oldName.equalsIgnoreCase(".languageVersion")) continue;

            // find the old value
            String oldValue = oldProps.getProperty(oldName);

            // find the matching new value
            String newValue = newProps.getProperty(oldName);
            // A key gone from English counts as renamed only when a key new to English holds the
            // identical value; otherwise it is skipped here and later removed from each
            // translation.
            if (newValue == null) {

                // it's not in the new version of our File
                // so, try to find the property with the equivalent content
                // if found, then this is a rename 
                String newName = getNameByValue(oldValue);
                if (newName != null) {
                    // THIS IS A RENAME!
                    renames.put(oldName, newName);
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("Found RENAME from " + oldName + "  TO  " + newName);
                    }
                }

                // otherwise, we don't care about this property
                continue;
            }

            if (LangUtils.equals(oldValue, newValue)) {
                // it's the same property and the name has not changed
                // this content did not change, and we don't care about it now...
                continue;
            }

            // if we get here, then the property changed and was not renamed
            if (oldName.startsWith("url.")) {
                // changes to full urls are ignored
                continue;
            }

            // THIS IS A CHANGE! 
            if (log.isLoggable(Level.FINER)) {
                log.finer("Found UPDATE from " + oldName);
            }
            // Translations of this key are removed and queued for retranslation.
            changedProps.setProperty(oldName, newValue);
            changed.add(oldName);
        }

        log.info("RENAMES");
        for (String name : renames.keySet()) {
            String value = renames.get(name);
            log.info("  " + name + "  TO  " + value);
        }

        log.info("CHANGES");
        for (String name : changed) {
            log.info("  " + name);
        }
        log.info("Found " + renames.size() + " renamed properties and " + changed.size() + " changed properties.");

        // here, we have got all of the renames and changed properties, so now we process
        // each language file

        // get each language file
        final TranslationUpdater self = this; // can't reference this in the anonymous class in the next filter method
        // Skips the English source file and any file starting with prefix + "_en".
        String[] files = langDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // ignore files that don't match our prefix, that aren't in properties format,
                // that are for this same new File or that are English
                return (name.startsWith(self.prefix) &&
                        name.endsWith(".properties") &&
                        !name.equalsIgnoreCase(self.newFile.getName()) && !name.startsWith(self.prefix + "_en"));
            }
        });

        // now process each language file
        int langCount = 0;
        for (String file : files) {
            this.processLanguage(file, review);
            langCount++;
        }
        if (!review) {
            // The current English becomes the prior file, so the next run compares against this
            // release.
            FileUtility.copyFile(this.newFile, this.oldFile);
        }
        log.info("FINISHED " + langCount + " languages in " + sw + ", words=" + this.totalWordCount);
    }

    private void processLanguage(final String filename, boolean review) {
        String comment = "";
        final int lastIndexOfDot = filename.lastIndexOf(".properties");
        // The locale is read from index 4, after a three-character prefix and separator:
        // "app_fr.properties" yields "fr". It only labels the log line.
        if (lastIndexOfDot > 4) {
            String localeString = filename.substring(4, lastIndexOfDot);
            comment = new Locale(localeString).getDisplayName();
        }
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(langDir.getAbsoluteFile() + File.separator + filename, true);
        log.info("*** " + comment + " ***     (" + filename + ", " + props.size() + ")");

        // perform renames
        int renamedCount = 0;
        // Renames run before the cleanup below, which would otherwise drop the old keys as no
        // longer in English. Empty values are not carried over, and an existing value under the
        // new name is overwritten.
        for (String name : renames.keySet()) {
            String newName = renames.get(name);
            String value = props.getOptional(name);

            if (!LangUtils.hasValue(value)) continue;

            // always remove the old named key
            props.removeProperty(name);

            // add the value as the current new name
            props.setProperty(newName, value);
            renamedCount++;
        }

        // remove un-needed properties
        int removedCount = 0;
        // stringPropertyNames returns a set not backed by the properties, so removing inside the
        // loop is allowed.
        Set<String> names = props.getProperties().stringPropertyNames();
        for (String name : names) {
            String value = props.getProperty(name);

            // if not in English anymore (need to rename or remove)
            if (!newProps.containsKey(name)) {
                props.removeProperty(name);
                removedCount++;
                if (log.isLoggable(Level.FINER)) {
                    log.finer("  REMOVED " + name + " - not in English");
                }
                continue;
            }

            // if this property was changed in English, need to remove and re-translate
            if (changed.contains(name)) {
                props.removeProperty(name);
                removedCount++;
                if (log.isLoggable(Level.FINER)) {
                    log.finer("  REMOVED " + name + " - changed");
                }
                continue;
            }

            // The tag test is a plain substring match: "<br" in English also counts as a bold tag.
            String newEnglishValue = newProps.getOptional(name);

            // if English has a hyperlink or bold tag that the translation lacks, we need to remove and re-translate
            if ((newEnglishValue.contains("<a") && !value.contains("<a")) || (newEnglishValue.contains("<b") && !value.contains("<b"))) {
                props.removeProperty(name);
                removedCount++;
                if (log.isLoggable(Level.FINER)) {
                    log.finer("  REMOVED " + name + " - missing hyperlink or bold");
                }
                continue;
            }
        }

        // now iterate over all the names in the recent English version
        // if they are not in the local file, then they need to be translated
        int wordCount = 0;
        // Only the first language processed skips no keys, so it can count every English value.
        boolean countTotalWords = (totalWordCount == null);
        if (countTotalWords) {
            totalWordCount = 0;
        }
        PropertiesUtil needsTranslation = new PropertiesUtil(new Properties());
        for (String name : newNames) {
            // ignore the urls
            if (name.startsWith("url.")) continue;

            // ignore some meta values that are not translated.
            if (name.equalsIgnoreCase(".locales")) continue;
            if (name.equalsIgnoreCase(".languageVersion")) continue;

            // if it is not found locally, it needs translation
            // OR we are doing word count analysis
            if (props.containsKey(name) && !countTotalWords) continue;

            String value = newProps.getOptional(name);
            // Empty values are neither counted nor queued. Words are space-separated tokens: "Save
            // all files" is 3, and doubled spaces add empty tokens.
            if (!LangUtils.hasValue(value)) continue;

            // calculate the word count
            int words = value.split(" ").length;
            if (countTotalWords) {
                totalWordCount += words;
            }

            // Present keys were only visited for the total; they need no translation.
            if (props.containsKey(name)) continue;

            // it's not here yet, so we add it
            wordCount += words;
            needsTranslation.setProperty(name, value);
            if (log.isLoggable(Level.FINEST)) {
                log.finest("  Missing " + name + " - added to needs translation");
            }
        }

        // Review mode writes nothing and leaves the prior English untouched.
        if (!review) {
            // we have now done the changes to the properties file so save it
            File file = new File(langDir.getAbsoluteFile() + File.separator + filename);
            FileUtility.mkdirs(buildLangDir);
            FileUtility.mkdirs(new File(buildLangDir.getAbsolutePath() + File.separator + "todo"));
            props.save(buildLangDir + File.separator + file.getName(), true, null);
            String needsTranslationFilename = buildLangDir + File.separator + "todo" + File.separator + file.getName();
            needsTranslation.save(needsTranslationFilename, true, null);
        }

        double p = 1 - ((double) wordCount / (double) totalWordCount);
        String percent = new DecimalFormat("0.0%").format(p);

        log.info("  Done!   (renamed " + renamedCount +
                         ", removed " + removedCount +
                         ", todoLines " + needsTranslation.size() +
                         ", todoWords=" + wordCount +
                         ", percent=" + percent + ")");
    }

    private String getNameByValue(String oldValue) {
        // Only keys new to English qualify; the first with an equal value in set iteration order
        // wins, and several old keys can map to the same new key.
        for (String name : newNames) {
            if (oldNames.contains(name)) continue;
            String newValue = newProps.getProperty(name);
            if (LangUtils.equals(oldValue, newValue)) return name;
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        // java -jar translation-upgrader.jar {path to language directory}  {property filename prefix}  {previous release filename properties}  {todo directory}
        File dir = new File(args[0]); // path to language files directory
        String prefix = args[1]; // prefix of the property file names
        String previousReleaseFilename = args[2]; // full name of previous release language file
        File buildDir = new File(args[3]);

        // Only an answer starting with y or Y selects review; the rest of the line is consumed
        // afterwards.
        System.out.println("Review (y/n)?");
        int read = System.in.read();
        boolean review = (read == 'y' || read == 'Y');

        // eat newline
        while (read != '\n' && read != -1) {
            read = System.in.read();
        }

        // Review mode logs at FINER, which includes each rename and change.
        Format42.start(review ? Level.FINER : Level.FINE);
        new TranslationUpdater(dir, prefix, previousReleaseFilename, buildDir, review).run();
    }
}
