package com.tallara.online.service;

import com.tallara.online.api.internal.json.DocumentSignatureJson;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentStatus;
import com.tallara.online.domain.User;
import com.tallara.online.utils.JpaUtils;
import com.tallara.online.utils.TransactionCallback;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.persistence.EntityManager;

final class DocumentServiceClosure9 extends TransactionCallback {
	private String documentId;
	private User user;
	private InputStream stream;
	private File diff;
	private String userIp;
	private ResourceBundle resourceBundle;
	private List<DocumentSignatureJson> documentSignatureJsons;
	private DocumentService service;

	DocumentServiceClosure9(final DocumentService service, final String documentId, final User user,
			final InputStream stream, final File diff, final String userIp, final ResourceBundle resourceBundle,
			final List<DocumentSignatureJson> documentSignatureJsons) {
		super();
		this.service = service;
		this.documentId = documentId;
		this.user = user;
		this.stream = stream;
		this.diff = diff;
		this.userIp = userIp;
		this.resourceBundle = resourceBundle;
		this.documentSignatureJsons = documentSignatureJsons;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		Document document = Document.getWithInvitations(em, this.documentId, this.user);
		if (document == null) {
			throw new IllegalArgumentException("Document " + this.documentId + " not found for signing");
		}
		document.setPdf(JpaUtils.createBlob(em, this.stream, this.diff.length()));

		if (DocumentService.access$000(this.service, this.user, document)) {
			DocumentService.access$100(this.service, this.user, document, this.userIp, this.resourceBundle);
		}

		if (!document.getInvitations().isEmpty() && DocumentService.allInvitationsClosed(document.getInvitations())) {
			document.setStatus(DocumentStatus.SIGNED);
		}
		if (DocumentService.access$200(this.service, document)) {
			DocumentService.access$300(this.service, document, this.diff, this.userIp, this.resourceBundle);
		}

		Set<String> ids = DocumentService.access$400(this.service, em, document);
		return this.service.new SignedDocumentResult(document, ids);
	}
}
