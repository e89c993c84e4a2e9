/*
 * File helpers for the temp-file lifecycle, extension checks, size formatting, OS detection and
 * demo resource names read from the request's resource bundle. Temp files are created with
 * deleteOnExit and removed explicitly by deleteTempFile; the copy methods return a new temp file
 * the caller owns. Extension checks lower-case the name and test its ending, so letter case is
 * ignored and a null name throws, except in truncateExtension.
 */
package com.tallara.online.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class);
    public static final String PDF = ".pdf";
    public static final int ONE_MB = 1024 * 1024;

    public static File createTempFile() {
        try {
            // Created in the JVM's default temp directory under a unique generated name;
            // deleteOnExit removes any file still left when the JVM exits.
            File tempFile = File.createTempFile("tallaRaTempFile", ".tmp");
            tempFile.deleteOnExit();
            logger.debug("Created temp file " + tempFile.getAbsolutePath());
            return tempFile;
        } catch (IOException ex) {
            throw new RuntimeException("Failed to create temporary file", ex);
        }
    }

    /**
     * Null and already removed files are ignored. Only exceptions thrown by delete, such as
     * SecurityException, reach the warning.
     */
    public static void deleteTempFile(File tempFile) {
        if (tempFile != null && tempFile.exists()) {
            try {
                tempFile.delete();
                logger.debug("Deleted temp file " + tempFile.getAbsolutePath());
            } catch (Exception ex) {
                logger.warn("Failed to delete temp file " + tempFile.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Reads the input stream to its end but does not close it; only the output stream is closed
     * here.
     */
    public static File copyToTempFile(InputStream inputStream) {
        FileOutputStream fileOutputStream = null;
        try {
            File tempFile = FileUtils.createTempFile();
            fileOutputStream = new FileOutputStream(tempFile);
            IOUtils.copy(inputStream, fileOutputStream);
            return tempFile;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to copy input stream to temp file", ex);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Any failure, including a missing source file, becomes a RuntimeException.
     */
    public static File copyToTempFile(File file) {
        try {
            File tempFile = FileUtils.createTempFile();
            org.apache.commons.io.FileUtils.copyFile(file, tempFile);
            return tempFile;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to copy file to temp file", ex);
        }
    }

    /**
     * Cuts at the last dot: report.v2.pdf gives report.v2, a name without a dot is returned
     * unchanged, and .hidden gives the empty string.
     */
    public static String truncateExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(0, index);
        } else {
            return fileName;
        }
    }

    /**
     * Judged by extension only; the file's content is not inspected.
     */
    public static boolean isSupportedFile(String fileName) {
        return isPdfFile(fileName) || isOfficeFile(fileName) || isImageFile(fileName);
    }

    public static boolean isPdfFile(String fileName) {
        return fileName.toLowerCase().endsWith(PDF);
    }

    /**
     * A subset of isOfficeFile: doc, docx and rtf.
     */
    public static boolean isWordFile(String fileName) {
        return fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx") || fileName.toLowerCase().endsWith(".rtf");
    }

    public static boolean isOfficeFile(String fileName) {
        return fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx") || fileName.toLowerCase().endsWith(".rtf")
                || fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")
                || fileName.toLowerCase().endsWith(".odt");
    }

    public static boolean isImageFile(String fileName) {
        return fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".gif");
    }

    /**
     * Matched by the prefix of the os.name system property; any other value, including other Unix
     * systems, maps to OTHER.
     */
    public static OSEnum getOperatingSystem() {
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            return OSEnum.WINDOWS;
        } else if (os.startsWith("Mac OS X")) {
            return OSEnum.MAC_OS_X;
        } else if (os.startsWith("Linux")) {
            return OSEnum.LINUX;
        } else {
            return OSEnum.OTHER;
        }
    }

    public static String getSizeInMb(long bytes) {
        // Divides by binary megabytes and keeps one decimal: 1572864 bytes gives 1.5, and 100000
        // gives 0.1. The decimal separator follows the default locale.
        return new DecimalFormat("0.0").format(bytes / (double) ONE_MB);
    }

    public static String getDemoFilename(HttpServletRequest request) {
        return WebUtils.getResourceBundle(request).getString("demo.filename");
    }

    public static String getDemoFile(HttpServletRequest request) {
        return WebUtils.getResourceBundle(request).getString("demo.file");
    }

    public static String getDemoImageFile(HttpServletRequest request) {
        return WebUtils.getResourceBundle(request).getString("demo.imageFile");
    }

    /**
     * The bundle pattern receives the page as argument 0. Because an Integer is passed, a plain
     * {0} is number-formatted, so page 1000 prints with grouping as 1,000.
     */
    public static String getDemoPageImageFile(HttpServletRequest request, int page) {
        String format = WebUtils.getResourceBundle(request).getString("demo.pageImageFile");
        return MessageFormat.format(format, Integer.valueOf(page));
    }

    public static String getDemoPageSizesFile(HttpServletRequest request) {
        return WebUtils.getResourceBundle(request).getString("demo.pageSizesFile");
    }
}
