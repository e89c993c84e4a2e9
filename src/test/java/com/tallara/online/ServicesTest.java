/*
 * Exercises the service layer directly rather than through HTTP: password hashing and log-in,
 * trial and pro rights with the free upload quota, folder deletion, and invitation access codes.
 * Each test signs up a fresh user with its own e-mail address, so the tests can share the database
 * of WebAppTestBase without clashing. The @Before and @After hooks put a fresh UserData into the
 * thread and remove it again. logInNewUser replaces that UserData with one logged in as the new
 * user, because the services read the acting user from the thread. Documents come from
 * addDocument, which uploads a tiny byte stream through DocumentService.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.dto.AccessCodeVerificationDto;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.FolderService;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserRightsService;
import com.tallara.online.service.UserService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.DateUtils;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.PasswordUtils;
import com.tallara.online.utils.TransactionCallback;

import java.io.ByteArrayInputStream;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 3: the rules of the domain and service types the jobs rest on, through the services on the H2 database.
 */
public class ServicesTest extends WebAppTestBase {

    /**
     * The application's own message bundle; inviteSignersForDocument takes it to build the
     * invitation e-mails.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tallara.online.messages");

    /**
     * Gives every test a thread-bound UserData before any service call, so services that read it
     * find one even before a user logs in.
     */
    @Before
    public void setUpThread() {
        UserData.saveInThread(new UserData());
    }

    /**
     * Removes the thread-bound UserData so a later test on the same thread does not inherit this
     * test's login.
     */
    @After
    public void tearDownThread() {
        UserData.removeFromThread();
    }

    @Test
    public void passwordHashIsSaltedAndVerifiesOnlyItsPassword() {
        String hash = PasswordUtils.createHash("secret1");
        // Two hashes of the same password must differ, which shows that each hash carries its own
        // salt; validatePassword still accepts the right password against either one.
        assertNotEquals(hash, PasswordUtils.createHash("secret1"));
        assertTrue(PasswordUtils.validatePassword("secret1", hash));
        assertFalse(PasswordUtils.validatePassword("secret2", hash));

        User user = logInNewUser("services-hash@example.com");
        // The stored hash must not contain the plain password. logIn returns the matching user for
        // the right password and null for a wrong one.
        assertFalse(user.getPasswordHash().contains("secret1"));
        assertEquals(user.getExternalId(), new UserService().logIn("services-hash@example.com", "secret1").getExternalId());
        assertNull(new UserService().logIn("services-hash@example.com", "secret2"));
    }

    @Test
    public void trialAndProGiveRightsAndFreeUploadsAreCounted() {
        // A fresh sign-up counts as trial, so template upload is allowed.
        User user = logInNewUser("services-rights@example.com");
        assertTrue(user.isProOrTrial());
        assertTrue(new UserRightsService().canUploadTemplate(user));

        final int id = user.getId();
        // Edits the user in its own committed transaction through the EntityManager. The user is
        // then reloaded by external id because the local object does not see the change.
        new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager em) {
                // The trial end is moved with DateUtils.addDays(-1); the asserts below expect the
                // user to be neither pro nor trial afterwards.
                em.find(User.class, id).setTrialTill(DateUtils.addDays(-1));
                return null;
            }
        }.execute();
        user = new UserService().getUser(user.getExternalId());
        assertFalse(user.isProOrTrial());
        assertFalse(new UserRightsService().canUploadTemplate(user));
        // Without pro or trial, uploads are limited by the number of recorded upload audit events.
        // Each loop pass checks canUpload and then records one event. With a limit of 3, the
        // checks pass at 0, 1 and 2 events, and the check after the loop fails at 3.
        Document document = addDocument(user, null);
        for (int i = 0; i < DigiProperties.getFreeMaxUploadCount(); i++) {
            assertTrue(new UserRightsService().canUpload(user));
            new AuditDocumentService().uploadDocumentEvent(user, document);
        }
        assertFalse(new UserRightsService().canUpload(user));

        // switchToPro returns true on success. After the reload, pro status lifts the quota even
        // though the recorded events remain.
        assertTrue(new UserService().switchToPro(user.getExternalId()));
        user = new UserService().getUser(user.getExternalId());
        assertTrue(user.isProOrTrial());
        assertTrue(new UserRightsService().canUpload(user));
    }

    @Test
    public void deletedFolderTakesItsSubFoldersAndLeavesItsDocumentsAtTheTop() {
        final User user = logInNewUser("services-folders@example.com");
        FolderService folderService = new FolderService();
        // Builds a parent folder with one child folder that holds a document. Both are document
        // folders, so the template folder list stays empty.
        Folder parent = folderService.createFolder("Contracts", null, ListItemType.DOCUMENT, user);
        Folder child = folderService.createFolder("2026", parent.getExternalId(), ListItemType.DOCUMENT, user);
        Document document = addDocument(user, child.getExternalId());
        assertEquals(2, folderService.getAllDocumentFolders(user).size());
        assertTrue(folderService.getAllTemplateFolders(user).isEmpty());

        // Deleting the parent must also remove the child and the document's folder mapping. The
        // document itself must stay reachable by id, now outside any folder.
        folderService.deleteFolder(parent.getExternalId(), user);
        assertTrue(folderService.getAllDocumentFolders(user).isEmpty());
        // Runs in a transaction because DocumentToFolder.findAllMappings needs an EntityManager.
        assertTrue(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(EntityManager em) {
                return DocumentToFolder.findAllMappings(em, user).isEmpty();
            }
        }.execute());
        assertNotNull(new DocumentService().getDocument(document.getExternalId(), user));
    }

    @Test
    public void invitationAccessCodeLetsInOnlyWithTheRightCode() {
        User user = logInNewUser("services-invite@example.com");
        Document document = addDocument(user, null);
        SignatureRequestDto.DocumentDto documentDto = new SignatureRequestDto.DocumentDto(document.getExternalId());
        // The access code is passed already hashed with PasswordUtils, while verifyAccessCode
        // below is given the plain code.
        documentDto.addSigner(new SignatureRequestDto.SignerDto("services-signer@example.com", null,
                PasswordUtils.createHash("4711")));
        InvitationService invitationService = new InvitationService();
        // Only one signer is invited, so the first element of the returned invitations is that
        // signer's.
        Invitation invitation = invitationService.inviteSignersForDocument(documentDto, user, baseUrl(), BUNDLE)
                .iterator().next();

        AccessCodeVerificationDto wrong = invitationService.verifyAccessCode(document.getExternalId(),
                invitation.getExternalId(), "1234");
        // A wrong code yields the error key accessCode.invalid and no document. The right code
        // yields no error and the invited document.
        assertEquals("accessCode.invalid", wrong.getErrorMessage().getTextKey());
        assertNull(wrong.getDocument());
        AccessCodeVerificationDto right = invitationService.verifyAccessCode(document.getExternalId(),
                invitation.getExternalId(), "4711");
        assertNull(right.getErrorMessage());
        assertEquals(document.getExternalId(), right.getDocument().getExternalId());
    }

    /**
     * Signs up with the fixed password secret1, then logs in on a new thread-bound UserData that
     * the services use as the acting user.
     */
    private static User logInNewUser(String email) {
        User user = signUpUser(email, "secret1");
        UserData.saveInThread(new UserData());
        UserData.logIn(user);
        return user;
    }

    private static Document addDocument(User user, String folderExtId) {
        // The bytes only start like a PDF header. A null folder id puts the document at the top
        // level.
        byte[] pdf = "%PDF-1.4 test".getBytes();
        return new DocumentService().saveUploadedDocument("test.pdf", new ByteArrayInputStream(pdf), pdf.length, null,
                folderExtId, ListItemType.DOCUMENT, user);
    }
}
