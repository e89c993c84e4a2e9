/*
 * Helpers that sort a user's documents by signing state, build a status label from those states,
 * copy a document's content into a temporary file and parse rectangle strings. The three list
 * filters share the private DocumentFilter template: each supplies an accepts test, and filter
 * keeps the matching documents in input order. A document counts as signed when its status is
 * SIGNED and no invitation is OPEN. OPEN invitations are split into waiting for me and waiting for
 * others by comparing the signer id with the user's id.
 */
package com.tallara.online.utils;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentStatus;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.ListItem;
import com.tallara.online.domain.User;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class DocumentUtils {

    public static List<ListItem> getSignedDocuments(List<Document> documents) {
        return new DocumentFilter() {

            @Override
            protected boolean accepts(Document document) {
                return isFullySigned(document);
            }
        }.filter(documents);
    }

    public static List<ListItem> getWaitingForMeDocuments(List<Document> documents, final User user) {
        return new DocumentFilter() {

            @Override
            protected boolean accepts(Document document) {
                return hasOpenInvitationsForUser(document, user);
            }
        }.filter(documents);
    }

    /**
     * A document can appear in this list and in the waiting-for-me list at once, when the user and
     * someone else both hold OPEN invitations.
     */
    public static List<ListItem> getWaitingForOthersDocuments(List<Document> documents, final User user) {
        return new DocumentFilter() {

            @Override
            protected boolean accepts(Document document) {
                return hasOpenInvitationsForOtherUsers(document, user);
            }
        }.filter(documents);
    }

    /**
     * Label for the current session user. The signed label comes first, else waiting for me;
     * waiting for others is then appended after a comma when another signer is still open. If none
     * of these apply, the result is the empty string.
     */
    public static String getDocumentStatusMessage(Document document) {
        String message = "";
        if (isFullySigned(document)) {
            message = WebUtils.getMessage("documentList.signedDocument");
        } else if (hasOpenInvitationsForUser(document, UserData.user())) {
            message = WebUtils.getMessage("documentList.waitingForMeDocument");
        }
        if (hasOpenInvitationsForOtherUsers(document, UserData.user())) {
            // Adds the separator only when a first label exists, giving for example waiting for
            // me, waiting for others; an empty message stays empty.
            message = message + (StringUtils.isEmpty(message) ? message : ", ");
            message = message + WebUtils.getMessage("documentList.waitingForOthersDocument");
        }
        return message;
    }

    /**
     * A SIGNED document still counts as unsigned while any invitation is OPEN, and a SIGNED
     * document with no invitations counts as signed.
     */
    private static boolean isFullySigned(Document document) {
        if (document.getStatus() == DocumentStatus.SIGNED) {
            boolean closed = true;
            for (Invitation invitation : document.getInvitations()) {
                if (invitation.getStatus() == InvitationStatus.OPEN) {
                    closed = false;
                    break;
                }
            }
            if (closed) {
                return true;
            }
        }
        return false;
    }

    private static abstract class DocumentFilter {

        public final List<ListItem> filter(List<Document> documents) {
            List<ListItem> result = new ArrayList<ListItem>();
            for (Document document : documents) {
                if (accepts(document)) {
                    // This add works because Document is a ListItem, which lets the filters return
                    // a List<ListItem>.
                    result.add(document);
                }
            }
            return result;
        }

        protected abstract boolean accepts(Document document);
    }

    /**
     * Writes the document's stored content into a new temp file and returns that file; the caller
     * owns it. The content is fetched for the current user and the access code hash held for this
     * document id. If the service returns null, or a runtime failure occurs, the temp file is
     * removed and the exception propagates.
     */
    public static File loadDocumentInTempFile(String documentId) {
        FileOutputStream fileOutputStream = null;
        File tempFile = null;
        try {
            User user = UserData.user();
            String accessCodeHash = UserData.getAccessCodeHash(documentId);
            tempFile = FileUtils.createTempFile();
            fileOutputStream = new FileOutputStream(tempFile);
            DocumentService documentService = new DocumentService();
            Document freshDocument = documentService.copyDocumentToStream(documentId, fileOutputStream, user, accessCodeHash);
            if (freshDocument == null) {
                throw new RuntimeException(String.format("Failed to find document %s for user %d", documentId, user.getId()));
            }
            return tempFile;
        } catch (FileNotFoundException ex) {
            FileUtils.deleteTempFile(tempFile);
            throw new RuntimeException("Failed to copy document content to temporary file", ex);
        } catch (RuntimeException ex) {
            FileUtils.deleteTempFile(tempFile);
            throw ex;
        } finally {
            // Runs before the method returns on every path, so the file's content is written out
            // before the caller reads it.
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Matches by signer email using exact equals, so a difference in letter case counts as not
     * invited; an invitation of any status counts here.
     */
    public static boolean isUserInvited(Document document, User user) {
        for (Invitation invitation : document.getInvitations()) {
            if (invitation.getSigner().getEmail().equals(user.getEmail())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasOpenInvitationsForUser(Document document, User user) {
        for (Invitation invitation : document.getInvitations()) {
            // Matches by signer id rather than by email, and only for OPEN invitations.
            if (invitation.getStatus() == InvitationStatus.OPEN && invitation.getSigner().getId() == user.getId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOpenInvitationsForOtherUsers(Document document, User user) {
        for (Invitation invitation : document.getInvitations()) {
            if (invitation.getStatus() == InvitationStatus.OPEN && invitation.getSigner().getId() != user.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example 10,700,200,720 gives [10, 700, 200, 720]. A space or an empty part between
     * commas makes Integer.valueOf throw NumberFormatException, and a null string throws
     * NullPointerException.
     */
    public static Integer[] convertToArray(String rectangle) {
        String[] splitted = rectangle.split(",");
        Integer[] array = new Integer[splitted.length];
        for (int i = 0; i < splitted.length; i++) {
            array[i] = Integer.valueOf(splitted[i]);
        }
        return array;
    }
}
