/*
 * Output-only response object for a document's metadata: page sizes, fields, roles, the invitation
 * and field-mode flags, and branding. It has no getters, so its values are reachable only through
 * field-access serialization.
 */
package com.tallara.online.api.internal.json;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentMetadataJson {

	/**
	 * One PageSizeJson per page, kept in the order the caller supplies.
	 */
	private List<PageSizeJson> pageSizes;
	private List<DocumentFieldJson> fields;
	private String[] roles;
	private boolean invitationSent;
	private boolean invitationMode;
	private boolean invitationOpen;
	private boolean fieldMode;
	/**
	 * May be null when the caller passes no branding; nothing here substitutes a default.
	 */
	private BrandingConfigJson brandingConfig;

	@SuppressWarnings("unused")
	private DocumentMetadataJson() {
		// required
	}

	public DocumentMetadataJson(final List<PageSizeJson> pageSizes, final List<DocumentFieldJson> fields,
			final String[] roles, final boolean invitationSent, final boolean invitationMode, final boolean invitationOpen,
			final boolean fieldMode, final BrandingConfigJson brandingConfig) {
		this.pageSizes = pageSizes;
		this.fields = fields;
		this.roles = roles;
		this.invitationSent = invitationSent;
		this.invitationMode = invitationMode;
		this.invitationOpen = invitationOpen;
		this.fieldMode = fieldMode;
		this.brandingConfig = brandingConfig;
	}

}
