/*
 * Carries a user's signature settings (text, font, colour indexes, drawing, uploaded image and
 * last used signature type) between UserResource and the client in both directions. With FIELD
 * access the binder reads and writes the private fields directly, so the class needs neither
 * setters nor a public no-argument constructor. toString shows only text, font index and last used
 * type, and leaves out the colour indexes, the drawing and the image bytes.
 */
package com.tallara.online.api.internal.json;

import com.tallara.online.domain.SignatureType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureConfigJson {
	private String text;
	private Integer fontIndex;
	/**
	 * May arrive null from a client. UserResource fills in defaults only when reading a stored
	 * config, not when saving one.
	 */
	private Integer textColorIndex;
	private Integer drawColorIndex;
	private String draw;
	private byte[] upload;
	private SignatureType lastUsedSignature;

	/**
	 * Used only by the JSON binder when it reads a request body.
	 */
	@SuppressWarnings("unused")
	private SignatureConfigJson() {
		// required
	}

	public SignatureConfigJson(final String text, final Integer fontIndex,
							  final Integer textColorIndex, final Integer drawColorIndex, final String draw, final byte[] upload, final SignatureType lastUsedSignature) {
		this.text = text;
		this.fontIndex = fontIndex;
		this.textColorIndex = textColorIndex;
		this.drawColorIndex = drawColorIndex;
		this.draw = draw;
		this.upload = upload;
		this.lastUsedSignature = lastUsedSignature;
	}

	public String getText() {
		return text;
	}

	public Integer getFontIndex() {
		return fontIndex;
	}

	public Integer getTextColorIndex() {
		return textColorIndex;
	}

	public Integer getDrawColorIndex() {
		return drawColorIndex;
	}

	public String getDraw() {
		return draw;
	}

	public byte[] getUpload() {
		return upload;
	}

	public SignatureType getLastUsedSignature() {
		return lastUsedSignature;
	}

	@Override
	public String toString() {
		return "SignatureConfigJson [text=" + text + ", fontIndex=" + fontIndex + ", lastUsedSignature=" + lastUsedSignature + "]";
	}

}
