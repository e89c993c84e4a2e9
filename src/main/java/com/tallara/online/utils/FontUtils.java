/*
 * Locates font files for the web app. The text font is looked up as ARIALUNI.TTF first in the
 * directory named by the FONTS_DIR context init parameter, then in the Fonts folder under the
 * Windows SystemRoot variable. If neither has it, the bundled Arial.ttf under the webapp resources
 * is used.
 */
package com.tallara.online.utils;

import java.io.File;

import javax.servlet.ServletContext;

public class FontUtils {

    public static String getBaseFontsDir(ServletContext servletContext) {
        // getRealPath returns null when the path cannot be mapped to a location on disk.
        return servletContext.getRealPath("/resources/fonts");
    }

    public static String getAdditionalFontsDir(ServletContext servletContext) {
        return servletContext.getInitParameter("com.tallara.online.FONTS_DIR");
    }

    public static File getFontFileForTexts(ServletContext servletContext) {
        File file;
        file = findFontFile(getAdditionalFontsDir(servletContext), "ARIALUNI.TTF");
        if (file != null) {
            return file;
        }
        // Windows system fonts directory, if available
        String systemRoot = System.getenv("SystemRoot");
        file = findFontFile(systemRoot == null ? null : systemRoot + File.separator + "Fonts", "ARIALUNI.TTF");
        if (file != null) {
            return file;
        }
        // This fallback is returned without checking that the file exists.
        String fontPath = servletContext.getRealPath("/resources/fonts/Arial.ttf");
        return new File(fontPath);
    }

    /**
     * Returns null when the directory setting is missing, the directory does not exist, or the
     * file is absent from it. The name is matched exactly as given, so letter case matters on
     * case-sensitive file systems.
     */
    private static File findFontFile(String fontsDir, String fontName) {
        if (fontsDir == null) {
            return null;
        }
        File fontsDirFile = new File(fontsDir);
        if (!fontsDirFile.exists()) {
            return null;
        }
        File file = new File(fontsDirFile, fontName);
        if (!file.exists()) {
            return null;
        }
        return file;
    }
}
