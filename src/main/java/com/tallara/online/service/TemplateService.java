package com.tallara.online.service;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentField;
import com.tallara.online.domain.DocumentRole;
import com.tallara.online.domain.DocumentStatus;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.TemplateLink;
import com.tallara.online.domain.User;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.TransactionCallback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TemplateService {

	static final Logger log = Logger.getLogger(TemplateService.class);

	/**
	 * Returns all user own templates in list.
	 * @param user owner of templates
	 * @return list of templates
	 */
	@SuppressWarnings("unchecked")
	public List<Document> getAllTemplates(final User user) {
		return (List<Document>) new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				return Document.findAllTemplates(em, user);
			}
		}.execute();
	}

	/**
	 * Creates link to show template or returns already generated link.
	 * @param serverUrl server URL where webservice is installed
	 * @param user template owner
	 * @param documentExternalId external id of template
	 * @return link URL or empty string if couldn't be generated
	 */
	public String createLink(final String serverUrl, final User user, final String documentExternalId) {
		// An existing link for this template and user is reused. A new one is created and audited
		// only if the user authored the document. If neither a link nor such a document exists,
		// the result is an empty string.
		return (String) new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				TemplateLink link = TemplateLink.findTemplateLink(em, documentExternalId, user);
				if (link == null) {
					Document document = Document.getByIdAndAuthor(em, documentExternalId, user);
					if (document != null) {
						link = new TemplateLink();
						link.setTemplate(document);
						em.persist(link);
						new AuditDocumentService().createTemplateLink(user, document);
					}
				}
				// The pattern adds the "/", so serverUrl should have no trailing slash. A base of
				// "host" and link id "abc" give "host/showTemplate?linkId=abc".
				return (link != null) ?
						MessageFormat.format("{0}/showTemplate?linkId={1}", serverUrl, link.getExternalId()) : "";
			}
		}.execute();
	}

	public Document findTemplateByLink(final String linkId) {
		return (Document) new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				return TemplateLink.findTemplateByLink(em, linkId);
			}
		}.execute();
	}

	/**
	 * Creates a copy of original document (image and pdf retained).
	 * @param user document owner
	 * @param name document name (not null)
	 * @param originalDocumentExternalId document to be copied
	 * @return a new copy
	 */
	public Document copyDocument(final User user, final String name, final String originalDocumentExternalId) {
		return (Document) new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				// A blank name returns null before any lookup, so nothing is persisted.
				if (StringUtils.isBlank(name)) {
					log.error("The document name cannot be null!");
					return null;
				}
				// Find original with its roles
				Document original = Document.getWithRoles(em, originalDocumentExternalId, user);

				// Create and mostly reuse bytes from original
				Document document = new Document();
				document.setName(name);
				document.setStatus(DocumentStatus.NEW);
				document.setAuthor(user);
				// The image and pdf values from the original are set on the copy, not fetched
				// again.
				document.setImage(original.getImage());
				document.setPdf(original.getPdf());

				// And persist
				em.persist(document);

				// Roles are sorted so their copies are persisted in a fixed order. Each copy is
				// given the original role's fields.
				Set<DocumentRole> roles = original.getRoles();
				if (!roles.isEmpty()) {
					List<DocumentRole> sortedRoles = new ArrayList<DocumentRole>(roles);
					Collections.sort(sortedRoles);

					Set<DocumentRole> persistedRoles = new HashSet<DocumentRole>(sortedRoles.size());
					for (DocumentRole role : sortedRoles) {
						// First persist
						DocumentRole newRole = new DocumentRole();
						newRole.setDocument(document);
						newRole.setName(role.getName());
						em.persist(newRole);
						// Persist fields
						persistFields(em, newRole, role.getFields());
						// Save record
						persistedRoles.add(newRole);
					}
				}

				return document;
			}
		}.execute();
	}

	/**
	 * Creates a copy of original document (image and pdf retained) and then invites a signer to copy for signing.
	 * @param originalDocumentExternalId template to be copied
	 * @param user signer to be invited
	 * @return a new copy
	 */
	public Document createDocumentAndInviteUser(final String originalDocumentExternalId, final User user) {
		// The copy belongs to the template's author, not to the invited user. The user gets one
		// open invitation per role.
		return (Document) new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				Set<DocumentRole> roles;
				// Find template with its roles
				Document original = Document.getTemplateWithRoles(em, originalDocumentExternalId);
				User author = original.getAuthor();

				// Create and mostly reuse bytes from original
				Document document = new Document();
				document.setName(original.getName());
				document.setStatus(DocumentStatus.NEW);
				document.setAuthor(author);
				document.setImage(original.getImage());
				document.setPdf(original.getPdf());
				// And persist
				em.persist(document);

				// The original's roles are replaced below by the new copies. This makes
				// invitations point at roles of the new document, not the template.
				roles = original.getRoles();
				if (!roles.isEmpty()) {
					List<DocumentRole> sortedRoles = new ArrayList<DocumentRole>(roles);
					Collections.sort(sortedRoles);

					Set<DocumentRole> persistedRoles = new HashSet<DocumentRole>(sortedRoles.size());
					for (DocumentRole role : sortedRoles) {
						// First persist
						DocumentRole newRole = new DocumentRole();
						newRole.setDocument(document);
						newRole.setName(role.getName());
						em.persist(newRole);
						// Persist fields
						persistFields(em, newRole, role.getFields());
						// Save record
						persistedRoles.add(newRole);
					}

					roles = persistedRoles;
				}

				Set<Invitation> invitations = new HashSet<Invitation>();
				// A template without roles still yields one open invitation, with no role set.
				if (roles == null || roles.isEmpty()) {
					Invitation invitation = new Invitation();
					invitation.setDocument(document);
					invitation.setSigner(user);
					invitation.setStatus(InvitationStatus.OPEN);
					em.persist(invitation);

					invitations.add(invitation);

				} else {
					for (DocumentRole role : roles) {
						Invitation invitation = new Invitation();
						invitation.setDocument(document);
						invitation.setSigner(user);
						invitation.setStatus(InvitationStatus.OPEN);
						if (role != null) {
							invitation.setRole(role);
						}
						em.persist(invitation);

						invitations.add(invitation);
					}
				}

				// The invitation set is attached only after every invitation has been persisted.
				document.setInvitations(invitations);

				return document;
			}
		}.execute();
	}

	/**
	 * Copies each field onto newRole, field by field. The fields list must not be null, because
	 * isEmpty is called on it.
	 */
	static void persistFields(EntityManager em, DocumentRole newRole, List<DocumentField> fields) {

		if (fields.isEmpty()) return;

		for (DocumentField field : fields) {
			DocumentField newField = new DocumentField();
			newField.setRole(newRole);
			newField.setType(field.getType());
			newField.setPage(field.getPage());
			newField.setRectangle(field.getRectangle());
			newField.setStatus(field.getStatus());
			newField.setContent(field.getContent());
			newField.setLabel(field.getLabel());

			newField.setIsRequired(field.getIsRequired());

			em.persist(newField);
		}
	}

}
