package com.tallara.online.utils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Pdf utils
 */
public final class PdfUtils {

    /**
     * Hidden constructor
     */
    private PdfUtils() {}

    /**
     * Document zoom factor
     */
    public static final float DOCUMENT_ZOOM = 1.3f;

    /**
     * Converts array of rectangle coordinates to string
     *
     * @param rect coordinates
     * @return comma delimited string of coordinates
     */
    public static String convertRectangle(Integer[] rect) {
        // Joins the values with commas and no spaces, e.g. {10, 20, 110, 40} gives "10,20,110,40".
        // A null array gives null and a null element becomes an empty field.
        return StringUtils.join(rect, ",");
    }

    /**
     * Converts array of rectangle coordinates to string
     *
     * @param rect coordinates
     * @return comma delimited string of coordinates
     */
    public static String convertRectangle(int[] rect) {
        // Boxes each value so that the Integer[] overload does the joining. A null array throws
        // NullPointerException here.
        Integer[] numbers = new Integer[rect.length];
        for (int i = 0; i < rect.length; i++) {
            numbers[i] = rect[i];
        }
        return convertRectangle(numbers);
    }


    /**
     * Returns coordinates without zoom
     *
     * @param coordinates original coordinates
     * @return corrected coordinates
     */
    public static float[] getWithoutZoom(int[] coordinates) {
        float [] corrected = new float[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            // Maps a zoomed screen value back to document units, e.g. 130 / 1.3 = 100.0. The
            // result stays fractional and is not rounded.
            corrected[i] = coordinates[i] / DOCUMENT_ZOOM;
        }
        return corrected;
    }

    /**
     * Returns coordinate without zoom
     *
     * @param coordinate original coordinate
     * @return corrected coordinate
     */
    public static float getWithoutZoom(float coordinate) {
        return coordinate / DOCUMENT_ZOOM;
    }

    /**
     * Returns coordinates with zoom
     *
     * @param coordinates original coordinates
     * @return corrected coordinates
     */
    public static Integer[] getWithZoom(Integer[] coordinates) {
        Integer [] corrected = new Integer[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            // The cast truncates toward zero, e.g. 101 * 1.3 = 131.3 gives 131. A null element
            // throws NullPointerException on unboxing.
            corrected[i] = (int)(coordinates[i] * DOCUMENT_ZOOM);
        }
        return corrected;
    }

    /**
     * Returns rectangle coordinates with zoom as integers
     *
     * @param rect coordinates
     * @return zoomed integer coordinates
     */
    public static Integer[] getWithZoom(double[] rect) {
        Integer[] numbers = new Integer[rect.length];
        for (int i = 0; i < rect.length; i++) {
            // The float 1.3f widens to about 1.29999995 as a double, so 10.0 gives 12.9999995,
            // which truncates to 12 rather than 13.
            numbers[i] = (int)(rect[i] * DOCUMENT_ZOOM);
        }
        return numbers;
    }

    /**
     * Creates pdf stamper
     *
     * @param input original document
     * @param output resulting document with signatures
     * @return PDF stamper
     *
     * @throws IOException in case of FS Error
     * @throws DocumentException in case of PDF Error
     */
    public static PdfStamper createStamper(File input, File output) throws IOException, DocumentException {
        // Opened before the try so the catch block can release the input file if reading or
        // stamping fails.
        RandomAccessFileOrArray ran = new RandomAccessFileOrArray(input.getAbsolutePath(), false, false);
        FileOutputStream fos = null;
        try {
            PdfReader reader = new PdfReader(ran, null);
            // PDF version is at least 1.3
            char pdfVersion = reader.getPdfVersion() < '3' ? '3' : reader.getPdfVersion();
            fos = new FileOutputStream(output.getAbsoluteFile());

            // On success the caller owns the stamper and must close it, which also closes the
            // reader and the output stream. Passing false rewrites the whole document instead of
            // appending.
            return new PdfStamper(reader, fos, pdfVersion, false);
        } catch (IOException | DocumentException ex) {
            // Releases the input file and any output stream before rethrowing. fos is still null
            // if the reader failed, which closeQuietly tolerates.
            ran.close();
            IOUtils.closeQuietly(fos);
            throw ex;
        }
    }
}
