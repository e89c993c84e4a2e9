/*
 * Handles an API call that sends documents out for signing. It first rejects any document whose
 * signers mix having and lacking field lists. It then looks up the requested document ids for the
 * current user and rejects ids that were not found. Next it builds one signer list per document,
 * storing each signer's explicit fields and, when text tags are enabled, fields parsed from the
 * PDF. It then assembles a request with a subject and message per document, invites the signers,
 * writes an audit event and returns the stored request as JSON. runCommand fills documentIds and
 * documentsByExternalId before buildSignatureRequestDto reads the latter, so that order must be
 * kept.
 */
package com.tallara.online.api.v1.comands;

import com.tallara.online.api.v1.json.DocumentFieldJson;
import com.tallara.online.api.v1.json.DocumentJson;
import com.tallara.online.api.v1.json.JsonConverter;
import com.tallara.online.api.v1.json.SignatureRequestJson;
import com.tallara.online.api.v1.json.SignerJson;
import com.tallara.online.domain.ApiRequestType;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.dto.DocumentFieldDto;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.pdf.PdfDocumentTextTagsService;
import com.tallara.online.service.DocumentFieldsService;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.DocumentUtils;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.PasswordUtils;
import com.tallara.online.utils.PdfUtils;
import com.tallara.online.utils.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SendSignatureRequestCommand extends ApiCommand {
    private final SignatureRequestJson signatureRequestJson;
    private final DocumentService documentService = new DocumentService();
    private final InvitationService invitationService = new InvitationService();
    private final DocumentFieldsService documentFieldsService = new DocumentFieldsService();
    private final PdfDocumentTextTagsService textTagsService = new PdfDocumentTextTagsService();
    private final SendSignatureRequestValidator validator = new SendSignatureRequestValidator();
    /**
     * Requested ids in the order of the JSON documents; repeated ids are kept, so a repeated
     * missing id is reported once per occurrence.
     */
    private List<String> documentIds;
    /**
     * Keyed by external id because the JSON refers to documents by external id;
     * buildSignatureRequestDto reads document names from it.
     */
    private Map<String, Document> documentsByExternalId;

    public SendSignatureRequestCommand(HttpServletRequest request, SignatureRequestJson signatureRequestJson) {
        super(request);
        this.signatureRequestJson = signatureRequestJson;
    }

    @Override
    protected Response runCommand() {
        Response response;
        // Runs before anything is stored, so a request that mixes signers with and without fields
        // leaves no fields behind.
        response = validator.notValidFieldsResponse(signatureRequestJson);
        if (response != null) {
            return response;
        }

        documentIds = new ArrayList<>();
        for (DocumentJson documentJson : signatureRequestJson.getDocuments()) {
            documentIds.add(documentJson.getDocumentId());
        }

        // Documents are looked up together with the current user, and only the ones returned count
        // as found.
        List<Document> documents = documentService.getDocumentsByIds(documentIds, getUser());
        documentsByExternalId = new HashMap<>();
        for (Document document : documents) {
            documentsByExternalId.put(document.getExternalId(), document);
        }

        // Example: ids [a, b] where only a is returned yields a 400 response with one error naming
        // b.
        response = validator.documentNotFoundResponse(documentIds, documentsByExternalId);
        if (response != null) {
            return response;
        }

        // Has side effects: fields are written to the documents here, before inviteSigners runs.
        Map<String, List<SignatureRequestDto.SignerDto>> signersByDocument = buildSignersByDocument();
        SignatureRequestDto signatureRequestDto = buildSignatureRequestDto(signersByDocument);

        SignatureRequest signatureRequest = invitationService.inviteSigners(signatureRequestDto, getUser(), getApplicationRootUrl(), getResourceBundle());

        // Log event
        new AuditDocumentService().inviteSignerEvent(getUser(), signatureRequest.getInvitations());

        // Links the created request to the API request record for this call.
        getApiRequest().setSignatureRequest(signatureRequest);

        SignatureRequestJson json = JsonConverter.toJson(signatureRequest, getApplicationRootUrl());
        return Response.ok(json).build();
    }

    @Override
    protected ApiRequestType getApiRequestType() {
        return ApiRequestType.SEND_SIGNATURE_REQUEST;
    }

    /**
     * Returns document id to signer list; a document id repeated in the JSON keeps the later list,
     * while fields from both entries are still stored.
     */
    private Map<String, List<SignatureRequestDto.SignerDto>> buildSignersByDocument() {
        Map<String, List<SignatureRequestDto.SignerDto>> signersByDocument = new HashMap<>();
        for (DocumentJson documentJson : signatureRequestJson.getDocuments()) {
            String documentId = documentJson.getDocumentId();

            List<SignatureRequestDto.SignerDto> signerDtos = new ArrayList<>();
            for (SignerJson signerJson : documentJson.getSigners()) {
                // Trimming and lowercasing make letter case and surrounding spaces irrelevant; a
                // missing email makes trim() throw a NullPointerException.
                String signerEmail = signerJson.getEmail().trim().toLowerCase();
                String role = signerJson.getRole();

                // A blank or missing access code leaves the hash null, meaning the signer has
                // none.
                String accessCodeHash = null;
                if (StringUtils.isNotBlank(signerJson.getAccessCode())) {
                    accessCodeHash = PasswordUtils.createHash(signerJson.getAccessCode());
                }

                // Save fields
                if (signerJson.getFields() != null) {
                    // Generate a random role when none is given
                    if (role == null) {
                        // The role that tags the stored fields is the same one placed in the
                        // SignerDto, so a random role still links this signer to its fields;
                        // without fields, the given role is used as is, even when null.
                        role = UUID.randomUUID().toString();
                    }
                    List<DocumentFieldJson> fieldJsons = signerJson.getFields();
                    List<DocumentFieldDto> documentFieldDtos = toDocumentFieldDtos(fieldJsons, role);
                    documentFieldsService.addDocumentFields(documentFieldDtos, documentId, getUser());
                }
                SignatureRequestDto.SignerDto signerDto = new SignatureRequestDto.SignerDto(signerEmail, role, accessCodeHash);
                signerDtos.add(signerDto);
            }

            // Parse text tags
            if (signatureRequestJson.isUseTextTags()) {
                // Declared outside the try so the finally block can release whatever was created
                // before a failure.
                File documentFile = null;
                File documentWithHiddenTagsFile = null;
                FileInputStream documentFileInputStream = null;
                try {
                    documentFile = DocumentUtils.loadDocumentInTempFile(documentId);

                    List textTags = textTagsService.getTextTagsFromDocumentFile(documentFile);
                    // Defaults to the original file so the same variable works whether or not tags
                    // are hidden.
                    documentWithHiddenTagsFile = documentFile;

                    // Hide text tags
                    if (signatureRequestJson.isHideTextTags()) {
                        // The hidden-tag copy goes to a new temp file and is then stored as the
                        // document's content in place of the uploaded version.
                        documentWithHiddenTagsFile = FileUtils.createTempFile();
                        textTagsService.hideTextTagsInDocument(documentFile, documentWithHiddenTagsFile, textTags);

                        documentFileInputStream = new FileInputStream(documentWithHiddenTagsFile);
                        documentService.updateDocumentContent(documentId, documentFileInputStream, documentWithHiddenTagsFile, getUser());
                    }

                    // Fields come from the tags read from the original file, so they are added
                    // whether or not the tags were hidden.
                    List<DocumentFieldDto> textTagFields = textTagsService.convertTextTagsToFields(textTags);
                    documentFieldsService.addDocumentFields(textTagFields, documentId, getUser());
                } catch (FileNotFoundException e) {
                    // Wraps the checked exception from opening the stream so runCommand does not
                    // have to declare it.
                    throw new RuntimeException("Failed to add text tag fields to document " + documentId, e);
                } finally {
                    // Runs on success and on failure, closing the stream before the files it reads
                    // are deleted.
                    IOUtils.closeQuietly(documentFileInputStream);
                    FileUtils.deleteTempFile(documentFile);
                    FileUtils.deleteTempFile(documentWithHiddenTagsFile);
                }
            }

            signersByDocument.put(documentId, signerDtos);
        }
        return signersByDocument;
    }

    /**
     * Builds one DocumentDto per JSON document in request order, carrying the request-wide email,
     * embedding and redirect settings.
     */
    private SignatureRequestDto buildSignatureRequestDto(Map<String, List<SignatureRequestDto.SignerDto>> signersByDocument) {
        SignatureRequestDto signatureRequestDto = new SignatureRequestDto();
        signatureRequestDto.setSendEmails(signatureRequestJson.isSendEmails());
        signatureRequestDto.setEmbedded(signatureRequestJson.isEmbedded());

        signatureRequestDto.setRedirectForSigningToUrl(signatureRequestJson.getRedirectForSigningToUrl());
        signatureRequestDto.setRedirectAfterSigningToUrl(signatureRequestJson.getRedirectAfterSigningToUrl());

        for (DocumentJson documentJson : signatureRequestJson.getDocuments()) {
            List<SignatureRequestDto.SignerDto> signerDtos = signersByDocument.get(documentJson.getDocumentId());

            SignatureRequestDto.DocumentDto documentDto = new SignatureRequestDto.DocumentDto(documentJson.getDocumentId());

            String userEmail = getUser().getEmail();
            // A blank subject falls back to the resource pattern with the sender's email as
            // argument {0}.
            String subject = messageOrResource(documentJson.getSubject(), "email.invitation.subject", userEmail);
            documentDto.setSubject(subject);

            // The custom message is HTML-escaped; the fallback pattern receives the sender's email
            // as {0} and the document name as {1}.
            String escapedMessage = WebUtils.escapeHtml(documentJson.getMessage());
            // Cannot miss, because documentNotFoundResponse already rejected every id absent from
            // this map.
            String documentName = documentsByExternalId.get(documentJson.getDocumentId()).getName();
            String message = messageOrResource(escapedMessage, "email.invitation.html.message", userEmail, documentName);
            documentDto.setMessage(message);

            documentDto.addSigners(signerDtos);

            signatureRequestDto.addDocument(documentDto);
        }

        return signatureRequestDto;
    }

    /**
     * Each field gets the signer's role and a rectangle passed through PdfUtils.getWithZoom, and
     * blank content is stored as null; a null list yields an empty list.
     */
    private static List<DocumentFieldDto> toDocumentFieldDtos(List<DocumentFieldJson> fieldJsons, String role) {
        List<DocumentFieldDto> documentFieldDtos = new ArrayList<>();
        if (fieldJsons == null) {
            return documentFieldDtos;
        }

        for (DocumentFieldJson fieldJson : fieldJsons) {
            Integer[] rectangle = PdfUtils.getWithZoom(fieldJson.getRectangle());
            String content = StringUtils.isBlank(fieldJson.getContent())? null : fieldJson.getContent();
            DocumentFieldDto documentFieldDto = new DocumentFieldDto(fieldJson.getPage(), rectangle, role, fieldJson.getType(),
                    content, fieldJson.getLabel(), fieldJson.isRequired());
            documentFieldDtos.add(documentFieldDto);
        }

        return documentFieldDtos;
    }

    /**
     * A message that is null, empty or only whitespace is replaced by the bundle pattern for
     * resourceKey, formatted with MessageFormat and the given arguments.
     */
    private String messageOrResource(String message, String resourceKey, Object ... arguments) {
        if (StringUtils.isNotBlank(message)) {
            return message;
        } else {
            return MessageFormat.format(getResourceBundle().getString(resourceKey), arguments);
        }
    }
}
