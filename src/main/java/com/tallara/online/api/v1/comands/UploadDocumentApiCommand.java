/*
 * Accepts a multipart-uploaded file for the API and rejects it with 415 unless its name marks it
 * as a PDF. An accepted stream is copied to a temp file, and in test mode a watermarked copy is
 * written to a second temp file. That copy, or else the original, is stored with its byte length
 * and an upload audit event is logged. The stored document is then attached to the API request
 * record, and its external id is returned as JSON. Both temp files are deleted in a finally block,
 * whether storing succeeds or throws.
 */
package com.tallara.online.api.v1.comands;

import com.tallara.online.api.v1.json.DocumentJson;
import com.tallara.online.api.v1.json.MessageJson;
import com.tallara.online.domain.ApiRequestType;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.pdf.PdfDocumentService;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;

/**
 * Command to upload a document through the public API
 */
public class UploadDocumentApiCommand extends ApiCommand {
    /**
     * Read once, when it is copied into the temp file.
     */
    private InputStream fileStream;
    private FormDataContentDisposition fileDisposition;
    private PdfDocumentService pdfDocumentService = new PdfDocumentService();

    public UploadDocumentApiCommand(HttpServletRequest httpServletRequest, InputStream fileStream, FormDataContentDisposition fileDisposition) {
        super(httpServletRequest);

        this.fileStream = fileStream;
        this.fileDisposition = fileDisposition;
    }

    @Override
    protected Response runCommand() {
        String fileName = fileDisposition.getFileName();
        // The decision rests on the file name alone, not on the file's content.
        if (FileUtils.isPdfFile(fileName)) {
            return uploadAndRespond();
        } else {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(new MessageJson("Unsupported file type"))
                    .build();
        }
    }

    @Override
    protected ApiRequestType getApiRequestType() {
        return ApiRequestType.UPLOAD_DOCUMENT;
    }

    private Response uploadAndRespond() {
        File file = null;
        File fileWithWatermarks = null;
        try {
            // Save to a temporary file
            file = FileUtils.copyToTempFile(fileStream);
            // Add watermarks if in the test mode
            if (isTestMode()) {
                fileWithWatermarks = FileUtils.createTempFile();
                pdfDocumentService.addWatermarksToDocument(file, fileWithWatermarks);
            } else {
                // Outside test mode both variables point to the same file, so the stored document
                // is the uploaded bytes unchanged.
                fileWithWatermarks = file;
            }

            // Stores the watermarked copy when one was made, under the client's original file
            // name.
            Document document = storeDocument(fileDisposition.getFileName(), fileWithWatermarks, getUser());
            getApiRequest().setDocument(document);
            return Response.ok(new DocumentJson(document.getExternalId())).build();
        } finally {
            // Delete the temporary files
            FileUtils.deleteTempFile(file);
            FileUtils.deleteTempFile(fileWithWatermarks);
        }
    }

    /**
     * Passes the file's length as the content size, and logs the audit event only after the save
     * returns. Any IOException is wrapped in an unchecked exception, and the stream is closed on
     * every path.
     */
    private static Document storeDocument(String fileName, File file, User user) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

            DocumentService documentService = new DocumentService();
            Document document = documentService.saveUploadedDocument(fileName, inputStream, file.length(),
                    null, null, ListItemType.DOCUMENT, user);

            // Log event
            new AuditDocumentService().uploadDocumentEvent(user, document);

            return document;
        } catch (IOException e) {
            throw new RuntimeException("Failed to save uploaded file in database", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
