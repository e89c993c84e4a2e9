/*
 * Input-only description of one signature to place on a page; with only a private constructor and
 * no setters, instances come only from deserializing a request body such as DocumentUpdateJson.
 */
package com.tallara.online.api.internal.json;

import com.tallara.online.domain.SignatureType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentSignatureJson {

	private int page;
	/**
	 * Plain int array, unlike the Integer[] rectangle of DocumentFieldJson.
	 */
	private int[] rectangle;
	private byte[] image;
	private String text;
	private String draw;
	private SignatureType usedSignature;

	@SuppressWarnings("unused")
	private DocumentSignatureJson() {
		// required
	}

	public int getPage() {
		return page;
	}

	public int[] getRectangle() {
		return rectangle;
	}

	public byte[] getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public String getDraw() {
		return draw;
	}

	public SignatureType getUsedSignature() {
		return usedSignature;
	}

}
