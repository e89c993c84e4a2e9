/*
 * Stand-in for JPedal's org.jpedal.objects.PdfPageData (JPedal is not served by any registry).
 * Page geometry read with PDFBox 1.8; pages are numbered from 1 as in JPedal.
 */
package org.jpedal.objects;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;

public class PdfPageData {
    private final List<PDPage> pages;

    public PdfPageData(List<PDPage> pages) {
        this.pages = pages;
    }

    public float getCropBoxWidth(int page) {
        return pages.get(page - 1).findCropBox().getWidth();
    }

    public float getCropBoxHeight(int page) {
        return pages.get(page - 1).findCropBox().getHeight();
    }

    public int getRotation(int page) {
        return ((pages.get(page - 1).findRotation() % 360) + 360) % 360;
    }
}
