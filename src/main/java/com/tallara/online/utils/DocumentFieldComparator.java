/*
 * Orders document fields by page, then by the second rectangle coordinate from high to low, then
 * by the first coordinate from low to high. Fields whose second coordinates differ by 5 or less
 * count as one row.
 */
package com.tallara.online.utils;

import com.tallara.online.domain.DocumentField;

import java.io.Serializable;
import java.util.Comparator;

public final class DocumentFieldComparator implements Serializable, Comparator<DocumentField> {

    private static final DocumentFieldComparator INSTANCE = new DocumentFieldComparator();

    private DocumentFieldComparator() {
    }

    public static DocumentFieldComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public final int compare(DocumentField o1, DocumentField o2) {
        if (o1.getPage() != o2.getPage()) {
            return o1.getPage() - o2.getPage();
        }
        Integer[] rectangle1 = DocumentUtils.convertToArray(o1.getRectangle());
        Integer[] rectangle2 = DocumentUtils.convertToArray(o2.getRectangle());
        // The second coordinates 700 and 697 differ by 3, so the first coordinate decides. With
        // 700 and 690 the field at 700 sorts first, because 690 - 700 is negative.
        if (Math.abs(rectangle2[1] - rectangle1[1]) > 5) {
            return rectangle2[1] - rectangle1[1];
        }
        return rectangle1[0] - rectangle2[0];
    }
}
