/*
 * Finds text tags in a PDF, blanks them out of a copy, and turns them into field descriptions.
 * Extraction parses each page's content stream with an iText 5 reader and a
 * TextTagsRenderListener. Before each page is processed, the listener is told that page's 0-based
 * index, so the tags it collects carry it. Hiding covers each tag's rectangle with white, and
 * conversion maps tag text and rectangles to DocumentFieldDto objects.
 */
package com.tallara.online.pdf;

import com.tallara.online.domain.DocumentFieldType;
import com.tallara.online.dto.DocumentFieldDto;
import com.tallara.online.dto.TextTagDto;
import com.tallara.online.utils.PdfUtils;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class PdfDocumentTextTagsService {

    public List<TextTagDto> getTextTagsFromDocumentFile(File file) {
        PdfReader reader = null;

        try {
            reader = new PdfReader(file.getAbsolutePath());

            TextTagsRenderListener textTagsRenderListener = new TextTagsRenderListener();
            PdfContentStreamProcessor processor = new PdfContentStreamProcessor(textTagsRenderListener);

            for (int i = 0; i < reader.getNumberOfPages(); i++) {
                textTagsRenderListener.startNewPage(i);

                // The reader's pages are 1-based, hence i + 1 for the page dictionary and the
                // content bytes; the page's resources let the processor resolve the fonts its text
                // uses.
                PdfDictionary pdfDictionary = reader.getPageN(i + 1);
                PdfDictionary resources = pdfDictionary.getAsDict(PdfName.RESOURCES);

                processor.processContent(ContentByteUtils.getContentBytesForPage(reader, i + 1), resources);
            }

            return textTagsRenderListener.getTags();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get text tags from document", e);
        } finally {
            // The reader is closed in finally, so the file is released even when parsing fails.
            if (reader != null) {
                reader.close();
            }
        }
    }

    public void hideTextTagsInDocument(File srcFile, File destFile, List<TextTagDto> tags) {
        PdfStamper stamper = null;

        try {
            stamper = PdfUtils.createStamper(srcFile, destFile);

            for (TextTagDto tag : tags) {
                int page = tag.getPage() + 1;

                // The tag rectangle is read as x1, y1, x2, y2 in PDF units, with width and height
                // taken as their differences.
                double[] dim = tag.getRectangle();
                float w = (float) (dim[2] - dim[0]);
                float h = (float) (dim[3] - dim[1]);
                float x = (float) dim[0];
                float y = (float) dim[1];

                // A white opaque PNG sized to the truncated rectangle is drawn at the exact float
                // size over the tag, hiding the text beneath. For example, [100, 200, 150.6, 212]
                // gives a 50x12 bitmap drawn 50.6 wide and 12 tall at (100, 200).
                BufferedImage bufferedImage = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = bufferedImage.createGraphics();
                g.setPaint(Color.WHITE);
                g.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage, "png", baos);

                byte[] image = baos.toByteArray();
                Image whiteImage = Image.getInstance(image);

                PdfContentByte pdfContentByte = stamper.getOverContent(page);
                pdfContentByte.addImage(whiteImage, w, 0.0F, 0.0F, h, x, y);
            }
            stamper.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to hide text tags in document", e);
        } finally {
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {}
            }
        }
    }

    public List<DocumentFieldDto> convertTextTagsToFields(List<TextTagDto> tags) {
        List<DocumentFieldDto> result = new ArrayList<>();
        for (TextTagDto tag : tags) {
            // Tag text has the form type:name with an optional third part; the trimmed letter s,
            // i, t, d or c picks the field type, and the second part is the trimmed field name.
            String[] split = tag.getText().split(":");
            DocumentFieldType type;
            switch (split[0].trim()) {
                case "s":
                    type = DocumentFieldType.SIGNATURE;
                    break;
                case "i":
                    type = DocumentFieldType.INITIALS;
                    break;
                case "t":
                    type = DocumentFieldType.TEXT;
                    break;
                case "d":
                    type = DocumentFieldType.DATE;
                    break;
                case "c":
                    type = DocumentFieldType.CHECKBOX;
                    break;
                default:
                    type = null;
                    break;
            }
            String name = split[1].trim();
            // A field is required unless a third part is present and is anything other than "r":
            // "t:Name" and "t:Name:r" are required, while "t:Name:o" is not.
            boolean required = true;
            if (split.length > 2) {
                required = "r".equals(split[2].trim());
            }
            int page = tag.getPage();
            Integer[] rectangle = PdfUtils.getWithZoom(tag.getRectangle());
            if (type.equals(DocumentFieldType.CHECKBOX)) {
                // Checkbox fields are made square by setting the right edge to left plus height,
                // so [10, 20, 40, 30] becomes [10, 20, 20, 30].
                rectangle[2] = rectangle[0] + (rectangle[3] - rectangle[1]);
            }
            DocumentFieldDto dto = new DocumentFieldDto(page, rectangle, name, type, null, null, required);
            result.add(dto);
        }
        return result;
    }
}
