/*
 * Manages a user's document and template folders, each operation in its own TransactionCallback
 * transaction. Listing and creation use a template flag set by the entry point called or by the
 * ListItemType passed. Deletion walks the folder tree depth-first, unlinks the documents found in
 * each folder and marks the folders DELETED, leaving their rows in place.
 */
package com.tallara.online.service;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.FolderStatus;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.utils.TransactionCallback;

import java.util.List;

import javax.persistence.EntityManager;

public class FolderService {

    public List<Folder> getAllDocumentFolders(User user) {
        return findAllFolders(false, user);
    }

    public List<Folder> getAllTemplateFolders(User user) {
        return findAllFolders(true, user);
    }

    private List<Folder> findAllFolders(final boolean isTemplate, final User user) {
        return (List<Folder>) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return Folder.findAllFolders(em, isTemplate, user);
            }
        }.execute();
    }

    /**
     * Creates a document or template folder, inside the parent folder when one is given.
     */
    public Folder createFolder(final String name, final String parentExtId, final ListItemType type, final User user) {
        return (Folder) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Folder folder = new Folder();
                folder.setName(name);
                folder.setAuthor(user);
                folder.setStatus(FolderStatus.NEW);
                // Only ListItemType.TEMPLATE gives a template folder; any other type, null
                // included, gives a document folder.
                folder.setTemplate(type == ListItemType.TEMPLATE);
                // Without a parent id the folder sits at the top level; the parent is looked up by
                // id together with this user as author.
                if (parentExtId != null) {
                    folder.setParent(Folder.findByIdAndAuthor(em, parentExtId, user));
                }
                em.persist(folder);
                return folder;
            }
        }.execute();
    }

    /**
     * Marks the folder and its sub-folders deleted; the documents in them go back to the top level.
     *
     * @return the deleted folder (never null)
     */
    public Folder deleteFolder(final String folderExtId, final User user) {
        return (Folder) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                Folder folder = Folder.findByIdAndAuthor(em, folderExtId, user);
                // An unknown id and a folder of another author both end here, so the method never
                // returns null.
                if (folder == null) {
                    throw new IllegalArgumentException("Folder " + folderExtId + " not found");
                }
                deleteFolder(em, folder, user);
                return folder;
            }
        }.execute();
    }

    /**
     * Children are handled before the folder itself: for A containing B containing C the order is
     * C, B, A. Each level unlinks its documents before it is marked DELETED.
     */
    private static void deleteFolder(EntityManager em, Folder folder, User user) {
        for (Folder child : folder.getChildren()) {
            deleteFolder(em, child, user);
        }
        for (Document document : Document.getDocumentsInFolder(em, folder.getExternalId(), user)) {
            DocumentToFolder.deleteMapping(em, document, user);
        }
        folder.setStatus(FolderStatus.DELETED);
    }
}
