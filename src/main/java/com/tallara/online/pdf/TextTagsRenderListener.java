/*
 * Collects bracketed tags such as "[s:name]" from PDF text as iText's content parser reports each
 * rendered text chunk, and records each tag's text, page and bounding box. Capture state lives in
 * fields and persists across renderText calls, so a tag split over several chunks is still joined
 * together. The page number comes only from startNewPage, which should run before each page is
 * parsed. The caller reads the collected tags from getTags afterwards.
 */
package com.tallara.online.pdf;

import com.tallara.online.dto.TextTagDto;
import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * <code>TextTagsRenderListener</code> is responsible to get tags metadata in pdf.
 */
public class TextTagsRenderListener implements RenderListener {
    /**
     * A tag body is one of the letters c, d, i, t or s, then a colon, then an optional run of word
     * characters, then optionally a second colon with o or r, with free whitespace between parts;
     * for example " s : buyer : r " and "t:" match, while "s:a b" does not.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("^\\s*[cdits]\\s*:\\s*\\w*\\s*(:\\s*[or]\\s*)?$");

    private int page = 0;
    /**
     * -1 marks a bound not yet set for the current tag; updateBounds takes the first value it sees
     * in that case.
     */
    private double top = -1;
    private double bottom = -1;
    private double left = -1;
    private double right = -1;
    /**
     * True from an opening bracket until its closing bracket; tagBuffer is non-null only while
     * this is true.
     */
    private boolean capturing = false;
    private StringBuilder tagBuffer;
    private List<TextTagDto> tags = new ArrayList<>();

    /**
     * Called at the beginning of a text render block.
     */
    @Override
    public void beginTextBlock() {
        // nothing to do at the moment
    }

    /**
     * Collects the text between square brackets together with its bounds and adds it as a tag when it matches
     * the tag pattern.
     */
    @Override
    public void renderText(TextRenderInfo renderInfo) {
        final String text = renderInfo.getText();
        // Whitespace-only chunks are skipped, so spaces rendered as separate chunks never reach
        // the tag buffer.
        if (StringUtils.isBlank(text)) {
            return;
        }

        // Splits on both sides of each bracket, so every bracket becomes its own token and other
        // text stays in runs: "ab[c:x]d" gives "ab", "[", "c:x", "]", "d".
        final String[] characters = text.split("(?<=\\[)|(?=\\[)|(?<=\\])|(?=\\])" );
        // Index of the current token's first character, advanced by each token's length; it
        // assumes one character render info per character, so a run's bounds come from its first
        // character's box.
        int position = 0;
        final List characterRenderInfos = renderInfo.getCharacterRenderInfos();
        for (String character : characters) {
            final TextRenderInfo charRenderInfo = (TextRenderInfo) characterRenderInfos.get(position);
            switch (character) {
                case "[":
                    // A new opening bracket drops any unfinished tag and starts the bounds from
                    // this bracket.
                    this.capturing = true;
                    this.tagBuffer = new StringBuilder();
                    this.left = this.right = this.bottom = this.top = -1;
                    updateBounds(charRenderInfo);
                    break;
                case "]":
                    if (this.capturing) {
                        updateBounds(charRenderInfo);
                        String textTag = tagBuffer.toString();
                        final Matcher matcher = TAG_PATTERN.matcher(textTag);
                        if (matcher.matches()) {
                            // Bounds are stored in left, bottom, right, top order.
                            final double[] bounds = {this.left, this.bottom, this.right, this.top};
                            this.tags.add(new TextTagDto(textTag, this.page, bounds));
                        }
                        // The capture ends whether or not the text matched the pattern.
                        reset();
                    }
                    break;
                default:
                    if (this.capturing) {
                        updateBounds(charRenderInfo);
                        this.tagBuffer.append(character);
                        // A buffer over 1024 characters is abandoned, so an unclosed bracket
                        // cannot keep collecting the rest of the page.
                        if (this.tagBuffer.length() > 1024) {
                            reset();
                        }
                    }
                    break;
            }
            position += character.length();
        }
    }

    /**
     * Called at the end of a text render block. Corresponds to beginTextBlock.
     */
    @Override
    public void endTextBlock() {

    }

    /**
     * Renders an image.
     */
    @Override
    public void renderImage(ImageRenderInfo renderInfo) {

    }

    public void startNewPage(int page) {
        this.page = page;
        // Drops any open capture, so a tag never spans two pages.
        reset();
    }

    private void reset() {
        this.capturing = false;
        this.tagBuffer = null;
        this.left = this.right = this.bottom = this.top = -1;
    }

    /**
     * Widens the box to include this character: top takes the highest ascent-line y, bottom the
     * lowest descent-line y, left the smallest x, and right the largest x plus the width of the
     * descent line.
     */
    private void updateBounds(TextRenderInfo renderInfo) {
        double top = renderInfo.getAscentLine().getBoundingRectange().getY();
        if (this.top < 0 || top > this.top) {
            this.top = top;
        }

        double bottom = renderInfo.getDescentLine().getBoundingRectange().getY();
        if (this.bottom < 0 || bottom < this.bottom) {
            this.bottom = bottom;
        }

        double left = renderInfo.getAscentLine().getBoundingRectange().getX();
        if (this.left < 0 || left < this.left) {
            this.left = left;
        }

        final Rectangle2D.Float descendBox = renderInfo.getDescentLine().getBoundingRectange();
        double right = descendBox.getX() + descendBox.getWidth();
        if (this.right < 0 || right > this.right) {
            this.right = right;
        }
    }

    public List<TextTagDto> getTags() {
        return this.tags;
    }
}
