/*
 * Turns a setting's text into an OsPatternList by reading a JSON object. Its "windows",
 * "macintosh" and "linux" arrays add patterns for that one OS, and its "all" array adds patterns
 * with no OS. A null text yields null, an empty text yields an empty list, and any parse failure
 * is rethrown as SettingsValidationException naming the setting and the raw text.
 */
package com.renrilin.setting;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

/**
 * Expects JSON of the form: `{"windows":["GLOB1", "GLOB2"], "linux":["GLOB3", "GLOB4"], "macintosh":["GLOB5", "GLOB6"], "all":["GLOB7"]}` you can
 * pass an empty JSON object `{}` as well as a completely empty value (NO whitespace)
 */
public class PatternListSetting extends SettingDefinition<OsPatternList> {
    private static final Logger                log                         = LoggerFactory.getLogger(PatternListSetting.class);
    private static final String                WINDOWS_JSON_ELEMENT_NAME   = "windows";
    private static final String                MAC_JSON_ELEMENT_NAME       = "macintosh";
    private static final String                LINUX_JSON_ELEMENT_NAME     = "linux";
    private static final String                ALL_OS_JSON_ELEMENT_NAME    = "all";
    public PatternListSetting(String name) {
        super(name);
    }
    public PatternListSetting(String name, OsPatternList defaultValue) {
        // The lambda returns the very same OsPatternList instance every time a default is
        // requested.
        super(name, () -> defaultValue);
    }
    @Override
    protected OsPatternList parseValue(String value) {
        if (value == null) {
            return null;
        } else {
            return stringToOsPatternList(value);
        }
    }

    private OsPatternList stringToOsPatternList(String patternsJson){
        OsPatternList osPatternList = new OsPatternList();
        // Only the exact empty string takes this path; whitespace or any other text goes to the
        // parser.
        if (patternsJson.isEmpty()) return osPatternList;
        JsonParser parser = new JsonParser();
        try {
            JsonElement patternListJson = parser.parse(patternsJson);
            // Throws when the document is not a JSON object, for example ["*.tmp"], and the catch
            // below turns that into a validation error.
            JsonObject osPatterns = patternListJson.getAsJsonObject();
            parsePatternArray(osPatternList, osPatterns.get(WINDOWS_JSON_ELEMENT_NAME), Optional.of(Os.Windows));
            parsePatternArray(osPatternList, osPatterns.get(MAC_JSON_ELEMENT_NAME), Optional.of(Os.Macintosh));
            parsePatternArray(osPatternList, osPatterns.get(LINUX_JSON_ELEMENT_NAME), Optional.of(Os.Linux));
            // Keys are matched by exact name, so a key such as "Windows" is ignored. The arrays
            // are read in this fixed order.
            parsePatternArray(osPatternList, osPatterns.get(ALL_OS_JSON_ELEMENT_NAME), Optional.empty());
            log.debug("Parsed JSON into osPatternList={}", osPatternList);
            return osPatternList;
        } catch (Exception e) {
            log.info("Provided JSON string is invalid: {}", e.getMessage());
            throw new SettingsValidationException("Setting {} unable to parse patternlist value {}", getName(), patternsJson, e);
        }
    }

    private void parsePatternArray(OsPatternList osPatternList, JsonElement patternArray, Optional<Os> os) {
        // A missing key or a value that is not an array adds nothing, so {} parses to an empty
        // list.
        if (patternArray != null && patternArray.isJsonArray()) {
            JsonArray patterns = patternArray.getAsJsonArray();
            for (JsonElement pattern : patterns) {
                // Null entries, nested arrays and objects are skipped. Numbers and booleans are
                // primitives and are added in string form, so {"all":[5]} adds the pattern "5".
                if (pattern.isJsonPrimitive()) {
                    if (os.isPresent()) {
                        osPatternList.addPattern(pattern.getAsString(), os.get());
                    } else {
                        osPatternList.addPattern(pattern.getAsString());
                    }
                }
            }
        }
    }
}
