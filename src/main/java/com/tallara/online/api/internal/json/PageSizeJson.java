/*
 * Holds one page's size for output inside DocumentMetadataJson, with no getters, so it is read
 * only through field-access serialization.
 */
package com.tallara.online.api.internal.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PageSizeJson {

	/**
	 * The array is stored as passed, with no length check.
	 */
	private int[] pageSize;

	@SuppressWarnings("unused")
	private PageSizeJson() {
		// required
	}

	public PageSizeJson(final int[] pageSize) {
		this.pageSize = pageSize;
	}

}
