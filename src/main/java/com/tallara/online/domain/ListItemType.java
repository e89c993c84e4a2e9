/*
 * Two item kinds: DOCUMENT and TEMPLATE.
 */
package com.tallara.online.domain;

public enum ListItemType {
	DOCUMENT, TEMPLATE
}
