/*
 * Input-only description of text to stamp on a page, with its rectangle and font size; like the
 * signature object, it is created only by deserialization.
 */
package com.tallara.online.api.internal.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentTextJson {

	private int page;
	private int[] rectangle;
	private String text;
	/**
	 * A missing fontSize property in the JSON leaves the float at 0.
	 */
	private float fontSize;
	
	@SuppressWarnings("unused")
	private DocumentTextJson() {
		// required
	}
	
	public int getPage() {
		return page;
	}

	public int[] getRectangle() {
		return rectangle;
	}
	
	public String getText() {
		return text;
	}

	public float getFontSize() {
		return fontSize;
	}
	
}
