/*
 * Describes one document field as it travels over JSON: its id, page, rectangle, role name, type,
 * action, content, label and required flag. JsonConverter builds it from domain fields for output
 * and turns received instances into DocumentFieldActionDto objects.
 */
package com.tallara.online.api.internal.json;

import com.tallara.online.domain.DocumentFieldActionType;
import com.tallara.online.domain.DocumentFieldType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentFieldJson {

	private String id;
	private int page;
	/**
	 * Boxed Integer elements, unlike the int[] used by the signature and text objects;
	 * DocumentUtils.convertToArray fills it for output.
	 */
	private Integer[] rectangle;
	private String role;
	private DocumentFieldType type;
	/**
	 * The public constructor never sets action, so it is non-null only when the value came in
	 * through deserialization.
	 */
	private DocumentFieldActionType action;
	private String content;
	private String label;
	/**
	 * With field access the serialized property is named isRequired, after the field rather than
	 * the isRequired() getter.
	 */
	private boolean isRequired;
	
	@SuppressWarnings("unused")
	private DocumentFieldJson() {
		// required
	}
	
	public DocumentFieldJson(final String id, final int page, final Integer[] rectangle,
			final String role, final DocumentFieldType type, final String content, final String label, final boolean isRequired) {
		this.id = id;
		this.page = page;
		this.rectangle = rectangle;
		this.role = role;
		this.type = type;
		this.content = content;
		this.label = label;
		this.isRequired = isRequired;
	}


	public String getId() {
		return id;
	}

	public int getPage() {
		return page;
	}

	public Integer[] getRectangle() {
		return rectangle;
	}


	public String getRole() {
		return role;
	}

	public DocumentFieldType getType() {
		return type;
	}

	public DocumentFieldActionType getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public String getContent() {
		return content;
	}

	public boolean isRequired() {
		return isRequired;
	}

}
