/*
 * Turns one image file into a single-page PDF in a new temp file, whose page is exactly the
 * image's scaled size with zero margins. On any failure the output stream is closed, the temp file
 * is deleted and an unchecked exception is thrown. On success the caller owns the returned file.
 */
package com.tallara.online.pdf;

import com.tallara.online.utils.FileUtils;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Service class to convert an image to PDF.
 */
public class ImageToPdfService {

    private static final Logger logger = Logger.getLogger(ImageToPdfService.class);

    public File convertImageToPdfFile(File sourceFile) {
        long start = System.currentTimeMillis();
        File targetFile = FileUtils.createTempFile();
        FileOutputStream out = null;

        try {
            Image img = com.lowagie.text.Image.getInstance(sourceFile.getAbsolutePath());

            // Wide images are shrunk to 900 units across with the aspect ratio kept: a 1800-wide
            // image gets 900 / 1800 * 100 = 50 percent.
            if (img.getWidth() > 900) {
                img.scalePercent(900 / img.getWidth() * 100);
            }

            // The page uses the scaled dimensions, so the reduced image fills the page exactly.
            Document document = new Document(new Rectangle(img.getScaledWidth(), img.getScaledHeight()), 0, 0, 0, 0);
            out = new FileOutputStream(targetFile);
            PdfWriter writer = PdfWriter.getInstance(document, out);
            writer.open();
            document.open();
            document.add(img);
            document.close();
            writer.close();
        } catch (Exception e) {
            logger.warn("The error occurs while converting of image!", e);
            IOUtils.closeQuietly(out);
            FileUtils.deleteTempFile(targetFile);
            throw new RuntimeException("Failed to convert image to PDF", e);
        }

        long end = System.currentTimeMillis();
        logger.debug(String.format("Converted image to pdf in %d millis", end - start));

        return targetFile;
    }
}
