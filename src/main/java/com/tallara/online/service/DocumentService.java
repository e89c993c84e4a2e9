/*
 * Stores, reads, renames, deletes and exports PDF documents, with each public operation doing its
 * database work inside a TransactionCallback whose doInTransaction receives an EntityManager. For
 * signing, saveSignedDocument runs SaveSignedDocumentCallback, which replaces the PDF, marks the
 * signer's invitations signed, updates the document status, sends the signed and completed emails
 * and collects completed signature request ids. Those ids are then published as API events after
 * execute returns. The export paths copy the stored PDF into a temp file through
 * writeDocumentToStream, optionally stamp an audit trail into a second temp file through
 * addAuditTrail, and then email that file or stream it to the caller.
 */
package com.tallara.online.service;

import com.tallara.online.api.internal.json.DocumentSignatureJson;
import com.tallara.online.api.v1.messaging.ApiEventBroker;
import com.tallara.online.api.v1.messaging.ApiEventMessage;
import com.tallara.online.api.v1.messaging.ApiEventType;
import com.tallara.online.domain.ApiConfig;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentStatus;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.domain.User;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.pdf.PdfDocumentService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.service.audit.AuditEventService;
import com.tallara.online.service.email.EmailService;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.JpaUtils;
import com.tallara.online.utils.TransactionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DocumentService {
    
    private static final Logger logger = Logger.getLogger(DocumentService.class);
    
    /**
     * Each DocumentService holds its own email and user services; the user service supplies the
     * author's branding configuration, which decides both the audit trail and the email styling.
     */
    EmailService emailService = new EmailService();
    UserService userService = new UserService();
    
    /**
     * Returns whatever Document.getByIdAndUser finds for this user, unchanged, so callers must
     * handle a missing document themselves.
     */
    public Document getDocument(final String documentId, final User user) {
        return (Document) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return Document.getByIdAndUser(em, documentId, user);
            }
        }.execute();
    }
    
    public List<Document> getAllDocuments(final User user) {
        return (List<Document>) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return Document.findAllDocuments(em, user);
            }
        }.execute();
    }
    
    public List<Document> getDocumentsByIds(final List<String> documentIds, final User user) {
        return (List<Document>) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return Document.getByIdsAndAuthor(em, user, documentIds);
            }
        }.execute();
    }
    
    /**
     * The stored name drops the file extension, and the blob is built from the stream using the
     * caller's length, so length must match the stream's content. The template flag is set only
     * when type is TEMPLATE, and type must not be null because equals is called on it.
     */
    public Document saveUploadedDocument(final String fileName, final InputStream stream, final long length, final byte[] image, final String folderId, final ListItemType type,
            final User user) {
        return (Document) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Document doc = new Document();
                doc.setName(FileUtils.truncateExtension(fileName));
                doc.setPdf(JpaUtils.createBlob(em, stream, length));
                doc.setImage(image);
                doc.setStatus(DocumentStatus.NEW);
                doc.setAuthor(user);
                doc.setTemplate(type.equals(ListItemType.TEMPLATE));
                em.persist(doc);
                
                // The folder link is written after em.persist(doc), so doc.getId() refers to the
                // newly stored document; with no folder id the document is left outside any
                // folder.
                if(folderId!=null) {
                    Folder folder = Folder.findByIdAndAuthor(em, folderId, user);
                    em.persist(new DocumentToFolder(user, doc.getId(), folder.getId()));
                }
                
                return doc;
            }
        }.execute();
    }
    
    /**
     * The database work and the emails happen inside the callback's transaction, while API events
     * are sent afterwards, one per completed signature request id.
     */
    public Document saveSignedDocument(final String documentId, final InputStream stream, final File signedFile, final User user, final ResourceBundle resourceBundle, final String userIp,
            final List<DocumentSignatureJson> documentSignatureJsons) {
        
        SignedDocumentResult result = (SignedDocumentResult) new SaveSignedDocumentCallback(this, documentId, user, stream, signedFile, userIp, resourceBundle,
                documentSignatureJsons).execute();
        
        // message sending
        if (result.documentCompletedRequests != null) {
            for (String signatureId : result.documentCompletedRequests) {
                ApiEventMessage message = new ApiEventMessage(ApiEventType.SIGNATURE_REQUEST_COMPLETED, signatureId);
                // A failed send is only logged, so the remaining ids are still sent and the saved
                // document is still returned.
                try {
                    ApiEventBroker.getInstance().sendMessage(message);
                } catch (Exception e) {
                    String errorMessage = String.format("Failed to send event %s for signature request %s", ApiEventType.SIGNATURE_REQUEST_COMPLETED, signatureId);
                    logger.error(errorMessage);
                }
            }
        }
        
        return result.document;
    }
    
    /**
     * An invitation without a signature request always allows email; one that has a request
     * follows that request's isSendEmails flag.
     */
    private static boolean allowsEmailNotification(Invitation invitation) {
        if ((invitation.getSignatureRequest() != null) && !invitation.getSignatureRequest().isSendEmails()) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns true for an empty set, so callers that need at least one closed invitation check for
     * emptiness first, as the signing callback does.
     */
    static boolean allInvitationsClosed(Set<Invitation> invitations) {
        for (Invitation invitation : invitations) {
            if (invitation.getStatus() == InvitationStatus.OPEN) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Send document email associated with the current user.
     * 
     */
    public Document sendDocumentViaEmail(final String documentId, final Set<String> recipientEmails, final String subject, final String message,
            final String filenameSuffix, final ResourceBundle resourceBundle, final User user, final String userIp) {
        // The PDF goes through a temp file so an audit trail can be stamped onto a copy. When the
        // document is not found for this user, nothing is emailed and null is returned.
        return (Document) new TransactionCallback() {
            
            @Override
            public final Object doInTransaction(EntityManager em) {
                // build and send document
                File file = null;
                FileOutputStream stream = null;
                boolean isTempFile = false;
                try {
                    file = FileUtils.createTempFile();
                    stream = new FileOutputStream(file);
                    Document document = DocumentService.writeDocumentToStream(em, documentId, stream, user, userIp);
                    
                    if (document != null) {
                        // add audit trail (if needed)
                        File tmpFile = file;
                        BrandingConfigDto brandingConfig = userService.getBrandingConfig(document.getAuthor());
                        // The assignment records whether a second temp file was made, so the
                        // finally block knows that the first file can be deleted. Without a trail,
                        // tmpFile stays the same file that is emailed.
                        if (isTempFile = hasToAddAuditTrail(isAuditTrailRequested(brandingConfig), document)) {
                            tmpFile = FileUtils.createTempFile();
                            addAuditTrail(file, tmpFile, documentId, resourceBundle);
                        }
                        String filename = document.getName();
                        // Appends FileUtils.PDF only when missing, so a name "contract" gets the
                        // suffix while a name already ending in it is left as is.
                        if (!filename.endsWith(FileUtils.PDF)) {
                            filename += FileUtils.PDF;
                        }
                        // The current user's address is passed as the sender, and every address in
                        // recipientEmails receives the same attachment.
                        emailService.sendDocument(user.getEmail(), recipientEmails, filename, tmpFile, subject, message, filenameSuffix, resourceBundle,
                                brandingConfig);
                    }
                    return document;
                } catch (FileNotFoundException ex) {
                    throw new RuntimeException("Failed to send document via email", ex);
                } finally {
                    IOUtils.closeQuietly(stream);
                    if (isTempFile) {
                        // the original file is only deleted when a separate audit trail copy was sent
                        FileUtils.deleteTempFile(file);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * A missing branding configuration counts as a request, so only an explicit false from
     * isAddAuditTrail turns the trail off; for example, null gives true.
     */
    private static boolean isAuditTrailRequested(final BrandingConfigDto brandingConfigDto) {
        if (brandingConfigDto != null && !brandingConfigDto.isAddAuditTrail()) {
            return false;
        }
        return true;
    }
    
    /**
     * Email addresses are compared ignoring case. The author soft-deletes the document by setting
     * its status to DELETED, while any other user only hides it from their own invitations,
     * leaving the document and other signers untouched.
     */
    public Document deleteDocument(final String documentId, final User user) {
        return (Document) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Document document = Document.getByIdAndUser(em, documentId, user);
                if (document != null) {
                    if (StringUtils.equalsIgnoreCase(document.getAuthor().getEmail(), user.getEmail())) {
                        document.setStatus(DocumentStatus.DELETED);
                    }
                    else {
                        // remove from signer documents list
                        for (Invitation invitation : document.getInvitations()) {
                            if (StringUtils.equalsIgnoreCase(invitation.getSigner().getEmail(), user.getEmail())) {
                                invitation.setShowDocument(false);
                            }
                        }
                    }
                }
                return document;
            }
        }.execute();
    }
    
    /**
     * Only the author may replace the content, and any other user gets an
     * IllegalArgumentException. The blob length comes from file, so stream is expected to carry
     * exactly that file's bytes.
     */
    public void updateDocumentContent(final String documentId, final InputStream stream, final File file, final User user) {
        new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Document document = Document.getByIdAndAuthor(em, documentId, user);
                if (document == null) {
                    throw new IllegalArgumentException("No document " + documentId + " of " + user.getEmail() + " to update");
                }
                document.setPdf(JpaUtils.createBlob(em, stream, file.length()));
                return null;
            }
        }.execute();
    }
    
    /**
     * Blank names are ignored, but the document is still returned; the result is null when the
     * user is not its author.
     */
    public Document renameDocument(final String documentId, final String name, final User user) {
        return (Document) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Document document = Document.getByIdAndAuthor(em, documentId, user);
                if (StringUtils.isNotBlank(name) && document != null) {
                    document.setName(name);
                }
                return document;
            }
        }.execute();
    }
    
    /**
     * Streams the stored PDF as is, without an audit trail, and returns null when the document is
     * not available to this user.
     */
    public Document copyDocumentToStream(final String documentId, final OutputStream stream, final User user, final String clientIpAddress) {
        return (Document) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return writeDocumentToStream(em, documentId, stream, user, clientIpAddress);
            }
        }.execute();
    }
    
    /**
     * Copies Document content to OutputStream
     */
    static Document writeDocumentToStream(EntityManager em, String documentId, OutputStream stream, User user, String clientIpAddress) {
        // The lookup takes the user and the client IP address. When it finds nothing, nothing is
        // written and null is returned. Only the blob's input stream is closed here; the caller
        // keeps ownership of the output stream.
        Document document = Document.getByIdAndUserAndAccessCode(em, documentId, user, clientIpAddress);
        if (document != null) {
            InputStream pdf = null;
            try {
                pdf = document.getPdf().getBinaryStream();
                IOUtils.copy(pdf, stream);
            } catch (SQLException ex) {
                throw new RuntimeException("Failed to get binary stream from document content", ex);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to copy document content to output stream", ex);
            } finally {
                IOUtils.closeQuietly(pdf);
            }
        }
        return document;
    }
    
    /**
     * Both conditions must hold: the trail is requested and the document has at least one
     * invitation. For example, a requested trail on a document with no invitations gives false,
     * because there are no signing events to report.
     */
    public boolean hasToAddAuditTrail(final boolean isAuditTrailRequested, final Document document) {
        if (isAuditTrailRequested && document.getInvitations() != null && !document.getInvitations().isEmpty()) {
            return true;
        }
        return false;
    }
    
    public Document copyDocumentToStreamWithTrail(final String documentId, final OutputStream stream, final ResourceBundle resourceBundle, final User user,
            final String clientIpAddress) {
        // Both temp files are removed in the finally block. When no trail is added, tmpFile is the
        // same file as file, and the caller's stream receives the plain PDF.
        return (Document) new TransactionCallback() {
            
            @Override
            public final Object doInTransaction(EntityManager em) {
                File file = null;
                File tmpFile = null;
                FileOutputStream outputStream = null;
                try {
                    file = FileUtils.createTempFile();
                    outputStream = new FileOutputStream(file);
                    Document document = DocumentService.writeDocumentToStream(em, documentId, outputStream, user, clientIpAddress);
                    
                    if (document != null) {
                        tmpFile = file;
                        BrandingConfigDto brandingConfig = userService.getBrandingConfig(document.getAuthor());
                        if (hasToAddAuditTrail(isAuditTrailRequested(brandingConfig), document)) {
                            tmpFile = FileUtils.createTempFile();
                            addAuditTrail(file, tmpFile, documentId, resourceBundle);
                        }
                        // copy tmpFile to output stream
                        org.apache.commons.io.FileUtils.copyFile(tmpFile, stream);
                    }
                    return document;
                } catch (FileNotFoundException ex) {
                    throw new RuntimeException("Failed to copy document to stream with audit trail", ex);
                } catch (IOException ex) {
                    throw new RuntimeException("Failed to copy file with audit trail to output stream", ex);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                    FileUtils.deleteTempFile(file);
                    FileUtils.deleteTempFile(tmpFile);
                }
            }
        }.execute();
    }
    
    /**
     * Loads the audit events and audit signatures for the given id, then has the PDF service write
     * inputFile plus the trail into outputFile. inputFile is only read and must already be fully
     * written.
     */
    static void addAuditTrail(File inputFile, File outputFile, String documentId, ResourceBundle resourceBundle) {
        AuditEventService auditEventService = new AuditEventService();
        List auditEvents = auditEventService.getDocumentAuditEvents(documentId);
        AuditDocumentService auditDocumentService = new AuditDocumentService();
        List auditSignatures = auditDocumentService.getAuditSignatures(documentId);
        
        PdfDocumentService pdfService = new PdfDocumentService();
        pdfService.addAuditTrailToDocument(inputFile, outputFile, documentId, auditEvents, auditSignatures, resourceBundle);
    }
    
    /**
     * Builds a NEW, non-template document from two classpath resources, reading the whole PDF into
     * memory before creating the blob.
     */
    public void addDemoDocumentToUserAccount(final String pdfResourcePath, final String name, final String imageResourcePath, final User user) {
        new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Document document = new Document();
                document.setName(name);
                document.setPdf(JpaUtils.createBlob(em, readResource(pdfResourcePath)));
                document.setImage(readResource(imageResourcePath));
                document.setStatus(DocumentStatus.NEW);
                document.setAuthor(user);
                em.persist(document);
                return null;
            }
        }.execute();
    }
    
    /**
     * Unlike the resource variant, the PDF is read from a file system path, and its length comes
     * from the file so that the blob matches the stream.
     */
    public void addSignedDemoDocumentToUserAccount(final String filename, final String name, final String imageResourcePath, final User user) {
        new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                FileInputStream fileInputStream = null;
                
                try {
                    File file = new File(filename);
                    fileInputStream = new FileInputStream(file);
                    long length = file.length();
                    
                    Document document = new Document();
                    document.setName(name);
                    document.setPdf(JpaUtils.createBlob(em, fileInputStream, length));
                    document.setImage(readResource(imageResourcePath));
                    document.setStatus(DocumentStatus.NEW);
                    document.setAuthor(user);
                    em.persist(document);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException("Failed to find demo document file", e);
                } finally {
                    IOUtils.closeQuietly(fileInputStream);
                }
                
                return null;
            }
        }.execute();
    }
    
    /**
     * Reads a classpath resource fully into memory and wraps any IOException as a
     * RuntimeException. The resource stream is closed whether or not the read succeeds.
     */
    private byte[] readResource(String imageResourcePath) {
        InputStream is = getClass().getResourceAsStream(imageResourcePath);
        byte[] result;
        try {
            result = IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return result;
    }
    
    // marks the user's open invitations as signed; true if any of them allows email notification
    private boolean markInvitationsSigned(User user, Document document) {
        // Signers are matched by id, and only OPEN invitations change state. The signer's already
        // signed invitations still count towards the notify result; for example, one SIGNED
        // invitation without a signature request still gives true.
        boolean notify = false;
        for (Invitation invitation : document.getInvitations()) {
            if (invitation.getSigner().getId() == user.getId()) {
                if (invitation.getStatus() == InvitationStatus.OPEN) {
                    invitation.setStatus(InvitationStatus.SIGNED);
                }
                notify = notify || allowsEmailNotification(invitation);
            }
        }
        return notify;
    }
    
    /**
     * Emails the document's author, naming the signer's address and IP, styled with the author's
     * branding rather than the signer's.
     */
    private void sendDocumentSignedEmail(User user, Document document, String userIp, ResourceBundle resourceBundle) {
        String authorEmail = document.getAuthor().getEmail();
        String signerEmail = user.getEmail();
        String name = document.getName();
        BrandingConfigDto brandingConfig = userService.getBrandingConfig(document.getAuthor());
        emailService.sendDocumentSignedEmail(authorEmail, signerEmail, name, userIp, resourceBundle, brandingConfig);
    }
    
    // true if no invitation is open any more and at least one allows email notification
    private boolean hasToNotifyCompletion(Document document) {
        // For example, two SIGNED invitations where only one has a request with sendEmails off
        // still give true, because the other allows email; a single OPEN invitation returns false
        // at once.
        boolean notify = false;
        Set<Invitation> invitations = document.getInvitations();
        if (invitations.isEmpty()) {
            return false;
        }
        for (Invitation invitation : invitations) {
            if (invitation.getStatus() == InvitationStatus.OPEN) {
                return false;
            }
            notify = notify || allowsEmailNotification(invitation);
        }
        return notify;
    }
    
    private void sendDocumentCompletedEmail(Document document, File file, String userIp, ResourceBundle resourceBundle) {
        // The set merges duplicate addresses, so an author who is also a signer gets one email.
        HashSet<String> recipients = new HashSet<String>();
        recipients.add(document.getAuthor().getEmail());
        for (Invitation invitation : document.getInvitations()) {
            recipients.add(invitation.getSigner().getEmail());
        }
        String name = document.getName();
        BrandingConfigDto brandingConfig = userService.getBrandingConfig(document.getAuthor());
        boolean auditTrailRequested = isAuditTrailRequested(brandingConfig);
        File attachment = null;
        // files larger than 10 MB are not attached
        if (file.length() <= 10 * FileUtils.ONE_MB) {
            // The trail is stamped into a new temp file, or the PDF is copied unchanged; above the
            // size limit, attachment stays null and the email is still sent.
            if (hasToAddAuditTrail(auditTrailRequested, document)) {
                attachment = FileUtils.createTempFile();
                // The audit data is looked up by the document's external id here, while the other
                // callers pass the id they received.
                addAuditTrail(file, attachment, document.getExternalId(), resourceBundle);
            } else {
                attachment = FileUtils.copyToTempFile(file);
            }
        }
        emailService.sendDocumentCompletedEmail(recipients, name, attachment, resourceBundle, userIp, brandingConfig);
    }
    
    // ids of completed signature requests, or null if there are none or the author has no callback configured
    private Set<String> getCompletedRequestIdsWithCallback(EntityManager em, Document document) {
        // A request counts as completed only when this document has a SIGNED invitation for it and
        // none of the request's invitations are OPEN; the set keeps each request id once.
        HashSet<String> completedRequestIds = new HashSet<String>();
        for (Invitation invitation : document.getInvitations()) {
            SignatureRequest signatureRequest;
            if (invitation.getStatus() == InvitationStatus.SIGNED
                    && (signatureRequest = invitation.getSignatureRequest()) != null && allInvitationsClosed(signatureRequest.getInvitations())) {
                completedRequestIds.add(signatureRequest.getExternalId());
            }
        }
        if (completedRequestIds.isEmpty()) {
            return null;
        }
        // The author's API configuration is looked up only when at least one request has
        // completed, and its callback URL decides whether any events are reported.
        ApiConfig apiConfig = ApiConfig.getByUser(em, document.getAuthor());
        if (apiConfig != null && apiConfig.getCallbackUrl() != null) {
            return completedRequestIds;
        }
        return null;
    }
    
    /**
     * Carries the document and the request ids out of the transaction. As an inner class, it is
     * created through an existing DocumentService instance.
     */
    final class SignedDocumentResult {
        
        public Document document;
        public Set<String> documentCompletedRequests;
        
        public SignedDocumentResult(Document document, Set<String> documentCompletedRequests) {
            this.document = document;
            this.documentCompletedRequests = documentCompletedRequests;
        }
        
    }
    
    /**
     * A static nested callback that reaches the service's private helpers through the service
     * field. Its fields capture every argument of saveSignedDocument for use inside the
     * transaction.
     */
    private static final class SaveSignedDocumentCallback extends TransactionCallback {
        private String documentId;
        private User user;
        private InputStream stream;
        private File signedFile;
        private String userIp;
        private ResourceBundle resourceBundle;
        private List<DocumentSignatureJson> documentSignatureJsons;
        private DocumentService service;

        SaveSignedDocumentCallback(final DocumentService service, final String documentId, final User user,
                final InputStream stream, final File signedFile, final String userIp, final ResourceBundle resourceBundle,
                final List<DocumentSignatureJson> documentSignatureJsons) {
            super();
            this.service = service;
            this.documentId = documentId;
            this.user = user;
            this.stream = stream;
            this.signedFile = signedFile;
            this.userIp = userIp;
            this.resourceBundle = resourceBundle;
            this.documentSignatureJsons = documentSignatureJsons;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            // The document is loaded with its invitations, and the PDF is replaced before any
            // status change, so the emails sent below go out after the new content is set.
            Document document = Document.getWithInvitations(em, this.documentId, this.user);
            if (document == null) {
                throw new IllegalArgumentException("Document " + this.documentId + " not found for signing");
            }
            document.setPdf(JpaUtils.createBlob(em, this.stream, this.signedFile.length()));

            // Marking must come before the status check, so that the signer's just-signed
            // invitation already counts as closed when deciding whether the document is complete.
            if (this.service.markInvitationsSigned(this.user, document)) {
                this.service.sendDocumentSignedEmail(this.user, document, this.userIp, this.resourceBundle);
            }

            // The emptiness check matters because allInvitationsClosed returns true for an empty
            // set; without it, a document with no invitations would become SIGNED.
            if (!document.getInvitations().isEmpty() && DocumentService.allInvitationsClosed(document.getInvitations())) {
                document.setStatus(DocumentStatus.SIGNED);
            }
            if (this.service.hasToNotifyCompletion(document)) {
                // The completion email attaches signedFile, which is expected to hold the same
                // bytes as the stream that was just stored.
                this.service.sendDocumentCompletedEmail(document, this.signedFile, this.userIp, this.resourceBundle);
            }

            // Computed last, after every invitation status is updated, so requests completed by
            // this very signature are included.
            Set<String> ids = this.service.getCompletedRequestIdsWithCallback(em, document);
            return this.service.new SignedDocumentResult(document, ids);
        }
    }
    
}
