/*
 * Request body for a document update: lists of signatures, texts and fields, any of which may be
 * null when the property is omitted. The demo resource reads only signatures and texts;
 * JsonConverter.toDto accepts a null fields list.
 */
package com.tallara.online.api.internal.json;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentUpdateJson {

	private List<DocumentSignatureJson> signatures;
	private List<DocumentTextJson> texts;
	private List<DocumentFieldJson> fields;

	@SuppressWarnings("unused")
	private DocumentUpdateJson() {
		// required
	}

	public List<DocumentSignatureJson> getSignatures() {
		return signatures;
	}

	public List<DocumentFieldJson> getFields() {
		return fields;
	}

	public List<DocumentTextJson> getTexts() {
		return texts;
	}


}
