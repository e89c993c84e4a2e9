/*
 * Handles document and template uploads from a PrimeFaces upload event and turns each accepted
 * file into a stored document in the user's current folder. A rights check comes first:
 * uploadDocument checks the upload count and uploadTemplate checks template rights. processUpload
 * then validates the file type and size, copies the upload to a temp file and converts it to PDF
 * by type. saveDocument stores it with a first-page image and an audit event, and the result is
 * added to the ListBean's list model and displayed. Every failure is shown to the user as a
 * localized message built from the key constants, and both temp files are removed at the end.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.pdf.ImageToPdfService;
import com.tallara.online.pdf.OfficeToPdfService;
import com.tallara.online.pdf.PdfDocumentService;
import com.tallara.online.pdf.WordToPdfService;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserRightsService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.faces.bean.ManagedBean;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

@ManagedBean
public class UploadDocumentBean {

    private static final Logger log = Logger.getLogger(UploadDocumentBean.class);

    /**
     * The size check is a strict greater-than against 30 times FileUtils.ONE_MB, so a file of
     * exactly this size is accepted.
     */
    private static final int FILE_SIZE_LIMIT = 30 * FileUtils.ONE_MB;

    private static final String MAX_DOCUMENT_NUMBER_EXCEEDED_SUMMARY_KEY = "upload.maxDocumentNumberExceeded";

    private static final String UPGRADE_TO_PRO_TEXT_KEY = "upload.upgradeToPro";

    private static final String GENERAL_ERROR_SUMMARY_KEY = "upload.generalError";

    private static final String INVALID_FILE_SIZE_SUMMARY_KEY = "upload.invalidFileSize";

    private static final String INVALID_FILE_TYPE_SUMMARY_KEY = "upload.invalidFileType";

    private static final String FILE_INFO_TEXT_KEY = "upload.fileInfo";

    private static final String PRO_FEATURE = "common.proFeature";
    
    private static final String UPGRADE_TO_PRO = "common.upgradeToPro";

    private UserRightsService userRightsService = new UserRightsService();

    private DocumentService documentService = new DocumentService();

    private PdfDocumentService pdfDocumentService = new PdfDocumentService();

    private WordToPdfService wordToPdfService = new WordToPdfService();

    private OfficeToPdfService officeToPdfService = new OfficeToPdfService();

    private ImageToPdfService imageToPdfService = new ImageToPdfService();

    private AuditDocumentService auditDocumentService = new AuditDocumentService();

    /**
     * On refusal the configured free upload count is passed as a message parameter so the user
     * sees the limit, and nothing is processed.
     */
    public void uploadDocument(FileUploadEvent event) {
        User user = UserData.user();
        if (!userRightsService.canUpload(user)) {
            int freeMaxUploadCount = DigiProperties.getFreeMaxUploadCount();
            JsfUtils.showError(null, MAX_DOCUMENT_NUMBER_EXCEEDED_SUMMARY_KEY,
                    UPGRADE_TO_PRO_TEXT_KEY, freeMaxUploadCount);
            log.error(String.format("User %s exceeded number of allowed uploads", user.getId()));
            return;
        }
        processUpload(event, user);
    }

    /**
     * Template uploads use the same pipeline as documents; only the rights check and the shown
     * message differ.
     */
    public void uploadTemplate(FileUploadEvent event) {
        User user = UserData.user();
        if (!userRightsService.canUploadTemplate(user)) {
            JsfUtils.showError(null, PRO_FEATURE, UPGRADE_TO_PRO);
            log.error(String.format("User %s is not allowed to upload templates", user.getId()));
            return;
        }
        processUpload(event, user);
    }

    /**
     * Validation runs before any file is written, so rejected uploads leave no temp files. Any
     * exception from copying, converting, saving or updating the list is caught here and shown as
     * one general error naming the file and its size.
     */
    private void processUpload(FileUploadEvent event, User user) {
        UploadedFile uploadedFile = event.getFile();
        String fileName = uploadedFile.getFileName();
        long fileSize = uploadedFile.getSize();
        log.debug(String.format("Uploaded file %s (size %s MB)", fileName,
                FileUtils.getSizeInMb(fileSize)));

        if (!isValidUploadedFile(fileSize, fileName)) {
            return;
        }

        // Both files start as null so the finally block can run whatever step failed; when no
        // conversion applies, both variables refer to the same file.
        File inputFile = null;
        File convertedFile = null;
        try {
            inputFile = copyUploadToTempFile(uploadedFile);
            convertedFile = convertToPdf(fileName, inputFile);
            Document savedDocument = saveDocument(fileName, convertedFile, user);
            // The saved document's image is registered under its external id before the list is
            // updated.
            WebUtils.addDocumentImage(savedDocument.getExternalId(), savedDocument.getImage());
            // The folder id is read again here to place the new item in the list the user is
            // viewing; saveDocument reads the same id for the stored parent.
            ListBean listBean = ListBean.getCurrentInstance();
            String currentFolderId = listBean.getCurrentFolderId();
            listBean.getListModel().addDocument(savedDocument, currentFolderId);
            listBean.update();
        } catch (Exception e) {
            JsfUtils.showError(null, GENERAL_ERROR_SUMMARY_KEY, FILE_INFO_TEXT_KEY, fileName,
                    FileUtils.getSizeInMb(fileSize));
            log.error("Failed to upload file " + fileName, e);
        } finally {
            FileUtils.deleteTempFile(inputFile);
            FileUtils.deleteTempFile(convertedFile);
        }
    }

    /**
     * Type is checked before size, so an unsupported file that is also too large reports only the
     * type error. Both branches show the file name and its size in MB.
     */
    private boolean isValidUploadedFile(long fileSize, String fileName) {
        String fileSizeText = FileUtils.getSizeInMb(fileSize);
        if (!FileUtils.isSupportedFile(fileName)) {
            JsfUtils.showError(null, INVALID_FILE_TYPE_SUMMARY_KEY, FILE_INFO_TEXT_KEY, fileName,
                    fileSizeText);
            log.error(String.format("Failed to upload file: This file type is not supported - %s %s MB",
                    fileName, fileSizeText));
            return false;
        } else if (fileSize > FILE_SIZE_LIMIT) {
            JsfUtils.showError(null, INVALID_FILE_SIZE_SUMMARY_KEY, FILE_INFO_TEXT_KEY, fileName,
                    fileSizeText);
            log.error(String.format("Failed to upload file: File size exceeds limit 30 MB - %s %s MB",
                    fileName, fileSizeText));
            return false;
        }
        return true;
    }

    /**
     * Word is tested before the general Office check, so a name matching both goes to the Word
     * converter. Any other name that passed validation, for example one already in PDF form, is
     * returned unchanged.
     */
    private File convertToPdf(String fileName, File inputFile) {
        File convertedFile;
        if (FileUtils.isWordFile(fileName)) {
            convertedFile = wordToPdfService.convertWordToPdfFile(inputFile);
        } else if (FileUtils.isOfficeFile(fileName)) {
            // Office conversion needs a converter object stored as a servlet context attribute.
            // Without it, the RuntimeException is caught by processUpload and shown as a general
            // error.
            OfficeDocumentConverter converter = (OfficeDocumentConverter)
                    WebUtils.getServletContext().getAttribute(WebUtils.JOD_CONVERTER_ATTRIBUTE);
            if (converter != null) {
                convertedFile = officeToPdfService.convertOfficeToPdfFile(converter, inputFile);
            } else {
                throw new RuntimeException("No jod converter found, conversion from Office to PDF is not possible");
            }
        } else if (FileUtils.isImageFile(fileName)) {
            convertedFile = imageToPdfService.convertImageToPdfFile(inputFile);
        } else {
            convertedFile = inputFile;
        }
        return convertedFile;
    }

    /**
     * The preview image is made from the converted file before it is stored and may be null. The
     * stream is opened only after the folder data is read and is always closed quietly, even when
     * it was never opened. An IOException is rethrown unchecked so processUpload reports it.
     */
    private Document saveDocument(String fileName, File file, User user) {
        FileInputStream documentContent = null;
        try {
            byte[] documentImage = generateFirstPageImage(file, fileName);
            ListBean listBean = ListBean.getCurrentInstance();
            String currentFolderExternalId = listBean.getCurrentFolderId();
            ListItemType parentType = listBean.getListItemType();

            documentContent = new FileInputStream(file);
            long fileLength = file.length();
            Document savedDocument =
                    documentService.saveUploadedDocument(
                            fileName, documentContent, fileLength, documentImage,
                            currentFolderExternalId, parentType, user);
            // The audit event is recorded only after the save returned a document.
            auditDocumentService.uploadDocumentEvent(user, savedDocument);
            return savedDocument;
        } catch (IOException e) {
            throw new RuntimeException("Failed to save uploaded file in database", e);
        } finally {
            IOUtils.closeQuietly(documentContent);
        }
    }

    private static File copyUploadToTempFile(UploadedFile uploadedFile) {
        try {
            InputStream inputStream = uploadedFile.getInputstream();
            return FileUtils.copyToTempFile(inputStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to get input stream from uploaded document", e);
        }
    }

    /**
     * A failed preview is logged and yields null instead of failing the upload, so the document is
     * still saved without an image.
     */
    private byte[] generateFirstPageImage(File document, String fileName) {
        byte[] imageByteArray = null;
        try {
            imageByteArray = pdfDocumentService.getFirstPageImage(document);
        } catch (Exception e) {
            log.error("Failed to generate image for document " + fileName, e);
        }
        return imageByteArray;
    }

}
