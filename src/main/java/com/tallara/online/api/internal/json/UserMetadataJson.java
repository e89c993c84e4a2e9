/*
 * Holds the signature and initials settings together as the single body of GET and PUT
 * users/metadata. On PUT either part may be null, and the stored config for that part then stays
 * unchanged.
 */
package com.tallara.online.api.internal.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserMetadataJson {

	private SignatureConfigJson signatureConfig;
	private InitialsConfigJson initialsConfig;

	public UserMetadataJson() {
		// required
	}

	public UserMetadataJson(final SignatureConfigJson signatureConfig, final InitialsConfigJson initialsConfig) {
		this.signatureConfig = signatureConfig;
		this.initialsConfig = initialsConfig;
	}

	public SignatureConfigJson getSignatureConfig() {
		return signatureConfig;
	}

	public InitialsConfigJson getInitialsConfig() {
		return initialsConfig;
	}

}
