/*
 * Validates a signature request in two stages, each returning null when it passes or a 400
 * response. The error body reads "Validation failed" and lists one message per problem.
 * SendSignatureRequestCommand calls the field check before loading documents and the not-found
 * check after.
 */
package com.tallara.online.api.v1.comands;

import com.tallara.online.api.v1.json.DocumentJson;
import com.tallara.online.api.v1.json.MessageJson;
import com.tallara.online.api.v1.json.SignatureRequestJson;
import com.tallara.online.api.v1.json.SignerJson;
import com.tallara.online.domain.Document;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class SendSignatureRequestValidator {
    public Response notValidFieldsResponse(SignatureRequestJson signatureRequestJson) {
        List<MessageJson> errors = new ArrayList<>();
        for (DocumentJson documentJson : signatureRequestJson.getDocuments()) {
            // Both flags start true, so a document with no signers passes. Example: one signer
            // with fields and one without clears both flags and records an error.
            boolean hasFields = true;
            boolean hasNoFields = true;
            for (SignerJson signerJson : documentJson.getSigners()) {
                hasFields &= signerJson.getFields() != null;
                hasNoFields &= signerJson.getFields() == null;
            }
            if (!hasFields && !hasNoFields) {
                String errorMessage = MessageFormat.format(
                        "Fields must be specified for all signers of document {0} or for none of them",
                        documentJson.getDocumentId());
                MessageJson messageJson = new MessageJson(errorMessage);
                errors.add(messageJson);
            }
        }

        return errors.isEmpty()? null : errorResponse(errors);
    }

    public Response documentNotFoundResponse(List<String> documentIds, Map<String, Document> documentsByExternalId) {
        List<MessageJson> errors = new ArrayList<>();
        // Every missing id is reported, so the response lists all of them rather than only the
        // first.
        for (String documentId : documentIds) {
            if (!documentsByExternalId.containsKey(documentId)) {
                String errorMessage = MessageFormat.format("Document with id {0} not found", documentId);
                MessageJson messageJson = new MessageJson(errorMessage);
                errors.add(messageJson);
            }
        }
        return errors.isEmpty()? null : errorResponse(errors);
    }

    /**
     * Wraps the individual messages under a single top-level message with status 400.
     */
    private static Response errorResponse(List<MessageJson> errors) {
        MessageJson messageJson = new MessageJson("Validation failed");
        messageJson.setErrors(errors);
        return Response.status(Response.Status.BAD_REQUEST).entity(messageJson).build();
    }
}
