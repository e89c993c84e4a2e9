/*
 * Finds the same bracketed tags as the iText listener, but through PDFBox, which calls
 * processTextPosition once for each glyph in reading order. The opening bracket's position is
 * saved and combined with the closing bracket's position to give the tag's box. Tags accumulate in
 * a list that getTags returns, stamped with whatever page startNewPage last set.
 */
package com.tallara.online.pdf;

import com.tallara.online.dto.TextTagDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * <code>TextTagsRenderStripper</code> is responsible to get tags metadata in pdf.
 */
public class TextTagsRenderStripper extends PDFTextStripper {
    private static final Pattern TAG_PATTERN = Pattern.compile("^\\s*[cdits]\\s*:\\s*\\w*\\s*(:\\s*[or]\\s*)?$");

    private int page = 0;
    private boolean capturing = false;
    private StringBuilder buffer;
    private TextPosition startPosition;
    private List<TextTagDto> tags = new ArrayList<>();

    public TextTagsRenderStripper() throws IOException {
        super();
    }

    @Override
    protected void processTextPosition(TextPosition position) {
        final String character = position.getCharacter();
        // Only empty glyph strings are skipped; unlike in the listener, whitespace glyphs are kept
        // and become part of the tag text.
        if (StringUtils.isEmpty(character)) {
            return;
        }

        switch (character) {
            case "[":
                // A second opening bracket restarts the tag and drops the text collected so far.
                this.capturing = true;
                this.buffer = new StringBuilder();
                this.startPosition = position;
                break;
            case "]":
                // A closing bracket with no open capture is ignored.
                if (this.capturing) {
                    final TextPosition start = this.startPosition;
                    final TextPosition end = position;
                    String textTag = this.buffer.toString();
                    final Matcher matcher = TAG_PATTERN.matcher(textTag);
                    if (matcher.matches()) {
                        // Left comes from the opening bracket's x and right from the closing
                        // bracket's x plus its width; the vertical pair is the closing bracket's
                        // text y minus its height and the opening bracket's text y.
                        final double[] bounds = {
                                start.getX(),
                                end.getTextPos().getYPosition() - end.getHeight(),
                                end.getX() + end.getWidth(),
                                start.getTextPos().getYPosition()
                        };
                        this.tags.add(new TextTagDto(textTag, this.page, bounds));
                    }
                    reset();
                }
                break;
            default:
                if (this.capturing) {
                    this.buffer.append(character);
                    // Over 1024 collected characters the capture is dropped.
                    if (this.buffer.length() > 1024) {
                        reset();
                    }
                }
                break;
        }
    }

    public void startNewPage(int page) {
        // Only records the page number; an open capture is left in place.
        this.page = page;
    }

    private void reset() {
        this.capturing = false;
        this.buffer = null;
        this.startPosition = null;
    }

    public List<TextTagDto> getTags() {
        return this.tags;
    }
}
