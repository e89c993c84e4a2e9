/*
 * The four views of the document list that DocumentListBean switches on.
 */
package com.tallara.online.web.bean;

public enum DocumentFilter {
    ALL,
    WAITING_FOR_ME,
    WAITING_FOR_OTHERS,
    SIGNED
}
