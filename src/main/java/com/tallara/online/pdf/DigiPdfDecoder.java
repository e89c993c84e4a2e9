/*
 * Renders the pages of one PDF file to images and reports their on-screen sizes through a JPedal
 * PdfDecoderServer that the constructor opens. Callers pass 0-based page numbers, which are
 * shifted to the decoder's 1-based ones. The decoder is shared state, so the page methods and
 * dispose are synchronized, and dispose must come last because it closes the file.
 */
package com.tallara.online.pdf;

import com.tallara.online.api.internal.json.PageSizeJson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.PdfDecoderServer;
import org.jpedal.exception.PdfException;
import org.jpedal.objects.PdfPageData;

public class DigiPdfDecoder {

    private PdfDecoderServer decoder;
    private File file;
    private float scale;

    /**
     * Opens the file at once and passes the zoom to the decoder as its render scale; a
     * PdfException is rethrown as an unchecked exception, so no instance is returned without an
     * open file.
     */
    public DigiPdfDecoder(File file, float zoom) {
        this.file = file;
        this.scale = zoom;

        try {
            decoder = new PdfDecoderServer(true);
            decoder.openPdfFile(file.getAbsolutePath());
            decoder.setExtractionMode(0, zoom);
        } catch (PdfException e) {
            throw new RuntimeException("Failed to parse document", e);
        }
    }

    public synchronized BufferedImage getPageImage(int page) {
        try {
            return decoder.getPageAsImage(page + 1);
        } catch (PdfException e) {
            throw new RuntimeException("Failed to get image for page " + page, e);
        }
    }

    public synchronized List<PageSizeJson> getPageSizes() {
        PdfPageData pageData = decoder.getPdfPageData();
        List<PageSizeJson> pageSizes = new ArrayList<>();

        for (int i = 1; i <= decoder.getPageCount(); i++) {
            // Crop box sizes are multiplied by the zoom and truncated: a 612x792 crop box at 1.5
            // gives 918x1188, and a page rotated 90 or 270 degrees reports [1188, 918] because
            // width and height are swapped.
            int w = (int) (pageData.getCropBoxWidth(i) * scale);
            int h = (int) (pageData.getCropBoxHeight(i) * scale);

            int rotate = pageData.getRotation(i);
            boolean swap = rotate == 90 || rotate == 270;
            int[] size = swap ? new int[] {h, w} : new int[] {w, h};
            pageSizes.add(new PageSizeJson(size));
        }

        return pageSizes;
    }

    public String getFileName() {
        return file.getName();
    }

    public synchronized void dispose() {
        decoder.closePdfFile();
        decoder.dispose();
    }
}
