package com.tallara.online.api.v1.json;

import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts domain objects to the JSON of the public API
 */
public final class JsonConverter {

    private JsonConverter() {
        // Disallow instantiation of utility class
    }

    /**
     * The signature request with its documents and their signers (one per invitation).
     *
     * @param signatureRequest signature request with its invitations, their documents, signers and roles loaded
     * @param rootUrl application root URL for the signing links, or null to leave them out
     * @return signature request JSON
     */
    public static SignatureRequestJson toJson(SignatureRequest signatureRequest, String rootUrl) {
        // Sorted on a copy, so the request's own collection keeps its order.
        List<Invitation> invitations = new ArrayList<>(signatureRequest.getInvitations());
        Collections.sort(invitations);

        // Completed only when no invitation is OPEN. A request without invitations counts as
        // completed.
        boolean completed = true;
        // One entry per document, kept in the order of each document's first invitation.
        Map<String, DocumentJson> documents = new LinkedHashMap<>();
        for (Invitation invitation : invitations) {
            String documentId = invitation.getDocument().getExternalId();
            DocumentJson documentJson = documents.get(documentId);
            if (documentJson == null) {
                documentJson = new DocumentJson(documentId);
                documents.put(documentId, documentJson);
            }

            // Any status other than OPEN counts as signed.
            boolean signed = invitation.getStatus() != InvitationStatus.OPEN;
            completed &= signed;
            String role = invitation.getRole() == null ? null : invitation.getRole().getName();
            // A null rootUrl leaves the signing link out.
            String url = rootUrl == null ? null : WebUtils.buildInvitationUrl(rootUrl, documentId, invitation.getExternalId());
            documentJson.getSigners().add(new SignerJson(invitation.getSigner().getEmail(), role,
                    invitation.getExternalId(), signed, url));
        }

        SignatureRequestJson json = new SignatureRequestJson(signatureRequest.getExternalId(), completed,
                signatureRequest.isSendEmails(), signatureRequest.isEmbedded(),
                signatureRequest.getRedirectForSigningToUrl(), signatureRequest.getRedirectAfterSigningToUrl());
        json.getDocuments().addAll(documents.values());
        return json;
    }
}
