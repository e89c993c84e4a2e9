/*
 * Produces PDF outputs for a document: a PNG thumbnail of the first page, and copies with
 * signature images and text stamped on, with a watermark on every page, or with audit-trail pages
 * appended. Each stamping method reads srcFile and writes destFile through a PdfStamper from
 * PdfUtils, wraps any exception in an unchecked one, and closes the stamper again in finally,
 * ignoring errors from that close. Page numbers from the JSON objects are shifted by one into
 * iText's 1-based numbering.
 */
package com.tallara.online.pdf;

import com.tallara.online.api.internal.json.DocumentSignatureJson;
import com.tallara.online.api.internal.json.DocumentTextJson;
import com.tallara.online.domain.AuditEvent;
import com.tallara.online.domain.AuditSignature;
import com.tallara.online.utils.PdfUtils;
import com.tallara.online.utils.WebElUtils;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;

public class PdfDocumentService {

    /**
     * Zoom passed to every decoder this class builds, so rendered images and page sizes share one
     * scale.
     */
    private static final float PDF_SCALE = PdfUtils.DOCUMENT_ZOOM;

    /**
     * The first-page render is fitted inside an 80x104 box and then centred on a white 90x114
     * canvas, which leaves at least 5 pixels on each side.
     */
    private static final int THUMBNAIL_WIDTH = 80;
    private static final int THUMBNAIL_HEIGHT = 104;
    private static final int FILE_THUMBNAIL_WIDTH = 90;
    private static final int FILE_THUMBNAIL_PICTURE_HEIGHT = 114;

    private static final float DEFAULT_MARGIN = 60F;
    private static final float PDF_CONTENT_OFFSET = 40F;

    /**
     * The signature table has a details column and an image column; the log table has event,
     * actor, time and IP address columns.
     */
    private static final int NUMBER_OF_SIGNS_COLUMNS = 2;
    private static final int NUMBER_OF_LOG_COLUMNS = 4;

    // Demo watermarks are drawn only when this is "DEMO"
    private static final String ENV = "PROD";

    /**
     * The caller must call dispose on the returned decoder when done.
     */
    public DigiPdfDecoder buildPdfDecoder(File file) {
        return new DigiPdfDecoder(file, PDF_SCALE);
    }

    /**
     * Builds the thumbnail from a short-lived decoder, which is disposed in finally even when
     * rendering or encoding fails.
     */
    public byte[] getFirstPageImage(File file) {
        DigiPdfDecoder decoder = null;

        try {
            decoder = new DigiPdfDecoder(file, PDF_SCALE);
            BufferedImage image = decoder.getPageImage(0);
            Mode mode;

            // Compares aspect ratios without dividing: width/height greater than 80/104 means the
            // page is relatively wider, so width is the limit. For an 800x600 render, 800*104 =
            // 83200 exceeds 600*80 = 48000, which gives FIT_TO_WIDTH and an 80x60 result.
            if (image.getWidth() * THUMBNAIL_HEIGHT > image.getHeight() * THUMBNAIL_WIDTH) {
                mode = Mode.FIT_TO_WIDTH;
            } else {
                mode = Mode.FIT_TO_HEIGHT;
            }

            BufferedImage scaledImage = Scalr.resize(image, Method.QUALITY, mode, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            BufferedImage thumbnailImage = new BufferedImage(FILE_THUMBNAIL_WIDTH, FILE_THUMBNAIL_PICTURE_HEIGHT, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = (Graphics2D) thumbnailImage.getGraphics();
            g.setPaint(Color.WHITE);
            g.fillRect(0, 0, FILE_THUMBNAIL_WIDTH, FILE_THUMBNAIL_PICTURE_HEIGHT);
            int w = scaledImage.getWidth();
            int h = scaledImage.getHeight();
            // Centres the scaled image; the 80x60 example lands at ((90-80)/2, (114-60)/2) = (5,
            // 27).
            g.drawImage(scaledImage, (FILE_THUMBNAIL_WIDTH - w) / 2, (FILE_THUMBNAIL_PICTURE_HEIGHT - h) / 2, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(thumbnailImage, "png", baos);

            return baos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get image for document's first page", e);
        } finally {
            if (decoder != null) {
                decoder.dispose();
            }
        }
    }

    /**
     * Stamps all signatures first and then all texts on the over-content layer, so they cover
     * existing page content. Each rectangle from PdfUtils.getWithoutZoom is read as left, bottom,
     * right, top and shifted by the page's crop-box offset into page space.
     */
    public void addContentToDocument(File srcFile, File destFile, List<DocumentSignatureJson> signatures, List<DocumentTextJson> texts, File fontFile) {
        PdfStamper stamper = null;

        try {
            stamper = PdfUtils.createStamper(srcFile, destFile);
            for (DocumentSignatureJson signature : signatures) {
                int page = signature.getPage() + 1;

                if ("DEMO".equals(ENV)) {
                    drawDemoWatermark(stamper, page);
                }

                Image image = Image.getInstance(signature.getImage());
                float[] r = PdfUtils.getWithoutZoom(signature.getRectangle());
                Rectangle signRect = new Rectangle(r[0], r[1], r[2], r[3]);
                // Scales uniformly to fit the rectangle and centres the image in it: a 400x200
                // image in a 200x50 box gets min(0.5, 0.25) = 0.25, becomes 100x50 and starts 50
                // units in from the box's left edge.
                float scalePercent = Math.min(signRect.getWidth() / image.getWidth(), signRect.getHeight() / image.getHeight());
                float scaledWidth = image.getWidth() * scalePercent;
                float scaledHeight = image.getHeight() * scalePercent;
                float left = signRect.getLeft() + (signRect.getWidth() - scaledWidth) / 2;
                float bottom = signRect.getBottom() + (signRect.getHeight() - scaledHeight) / 2;
                float[] off = getCropBoxOffset(stamper.getReader(), page);
                left += off[0];
                bottom += off[1];
                PdfContentByte pdfContentByte = stamper.getOverContent(page);
                pdfContentByte.addImage(image, scaledWidth, 0.0F, 0.0F, scaledHeight, left, bottom);
            }

            for (DocumentTextJson text : texts) {
                int page = text.getPage() + 1;

                if ("DEMO".equals(ENV)) {
                    drawDemoWatermark(stamper, page);
                }

                float[] r = PdfUtils.getWithoutZoom(text.getRectangle());
                Rectangle textRect = new Rectangle(r[0], r[1], r[2], r[3]);

                float[] off = getCropBoxOffset(stamper.getReader(), page);
                float left = textRect.getLeft() + off[0];
                float bottom = textRect.getBottom() + off[1];
                float right = textRect.getRight() + off[0];
                float top = textRect.getTop() + off[1];

                // The font is loaded from fontFile for every text, with Identity-H encoding and
                // embedding, so characters outside single-byte encodings can be shown.
                BaseFont baseFont = BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                float fontSize = PdfUtils.getWithoutZoom(text.getFontSize());
                Font font = new Font(baseFont, fontSize);

                PdfContentByte pdfContentByte = stamper.getOverContent(page);
                ColumnText columnText = new ColumnText(pdfContentByte);
                // A leading of 0 plus 1.0 times the font size makes each line as tall as the font.
                // Using the ascender puts the first line's top at the box's top instead of one
                // leading below it.
                columnText.setLeading(0.0F, 1.0F);
                columnText.setUseAscender(true);
                columnText.setAlignment(Element.ALIGN_LEFT);
                columnText.setSimpleColumn(left, bottom, right, top);
                Phrase phrase = new Phrase(text.getText(), font);
                columnText.addText(phrase);
                // ColumnText wraps the phrase inside the box, and text that does not fit in it is
                // not drawn.
                columnText.go();
            }
            stamper.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to add signatures to document", e);
        } finally {
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns the offset of the crop box from the page origin, adjusted for the page's rotation.
     * With no rotation it is the crop box's lower-left corner, e.g. (36, 72). At 90 degrees, x is
     * the crop bottom and y is the gap to the page's right edge, so a page right of 612 and a crop
     * right of 600 give y = 12. Any other rotation value takes the unrotated case.
     */
    private static float[] getCropBoxOffset(PdfReader reader, int page) {
        int rotation = reader.getPageRotation(page);
        Rectangle pageRect = reader.getPageSize(page);
        Rectangle cropRect = reader.getCropBox(page);
        float x, y;

        switch (rotation) {
            case 90:
                x = cropRect.getBottom();
                y = pageRect.getRight() - cropRect.getRight();

                break;
            case 180:
                x = pageRect.getRight() - cropRect.getRight();
                y = pageRect.getTop() - cropRect.getTop();

                break;
            case 270:
                x = pageRect.getTop() - cropRect.getTop();
                y = cropRect.getLeft();

                break;
            default:
                x = cropRect.getLeft();
                y = cropRect.getBottom();

                break;
        }

        return new float[] {x, y};
    }

    /**
     * Unlike the per-item stamping in addContentToDocument, this watermarks every page whatever
     * ENV holds.
     */
    public void addWatermarksToDocument(File srcFile, File destFile) {
        PdfStamper stamper = null;

        try {
            stamper = PdfUtils.createStamper(srcFile, destFile);
            int numberOfPages = stamper.getReader().getNumberOfPages();

            for (int i = 0; i < numberOfPages; i++) {
                drawDemoWatermark(stamper, i + 1);
            }
            stamper.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to add watermarks to document", e);
        } finally {
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Appends A4 pages holding a header, a table of signers with their signature images (when
     * there are any) and a table of audit events. Each table is written in row slices, and a new
     * page is inserted whenever the next rows would run past the bottom. The end position returned
     * by the signs table tells the log table where to start.
     */
    public void addAuditTrailToDocument(File srcFile, File destFile, String documentId, List<AuditEvent> auditEvents, List<AuditSignature> signatures, ResourceBundle messages) {
        PdfStamper stamper = null;

        try {
            stamper = PdfUtils.createStamper(srcFile, destFile);
            int page = insertNewPage(stamper);
            PdfContentByte pdfContentByte = stamper.getOverContent(page);
            // Height of the first appended A4 page; every appended page is A4, so this also serves
            // as the top for the later pages.
            float top = stamper.getReader().getPageSize(page).getHeight();

            pdfContentByte.saveState();
            pdfContentByte.beginText();

            pdfContentByte.setFontAndSize(createBoldFont(), 24);
            // With the A4 height of 842, the header baseline is at 782 and the document id line at
            // 767.
            pdfContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, messages.getString("documentAuditTrail.header"), DEFAULT_MARGIN, top - DEFAULT_MARGIN, 0);
            pdfContentByte.setFontAndSize(BaseFont.createFont(), 9);
            pdfContentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, MessageFormat.format(messages.getString("documentAuditTrail.documentId"), documentId), DEFAULT_MARGIN, top - 75, 0);

            pdfContentByte.endText();
            pdfContentByte.restoreState();

            PdfPTable signsTable = new PdfPTable(NUMBER_OF_SIGNS_COLUMNS);
            signsTable.setTotalWidth(600F);
            if (!signatures.isEmpty()) {
                addHeaderCell(signsTable, messages.getString("documentAuditTrail.signer"));
                addHeaderCell(signsTable, messages.getString("documentAuditTrail.signature"));

                for (AuditSignature signature : signatures) {
                    addBodyCell(signsTable, MessageFormat.format(messages.getString("documentAuditTrail.signerDetails"), signature.getInsertedBy(), signature.getAuditEvent().getIpAddress()));

                    com.lowagie.text.Image sign = com.lowagie.text.Image.getInstance(signature.getUploadImage());
                    // Each signature image is shrunk to fit 200x50 with its ratio kept, in a
                    // borderless cell padded by 10.
                    sign.scaleToFit(200F, 50F);
                    PdfPCell cell = new PdfPCell(sign);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPadding(10F);
                    signsTable.addCell(cell);
                }
            }

            float allRowsHeight = 0.0F;
            // Tables start 40 below the header margin on the first appended page (742 on A4) and
            // at the plain margin (782) on continuation pages.
            float topPositionOffset = top - DEFAULT_MARGIN - PDF_CONTENT_OFFSET;
            int fromRow = 0;
            // Row heights accumulate until rows plus the space already used plus 50 would exceed
            // the page height. Then rows from fromRow up to, but not including, the current row
            // are written, and that row opens the next page. The final row is left to the write
            // after the loop.
            for (int el = 0; el < signsTable.getRows().size() - 1; el++) {
                allRowsHeight += signsTable.getRowHeight(el);
                float heightUsed = top - topPositionOffset;
                boolean checkNeeded = (allRowsHeight + heightUsed + 50F) > top;
                if (checkNeeded) {
                    signsTable.writeSelectedRows(fromRow, el, DEFAULT_MARGIN, topPositionOffset, pdfContentByte);

                    allRowsHeight = 0.0F;
                    topPositionOffset = top - DEFAULT_MARGIN;
                    fromRow = el;
                    page = insertNewPage(stamper);
                    pdfContentByte = stamper.getOverContent(page);
                }
            }
            // Writes the remaining rows (-1 means up to the end) and keeps the returned y below
            // them as the start for the log table.
            topPositionOffset = signsTable.writeSelectedRows(fromRow, -1, DEFAULT_MARGIN, topPositionOffset, pdfContentByte);

            PdfPTable logTable = buildAuditTable(messages, auditEvents);
            fromRow = 0;
            allRowsHeight = 0.0F;
            float rowHeight = 0.0F;
            // Leaves a 10-unit gap between the two tables.
            topPositionOffset -= 10F;
            for (int i = 0; i < logTable.getRows().size() - 1; i++) {
                rowHeight = logTable.getRowHeight(i);
                allRowsHeight += rowHeight;

                float heightUsed = top - topPositionOffset;
                // Counts the current row's height a second time and adds a 60-unit bottom margin,
                // so the log table breaks earlier than the signs table.
                boolean checkNeeded = (allRowsHeight + heightUsed + rowHeight + DEFAULT_MARGIN) > top;

                if (checkNeeded) {
                    logTable.writeSelectedRows(fromRow, i, DEFAULT_MARGIN, topPositionOffset, pdfContentByte);

                    allRowsHeight = 0.0F;
                    topPositionOffset = top - DEFAULT_MARGIN;
                    fromRow = i;
                    page = insertNewPage(stamper);
                    pdfContentByte = stamper.getOverContent(page);
                }
            }
            logTable.writeSelectedRows(fromRow, -1, DEFAULT_MARGIN, topPositionOffset, pdfContentByte);
            stamper.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to add audit trail to document", e);
        } finally {
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Appends an A4 page after the current last page and returns its 1-based number; the reader's
     * page count grows, so repeated calls keep appending.
     */
    private static int insertNewPage(PdfStamper stamper) {
        int page = stamper.getReader().getNumberOfPages() + 1;
        stamper.insertPage(page, PageSize.A4);
        return page;
    }

    /**
     * Builds a four-column table: the first row holds the headers, and each event adds one full
     * row, so the cell count stays a multiple of the column count.
     */
    private PdfPTable buildAuditTable(ResourceBundle messages, List<AuditEvent> auditEvents) throws IOException, DocumentException {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, messages.getLocale());
        // The date uses the bundle's locale in medium style, while the time uses a fixed 24-hour
        // pattern with the zone offset, such as 14:05 +0200.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm Z");
        PdfPTable logTable = new PdfPTable(NUMBER_OF_LOG_COLUMNS);
        logTable.setTotalWidth(500F);

        addHeaderCell(logTable, messages.getString("documentAuditTrail.event"));
        addHeaderCell(logTable, messages.getString("documentAuditTrail.by"));
        addHeaderCell(logTable, messages.getString("documentAuditTrail.time"));
        addHeaderCell(logTable, messages.getString("documentAuditTrail.ipAddress"));

        for (AuditEvent auditEvent : auditEvents) {
            addBodyCell(logTable, messages.getString("documentAudit." + WebElUtils.getEnumKey(auditEvent.getEventType())));
            addBodyCell(logTable, auditEvent.getInsertedBy());
            addBodyCell(logTable, dateFormat.format(auditEvent.getInserted()) + " " + timeFormat.format(auditEvent.getInserted()));
            addBodyCell(logTable, auditEvent.getIpAddress());
        }
        return logTable;
    }

    private static BaseFont createBoldFont() throws DocumentException, IOException {
        return BaseFont.createFont("Helvetica-Bold", BaseFont.CP1252, true);
    }

    private void addHeaderCell(PdfPTable table, String value) throws IOException, DocumentException {
        addCell(table, value, new Font(createBoldFont(), 12));
    }

    private void addBodyCell(PdfPTable table, String value) throws IOException, DocumentException {
        addCell(table, value, new Font(BaseFont.createFont(), 9));
    }

    private static void addCell(PdfPTable table, String value, Font font) throws IOException, DocumentException {
        PdfPCell logCell = new PdfPCell(new Phrase(value, font));
        logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        logCell.setBorder(Rectangle.NO_BORDER);
        table.addCell(logCell);
    }

    /**
     * Draws a 50-point light grey label centred on the page and rotated 35 degrees. saveState and
     * restoreState keep the grey fill from reaching content drawn later on the same layer.
     */
    private static void drawDemoWatermark(PdfStamper stamper, int page) throws DocumentException, IOException {
        BaseFont baseFont = BaseFont.createFont("Helvetica", BaseFont.CP1252, true);
        PdfContentByte pdfContentByte = stamper.getOverContent(page);

        float x = stamper.getReader().getPageSize(page).getWidth() / 2;
        float y = stamper.getReader().getPageSize(page).getHeight() / 2;

        pdfContentByte.saveState();
        pdfContentByte.setColorFill(Color.LIGHT_GRAY);
        pdfContentByte.beginText();
        pdfContentByte.setFontAndSize(baseFont, 50);
        pdfContentByte.showTextAligned(Element.ALIGN_CENTER, "TallaRa Demo Mode", x, y, 35);
        pdfContentByte.endText();
        pdfContentByte.restoreState();
    }
}
