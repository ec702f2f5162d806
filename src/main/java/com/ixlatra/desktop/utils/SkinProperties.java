/*
 * Loads optional skin settings from the skin.properties resource into a lazily created shared
 * instance and reads the splash font color from them. A missing or unreadable file leaves the
 * properties empty and isFileRead false, and getSplashFontColor then returns black.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SkinProperties extends PropertiesUtil {
    private static final Logger log = Logger.getLogger(SkinProperties.class.getName());

	public static final String FILENAME = "skin.properties";

    private static SkinProperties self;

    public interface Property {
        public static final String SPLASH_FONT_COLOR = "splash.fontcolor";
    }

    private boolean fileRead = false;
    
    /**
     * A missing resource is logged at INFO and any load error at WARNING. fileRead becomes true
     * only after both load and setFromAnother succeed.
     */
    private SkinProperties() {
        InputStream is = null;
        try {
            is = CPImage.getResourceAsStream(FILENAME, false);
            if (is == null) {
                log.log(Level.INFO, "Unable to load skin properties. No " + FILENAME + " found.");
            } else {
                final Properties props = new Properties();
                props.load(is);
                setFromAnother(props);
                fileRead = true;
            }
        } catch ( Exception e) {
            log.log(Level.WARNING, "Unable to load skin properties. " + e.getMessage(), e);
        } finally {
            IOUtil.close(is);
        }
    }

    public static final SkinProperties getInstance() {
        // Built on the first call and reused afterwards; the constructor is private, so this is
        // the only way to get an instance.
        return self = (self == null) ? new SkinProperties() : self;
    }

    /**
     * Expects three components, each either decimal or "#"-prefixed hex, so "255,#80,0" gives red
     * 255, green 128 and blue 0. A wrong count, an unparsable part or any exception from the Color
     * constructor, such as a component outside 0 to 255, is logged and answered with black. Each
     * success returns a new Color.
     */
    public Color getSplashFontColor() {
        final String all = getProperty(Property.SPLASH_FONT_COLOR);
        if (!LangUtils.hasValue(all)) {
            return CPColor._CommonColor.BLACK;
        }
        try {
            final List<String> colorValues = LangUtils.split(all);
            if (colorValues.size() != 3) {
                throw new RuntimeException("must be exactly 3 decimal or hex colors separated by comma.");
            }

            final int red = toColor(colorValues.get(0));
            final int green = toColor(colorValues.get(1));
            final int blue = toColor(colorValues.get(2));

            return new Color(Display.getCurrent(), red, green, blue);
        } catch (Throwable e) {
            log.warning("Unable read " + Property.SPLASH_FONT_COLOR + ", " + e.getMessage() + ". value=" + all);
            return CPColor._CommonColor.BLACK;
        }
    }

    private static int toColor(String color) {
        // Only a leading "#" selects base 16, so "ff" without it fails to parse.
        if (color.startsWith("#")) {
            color = color.substring(1);
            return Integer.parseInt(color, 16);
        } else {
            return Integer.parseInt(color);
        }
    }

    /**
     * @return True if the skin.properties file was found, if it wasn't found
     *         this properties file will be blank.
     */
    public boolean isFileRead() {
        return fileRead;
    }

}
