/*
 * Writes audit records for document actions: upload, open, close, download, email, delete,
 * signing, invitations, copies, template links and access-code entry. Simple actions build one
 * AuditEvent through createAuditEvent and hand it to the inherited persistAuditEvent. Actions with
 * detail rows run their own TransactionCallback instead. They persist the parent AuditEvent first
 * and then the children that reference it, all through one EntityManager. Write failures are
 * logged and swallowed, while getAuditSignatures lets query failures reach the caller.
 */
package com.tallara.online.service.audit;

import com.tallara.online.domain.AuditCopyDocument;
import com.tallara.online.domain.AuditEvent;
import com.tallara.online.domain.AuditEventType;
import com.tallara.online.domain.AuditInvitation;
import com.tallara.online.domain.AuditSignature;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.User;
import com.tallara.online.dto.AuditSignatureDto;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.TransactionCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AuditDocumentService extends BaseAuditService {
	private static final Logger logger;

	static {
		logger = Logger.getLogger(AuditDocumentService.class);
	}

	public void uploadDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.UPLOAD_DOCUMENT, user, doc));
	}

	public void openDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.OPEN_DOCUMENT, user, doc));
	}

	public void closeDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.CLOSE_DOCUMENT, user, doc));
	}

	public void downloadDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.DOWNLOAD_DOCUMENT, user, doc));
	}

	public void emailDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.EMAIL_DOCUMENT, user, doc));
	}

	public void deleteDocumentEvent(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.DELETE_DOCUMENT, user, doc));
	}

	/**
	 * Persists one SIGN_DOCUMENT event followed by one AuditSignature per DTO, each linked to that
	 * event, so an empty list yields only the event. Any exception is logged here and not
	 * rethrown.
	 */
	public void signDocumentEvent(final User user, final Document doc, final List<AuditSignatureDto> signatures) {
		try {
			final TransactionCallback tc = new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					AuditEvent event = createAuditEvent(AuditEventType.SIGN_DOCUMENT, user, doc);
					// The event is persisted before the signatures so that each child row refers
					// to an entity already managed by this EntityManager.
					em.persist(event);
					for (AuditSignatureDto signature : signatures) {
						em.persist(new AuditSignature(signature, event));
					}
					return null;
				}
			};
			tc.execute();
		} catch (Exception ex) {
			AuditDocumentService.logger.error("The error occurs while saving Audit and Signatures events!", ex);
		}
	}

	public void inviteSignerEvent(final User user, final Set<Invitation> invitations) {
		try {
			new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					// An empty set writes nothing, not even a bare event.
					if (!invitations.isEmpty()) {
						// one audit event per document, shared by all its invitations
						Map<String, AuditEvent> audits = new HashMap<>();
						for (Invitation invitation : invitations) {
							Document doc = invitation.getDocument();
							// Documents are matched by external id, so three invitations spanning
							// two documents produce two INVITE_SIGNER events and three
							// AuditInvitation rows.
							AuditEvent event = audits.get(doc.getExternalId());
							if (event == null) {
								event = createAuditEvent(AuditEventType.INVITE_SIGNER, user, doc);
								em.persist(event);
								audits.put(doc.getExternalId(), event);
							}
							em.persist(new AuditInvitation(event, invitation));
						}
					}
					return null;
				}
			}.execute();
		} catch (Exception ex) {
			AuditDocumentService.logger.error("The error occurs while saving Audit and Invitation events!", ex);
		}
	}

	public void resendInvitationEvent(final User user, final Invitation invitation) {
		this.persistInvitationEvent(user, invitation, AuditEventType.RESEND_INVITATION);
	}

	public void deleteInvitationEvent(final User user, final Invitation invitation) {
		this.persistInvitationEvent(user, invitation, AuditEventType.DELETE_INVITATION);
	}

	/**
	 * Shared by resend and delete: writes an event of the given type for the invitation's document
	 * plus one AuditInvitation linking the two.
	 */
	private void persistInvitationEvent(final User user, final Invitation invitation, final AuditEventType type) {
		try {
			new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					AuditEvent event = createAuditEvent(type, user, invitation.getDocument());
					em.persist(event);
					em.persist(new AuditInvitation(event, invitation));
					return null;
				}
			}.execute();
		} catch (Exception ex) {
			AuditDocumentService.logger.error("The error occurs while saving Audit Invitation events!", ex);
		}
	}

	/**
	 * id names the source document and doc the new copy. The source is looked up by id restricted
	 * to this user as author, and the AuditCopyDocument records both against the COPY_DOCUMENT
	 * event.
	 */
	public void copyDocumentEvent(final User user, final String id, final Document doc) {
		try {
			new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					AuditEvent origEvent = createAuditEvent(AuditEventType.COPY_DOCUMENT, user, doc);
					em.persist(origEvent);
					Document originalDoc = Document.getByIdAndAuthor(em, id, user);
					em.persist(new AuditCopyDocument(origEvent, doc, originalDoc));
					return null;
				}
			}.execute();
		} catch (Exception ex) {
			AuditDocumentService.logger.error("The error occurs while saving Audit and Make Template events!", ex);
		}
	}

	public void createTemplateLink(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.CREATE_TEMPLATE_LINK, user, doc));
	}

	/**
	 * Every document event takes its IP address from UserData.ipAddress() when it is built rather
	 * than from a parameter, and records no user agent.
	 */
	private static AuditEvent createAuditEvent(final AuditEventType type, final User user, final Document doc) {
		final AuditEvent event = new AuditEvent(type, user, UserData.ipAddress());
		event.setDocument(doc);
		return event;
	}

	/**
	 * Returns signature audit rows for the document id, scoped to the current UserData.user()
	 * rather than a passed user. There is no catch, so query exceptions propagate.
	 */
	public List<AuditSignature> getAuditSignatures(final String id) {
		final TransactionCallback tc = new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				return AuditSignature.findAuditSignatures(em, UserData.user(), id);
			}
		};
		// The result of doInTransaction comes back from execute as Object and is cast unchecked to
		// the list type.
		return (List<AuditSignature>) tc.execute();
	}

	public void enterAccessCode(final User user, final Document doc) {
		this.persistAuditEvent(createAuditEvent(AuditEventType.ENTER_ACCESS_CODE, user, doc));
	}
}
