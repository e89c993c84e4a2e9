/*
 * Reads and changes a document's fields and signing roles, running each piece of work inside a
 * TransactionCallback whose doInTransaction receives an EntityManager and whose result execute
 * returns. Fields are tied to roles, and roles are matched to fields and invitations by role name
 * or by the invitation signer's email. When a field names a role that does not exist yet, that
 * role is created. Batched edits go through FieldActionsCallback, which applies author-only
 * actions and fill actions in order, then deletes roles that have neither fields nor invitations.
 */
package com.tallara.online.service;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentField;
import com.tallara.online.domain.DocumentFieldStatus;
import com.tallara.online.domain.DocumentRole;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.User;
import com.tallara.online.dto.DocumentFieldActionDto;
import com.tallara.online.dto.DocumentFieldDto;
import com.tallara.online.dto.DocumentFieldsDto;
import com.tallara.online.utils.DocumentFieldComparator;
import com.tallara.online.utils.DocumentUtils;
import com.tallara.online.utils.PdfUtils;
import com.tallara.online.utils.TransactionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DocumentFieldsService {
    private static final Logger LOGGER = Logger.getLogger(DocumentFieldsService.class);

    public DocumentFieldsDto getFieldsData(final String documentId, final User user) {
        return (DocumentFieldsDto) new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager entityManager) {
                final Document document = Document.getWithInvitationsAndRoles(entityManager, documentId, user);
                // Sorting a copy leaves the document's own role collection in its order.
                final List<DocumentRole> roles = new ArrayList<>(document.getRoles());
                Collections.sort(roles);
                // Null-safe, so a document with no invitation collection counts as having none.
                final boolean hasInvitations = (document.getInvitations() != null && !document.getInvitations().isEmpty());
                final boolean isUserInvited = DocumentUtils.isUserInvited(document, user);
                final boolean hasInvitationsForUser = DocumentUtils.hasOpenInvitationsForUser(document, user);
                final boolean hasRoles = !(roles == null || roles.isEmpty());

                final List<DocumentField> fields;
                // No roles gives no fields. An invited user with no open invitation gets none
                // either. A user who is not invited sees the empty fields of every role. An
                // invited user with open invitations sees only the empty fields of roles named on
                // invitations whose signer email equals theirs.
                if (!hasRoles) {
                    fields = Collections.emptyList();
                } else if (isUserInvited && !hasInvitationsForUser) {
                    fields = Collections.emptyList();
                } else if (!isUserInvited) { // user is not invited: empty fields of all roles
                    fields = DocumentField.getEmptyFieldsByRoles(entityManager, document.getRoles());
                } else { // user is invited: empty fields of the user's invitation roles
                    final Set<DocumentRole> invitationRoles = new HashSet<>();
                    for (Invitation inv : document.getInvitations()) {
                        // Email comparison is exact and case-sensitive, and invitations without a
                        // role add nothing.
                        if (inv.getSigner().getEmail().equals(user.getEmail()) && inv.getRole() != null) {
                            invitationRoles.add(inv.getRole());
                        }
                    }
                    final List<DocumentField> userFields = DocumentField.getEmptyFieldsByRoles(entityManager, invitationRoles);
                    // Only this branch sorts the fields, using DocumentFieldComparator.
                    Collections.sort(userFields, DocumentFieldComparator.getInstance());
                    fields = userFields;
                }

                return new DocumentFieldsDto(fields, roles, hasInvitations, isUserInvited, hasInvitationsForUser, hasRoles);
            }
        }.execute();
    }

    public boolean documentHasRoles(final String documentId, final User user) {
        return (Boolean) new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager entityManager) {
                final List<DocumentRole> roles = DocumentRole.getByDocumentId(entityManager, documentId, user);
                // True when the role query for this document and user returns at least one role.
                return !roles.isEmpty();
            }
        }.execute();
    }

    /**
     * Finds the roles of a document that the user has to fill.
     *
     * @param documentId the string document ID
     * @param user       the user object
     * @return a list of DocumentRole
     */
    @SuppressWarnings("unchecked")
    public List<DocumentRole> findRolesToFill(final String documentId, final User user) {
        return (List<DocumentRole>) new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager entityManager) {
                return DocumentRole.findRolesToFill(entityManager, documentId, user);
            }
        }.execute();
    }

    @SuppressWarnings("unchecked")
    public List<DocumentRole> addDocumentFields(final List<DocumentFieldDto> fieldsList, final String documentId, final User user) {
        return (List<DocumentRole>) new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager entityManager) {
                final Document document = Document.getWithRoles(entityManager, documentId, user);
                for (DocumentFieldDto item : fieldsList) {
                    final DocumentField field = new DocumentField();
                    field.setPage(item.getPage());
                    field.setRectangle(PdfUtils.convertRectangle(item.getRectangle()));
                    field.setStatus(DocumentFieldStatus.EMPTY);
                    field.setType(item.getType());
                    field.setContent(item.getContent());
                    field.setLabel(item.getLabel());
                    field.setIsRequired(item.isRequired());
                    DocumentRole role = null;
                    for (DocumentRole r : document.getRoles()) {
                        if (r.getName().equals(item.getRole())) {
                            role = r;
                            break;
                        }
                    }
                    // A missing role is created, persisted and added to the document's collection,
                    // so later DTOs reuse it: two DTOs naming "buyer" on a document without that
                    // role produce one role and two fields.
                    if (role == null) {
                        role = new DocumentRole();
                        role.setName(item.getRole());
                        role.setDocument(document);
                        document.getRoles().add(role);
                        entityManager.persist(role);
                    }
                    field.setRole(role);
                    entityManager.persist(field);
                }

                return null;
            }
        }.execute();
    }

    public void updateDocumentFields(final String documentId, final List<DocumentFieldActionDto> fieldsList, final User user) {
        // A null or empty list returns before any transaction is opened.
        if (fieldsList == null || fieldsList.isEmpty()) {
            return;
        }
        new FieldActionsCallback(documentId, user, fieldsList).execute();
    }

    /**
     * The helper methods read document and entityManager from fields that are set only at the
     * start of doInTransaction, so they work only after that point.
     */
    private static final class FieldActionsCallback extends TransactionCallback {
        private final String documentId;
        private final User user;
        private final List<DocumentFieldActionDto> actions;

        private Document document;
        private boolean isAuthor;
        private EntityManager entityManager;

        private FieldActionsCallback(String documentId, User user, List<DocumentFieldActionDto> actions) {
            this.documentId = documentId;
            this.user = user;
            this.actions = actions;
        }

        private DocumentField findField(DocumentFieldActionDto action) {
            // Returns null when the external id is unknown, when the field has no role, or when
            // its role is not among this document's roles, so ids of other documents' fields are
            // ignored.
            final DocumentField field = DocumentField.getByExternalId(this.entityManager, action.getId());
            if (field == null || field.getRole() == null || !this.document.getRoles().contains(field.getRole())) {
                return null;
            }
            return field;
        }

        private DocumentRole findRole(String name) {
            // Exact name match over the document's loaded roles, including roles created earlier
            // in the same batch.
            for (DocumentRole role : this.document.getRoles()) {
                if (role.getName().equals(name)) {
                    return role;
                }
            }

            return null;
        }

        private DocumentRole createRole(String name) {
            final DocumentRole role = new DocumentRole();
            role.setName(name);
            role.setDocument(this.document);
            // Adding the role to the document's collection lets findRole reuse it for later
            // actions and lets removeUnusedRoles consider it.
            this.document.getRoles().add(role);
            this.entityManager.persist(role);
            return role;
        }

        // whether the user is invited to sign for the role
        private boolean isInvitedFor(DocumentRole role) {
            for (Invitation invitation : this.document.getInvitations()) {
                // Matches on signer email and role equality; an invitation with no role never
                // matches.
                if (invitation.getSigner().getEmail().equals(this.user.getEmail()) && role.equals(invitation.getRole())) {
                    return true;
                }
            }
            return false;
        }

        // removes roles that neither have fields nor are used by an invitation
        private void removeUnusedRoles() {
            // Fields of all roles are loaded once. A role is kept when any of those fields, or any
            // invitation, refers to its name.
            final List<DocumentField> allFields = DocumentField.getFieldsByRoles(this.entityManager, this.document.getRoles());
            for (Iterator<DocumentRole> roles = this.document.getRoles().iterator(); roles.hasNext(); ) {
                final DocumentRole role = roles.next();
                final String roleName = role.getName();
                boolean unused = true;
                for (DocumentField field : allFields) {
                    if (roleName.equals(field.getRole().getName())) {
                        unused = false;
                        break;
                    }
                }
                if (unused) {
                    for (Invitation invitation : this.document.getInvitations()) {
                        if (invitation.getRole() != null && invitation.getRole().getName().equals(roleName)) {
                            unused = false;
                            break;
                        }
                    }

                    if (unused) {
                        this.entityManager.remove(role);
                        // The role is removed through the iterator, so the loop keeps going
                        // without a concurrent modification error.
                        roles.remove();
                    }
                }
            }

        }

        @Override
        public Object doInTransaction(EntityManager entityManager) {
            this.entityManager = entityManager;
            this.document = Document.getWithInvitationsAndRoles(entityManager, this.documentId, this.user);
            // Author status is exact email equality with the document's author.
            this.isAuthor = this.document.getAuthor().getEmail().equals(this.user.getEmail());

            // Actions run in list order, and a skipped action does not stop the later ones. ADD,
            // UPDATE and DELETE need the author; FILL needs the author or a user invited for the
            // field's role.
            for (DocumentFieldActionDto action : this.actions) {
                DocumentField field;
                switch (action.getAction()) {
                    case ADD:
                        if (!this.isAuthor) {
                            DocumentFieldsService.LOGGER.warn("Not author tried to add document field.");
                            continue;
                        }
                        field = new DocumentField();
                        field.setPage(action.getPage());
                        field.setRectangle(PdfUtils.convertRectangle(action.getRectangle()));
                        field.setStatus(DocumentFieldStatus.EMPTY);
                        field.setType(action.getType());
                        field.setContent(action.getContent());
                        field.setLabel(action.getLabel());
                        field.setIsRequired(action.isRequired());
                        // This role variable is in scope for the whole switch and is reused by the
                        // UPDATE case.
                        DocumentRole role = findRole(action.getRole());
                        if (role == null) {
                            role = createRole(action.getRole());
                        }
                        field.setRole(role);
                        this.entityManager.persist(field);
                        break;
                    case UPDATE:
                        if (!this.isAuthor) {
                            DocumentFieldsService.LOGGER.warn("Not author tried to update document field.");
                            continue;
                        }
                        field = findField(action);
                        // Page and type stay unchanged, and an id that findField rejects is
                        // skipped without a warning.
                        if (field != null) {
                            field.setContent(action.getContent());
                            field.setLabel(action.getLabel());
                            field.setRectangle(PdfUtils.convertRectangle(action.getRectangle()));
                            field.setIsRequired(action.isRequired());
                            role = findRole(action.getRole());
                            if (role == null) {
                                role = createRole(action.getRole());
                            }
                            field.setRole(role);
                        }
                        continue;
                    case DELETE:
                        if (!this.isAuthor) {
                            DocumentFieldsService.LOGGER.warn("Not author tried to delete document field.");
                            continue;
                        }
                        field = findField(action);
                        // A field that findField rejects is left alone.
                        if (field != null) {
                            this.entityManager.remove(field);
                        }
                        continue;
                    case FILL:
                        field = findField(action);
                        // A missing field passes this check and then does nothing below.
                        if (field != null && !this.isAuthor && !isInvitedFor(field.getRole())) {
                            DocumentFieldsService.LOGGER.warn("Signer tried to fill document field of another role.");
                            continue;
                        }
                        if (field != null) {
                            field.setStatus(DocumentFieldStatus.FILLED);
                        }
                        continue;
                    default:
                        DocumentFieldsService.LOGGER.warn("Unsupported action for document field:" + action.getAction());
                }
            }
            // Runs once after all actions, so roles that lost their last field through UPDATE or
            // DELETE in this batch are dropped too.
            removeUnusedRoles();
            return null;
        }
    }
}
