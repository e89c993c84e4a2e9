/*
 * Stand-in for JPedal's org.jpedal.PdfDecoderServer (JPedal is not served by any registry).
 * Only the members that TallaRa online calls; the work is handed on to PDFBox 1.8.
 */
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jpedal.exception.PdfException;
import org.jpedal.objects.PdfPageData;

public class PdfDecoderServer {
    private PDDocument document;
    private List<PDPage> pages;
    private float scale = 1f;

    public PdfDecoderServer(boolean render) {
    }

    @SuppressWarnings("unchecked")
    public void openPdfFile(String path) throws PdfException {
        try {
            document = PDDocument.load(new File(path));
            pages = document.getDocumentCatalog().getAllPages();
        } catch (IOException e) {
            throw new PdfException("Failed to open " + path, e);
        }
    }

    public void setExtractionMode(int mode, float scale) {
        this.scale = scale;
    }

    public int getPageCount() {
        return pages.size();
    }

    public PdfPageData getPdfPageData() {
        return new PdfPageData(pages);
    }

    /** Renders a page (numbered from 1) at the scale given to setExtractionMode. */
    public BufferedImage getPageAsImage(int page) throws PdfException {
        try {
            return pages.get(page - 1).convertToImage(BufferedImage.TYPE_INT_RGB, Math.round(72 * scale));
        } catch (IOException | RuntimeException e) {
            throw new PdfException("Failed to render page " + page, e);
        }
    }

    public void closePdfFile() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    public void dispose() {
        document = null;
        pages = null;
    }
}
