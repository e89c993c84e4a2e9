/*
 * Creates invitations for document signers, deletes and finds them, and checks invitation access
 * codes, each public method in one TransactionCallback transaction. Both invite paths share
 * inviteDocumentSigners. The single-document path passes no signature request and so always sends
 * e-mails. inviteSigners first persists a SignatureRequest, attaches every document's invitations
 * to it, and sends e-mails only when the request allows. verifyAccessCode keeps a per-invitation
 * count of wrong codes and a lock time, both cleared by a correct code.
 */
package com.tallara.online.service;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentRole;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.domain.User;
import com.tallara.online.dto.AccessCodeVerificationDto;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.service.email.EmailService;
import com.tallara.online.utils.PasswordUtils;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.utils.WebUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class InvitationService {

    private static final Logger logger = Logger.getLogger(InvitationService.class);

    private static final String ACCESS_CODE_FIELD = "enterAccessCodeForm:accessCode";
    /**
     * Five wrong codes in a row trigger a lock of 15 × 60 × 1000 = 900000 ms, i.e. 15 minutes.
     */
    private static final int MAX_FAILED_ACCESSES = 5;
    private static final long LOCK_MILLIS = 15 * 60 * 1000L;

    EmailService emailService = new EmailService();
    UserService userService = new UserService();

    /**
     * Invites the signers of one document (no signature request) and e-mails each of them the invitation link.
     */
    public Set<Invitation> inviteSignersForDocument(final SignatureRequestDto.DocumentDto documentDto, final User user,
            final String baseUrl, final ResourceBundle bundle) {
        return (Set<Invitation>) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // A null signature request makes inviteDocumentSigners send e-mails whatever any
                // request setting says.
                return inviteDocumentSigners(em, documentDto, null, user, baseUrl, bundle);
            }
        }.execute();
    }

    /**
     * Creates a signature request (its user is the logged-in one) with the invitations of all its documents;
     * the invitation e-mails are sent unless the request says not to.
     */
    public SignatureRequest inviteSigners(final SignatureRequestDto dto, final User user, final String baseUrl,
            final ResourceBundle bundle) {
        return (SignatureRequest) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                SignatureRequest signatureRequest = new SignatureRequest();
                signatureRequest.setSendEmails(dto.isSendEmails());
                signatureRequest.setEmbedded(dto.isEmbedded());
                signatureRequest.setRedirectForSigningToUrl(dto.getRedirectForSigningToUrl());
                signatureRequest.setRedirectAfterSigningToUrl(dto.getRedirectAfterSigningToUrl());
                // Persisted before the loop so the invitations created below can refer to it.
                em.persist(signatureRequest);
                // A document that is not found for this user adds no invitations and does not
                // abort the request.
                for (SignatureRequestDto.DocumentDto documentDto : dto.getDocuments()) {
                    signatureRequest.getInvitations().addAll(
                            inviteDocumentSigners(em, documentDto, signatureRequest, user, baseUrl, bundle));
                }
                return signatureRequest;
            }
        }.execute();
    }

    private Set<Invitation> inviteDocumentSigners(EntityManager em, SignatureRequestDto.DocumentDto documentDto,
            SignatureRequest signatureRequest, User user, String baseUrl, ResourceBundle bundle) {
        Set<Invitation> invitations = new HashSet<Invitation>();
        Document document = Document.getWithRoles(em, documentDto.getExternalId(), user);
        if (document == null) {
            logger.warn("No document " + documentDto.getExternalId() + " of " + user.getEmail() + " to invite signers for");
            return invitations;
        }
        // Branding is loaded once per document and only when e-mails will go out.
        boolean sendEmails = signatureRequest == null || signatureRequest.isSendEmails();
        BrandingConfigDto brandingConfig = sendEmails ? userService.getBrandingConfig(user) : null;

        for (SignatureRequestDto.SignerDto signerDto : documentDto.getSigners()) {
            User signer = User.findByEmail(em, signerDto.getEmail());
            // An unknown e-mail gets a new user here, created with the inviter's e-mail passed
            // along.
            if (signer == null) {
                signer = UserService.createUser(em, signerDto.getEmail(), null, user.getEmail());
            }
            DocumentRole role = null;
            // Picks the role whose name equals the requested one; if several match, the last wins,
            // and no match leaves role null, giving an invitation without a role.
            for (DocumentRole documentRole : document.getRoles()) {
                if (documentRole.getName().equals(signerDto.getRole())) {
                    role = documentRole;
                }
            }

            // an open invitation of the signer for the same role is reused
            Invitation invitation = null;
            // Role names are compared with StringUtils.equals, so two null roles match: a signer
            // invited again without a role reuses the open role-less invitation instead of getting
            // a second one. With several matches the last one is used.
            for (Invitation open : Invitation.findOpenBySignerAndDocument(em, document.getExternalId(), signer)) {
                if (StringUtils.equals(roleName(open.getRole()), roleName(role))) {
                    invitation = open;
                }
            }
            boolean isNew = invitation == null;
            if (isNew) {
                invitation = new Invitation();
                invitation.setDocument(document);
                invitation.setSigner(signer);
                invitation.setRole(role);
                invitation.setStatus(InvitationStatus.OPEN);
            }
            // A reused invitation is moved to the new signature request; on the single-document
            // path it keeps its current one.
            if (signatureRequest != null) {
                invitation.setSignatureRequest(signatureRequest);
            }
            // With no access code given, a reused invitation keeps any hash it already has.
            if (signerDto.getAccessCodeHash() != null) {
                invitation.setAccessCodeHash(signerDto.getAccessCodeHash());
            }
            // Only new invitations need persisting; a reused one was loaded through em in this
            // transaction, so the changes above are saved with it.
            if (isNew) {
                em.persist(invitation);
            }
            invitations.add(invitation);

            // Every signer, including one whose invitation was reused, gets an e-mail with a link
            // built from the document and invitation external ids.
            if (sendEmails) {
                String link = WebUtils.buildInvitationUrl(baseUrl, document.getExternalId(), invitation.getExternalId());
                emailService.sendInvitationEmail(signer.getEmail(), user.getEmail(), documentDto.getSubject(),
                        documentDto.getMessage(), document, link, baseUrl, bundle, brandingConfig);
            }
        }
        return invitations;
    }

    /**
     * Null-safe, so a missing role compares as a null name.
     */
    private static String roleName(DocumentRole role) {
        return role == null ? null : role.getName();
    }

    /**
     * Deletes an open invitation of the author's document.
     *
     * @return the deleted invitation, or null when there was none to delete
     */
    public Invitation deleteInvitation(final String invitationExtId, final String documentExtId, final User user) {
        return (Invitation) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Invitation invitation = Invitation.findByInvitationAndDocumentForAuthor(em, invitationExtId, documentExtId, user);
                // Only the status changes, so the row stays and findInvitation can still return
                // it.
                if (invitation != null) {
                    invitation.setStatus(InvitationStatus.DELETED);
                }
                return invitation;
            }
        }.execute();
    }

    /**
     * @return the invitation (any status) with its signer and signature request, or null
     */
    public Invitation findInvitation(final String invitationExtId, final String documentExtId) {
        return (Invitation) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return Invitation.findByExternalIdAndDocument(em, invitationExtId, documentExtId);
            }
        }.execute();
    }

    /**
     * Checks the access code of an invitation. After too many wrong codes the invitation is locked for a while.
     *
     * @return the document and the stored access code hash (which the document queries compare), or an error message
     */
    public AccessCodeVerificationDto verifyAccessCode(final String documentId, final String invitationId, final String accessCode) {
        return (AccessCodeVerificationDto) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Invitation invitation = Invitation.findByExternalIdAndDocument(em, invitationId, documentId);
                // Unknown and deleted invitations get the same not-found error.
                if (invitation == null || invitation.getStatus() == InvitationStatus.DELETED) {
                    return new AccessCodeVerificationDto(Message.error(ACCESS_CODE_FIELD, "accessCode.invitationNotFound"));
                }
                Date now = new Date();
                // The lock is checked before the code, so even a correct code is refused until
                // lockedTill has passed; an expired lock needs no reset to stop applying.
                if (invitation.getLockedTill() != null && invitation.getLockedTill().after(now)) {
                    return new AccessCodeVerificationDto(Message.error(ACCESS_CODE_FIELD, "accessCode.locked"));
                }
                String accessCodeHash = invitation.getAccessCodeHash();
                // An invitation without a stored hash accepts any code and goes straight to the
                // success path.
                if (accessCodeHash != null && !PasswordUtils.validatePassword(accessCode, accessCodeHash)) {
                    // After four wrong codes the count is 4. The fifth makes it 5, sets lockedTill
                    // to now plus 15 minutes and resets the count to 0, so five more wrong codes
                    // are needed for the next lock.
                    int failedAccesses = invitation.getFailedAccessesCount() + 1;
                    if (failedAccesses >= MAX_FAILED_ACCESSES) {
                        invitation.setLockedTill(new Date(now.getTime() + LOCK_MILLIS));
                        failedAccesses = 0;
                    }
                    invitation.setFailedAccessesCount(failedAccesses);
                    return new AccessCodeVerificationDto(Message.error(ACCESS_CODE_FIELD, "accessCode.invalid"));
                }
                // A correct code clears both the failure count and any lock that has expired.
                invitation.setFailedAccessesCount(0);
                invitation.setLockedTill(null);
                return new AccessCodeVerificationDto(invitation.getDocument(), accessCodeHash);
            }
        }.execute();
    }
}
