/*
 * Keeps a list view's contents in memory after ListService builds the trees once. From then on,
 * the beans' add and delete calls edit these lists in place to follow the database changes. A
 * parent index and a folder map, both keyed by external id, give quick lookups. Queries return new
 * lists, filtered by the search text and sorted by the items' natural order.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.ListItem;
import com.tallara.online.domain.User;
import com.tallara.online.service.ListService;
import com.tallara.online.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The documents and folders of a list view: all documents, the documents of each folder (null: the root)
 * and the sub-folders of each folder, kept up to date by the add and delete calls of the beans.
 */
public class ListModel {

    private final List<Document> documents;
    private final Map<String, List<Document>> documentsTree;
    private final Map<String, List<Folder>> foldersTree;
    private final Map<String, Folder> foldersMap;
    private final Map<String, String> parentFolderIds = new HashMap<String, String>();

    public ListModel(List<Document> documents, List<Folder> folders, List<DocumentToFolder> documentToFolders) {
        ListService listService = new ListService();
        // The document list is copied, so adding or removing here leaves the caller's list as it
        // was.
        this.documents = new ArrayList<Document>(documents);
        this.documentsTree = listService.buildDocumentsTree(documents, folders, documentToFolders);
        this.foldersTree = listService.buildFoldersTree(folders);
        this.foldersMap = listService.buildFoldersMap(folders);
        // The parent index comes from the folder tree: each folder maps to the key of the list it
        // sits in, so top-level folders map to null.
        for (Map.Entry<String, List<Folder>> entry : foldersTree.entrySet()) {
            for (Folder folder : entry.getValue()) {
                parentFolderIds.put(folder.getExternalId(), entry.getKey());
            }
        }
    }

    public List<ListItem> getItemsForFolder(String folderExtId, String search) {
        List<ListItem> items = new ArrayList<ListItem>();
        // Folders are added before documents, and filter then sorts them together.
        items.addAll(get(foldersTree, folderExtId));
        items.addAll(get(documentsTree, folderExtId));
        return filter(items, search);
    }

    public List<ListItem> getWaitingForMeDocuments(User user, String search) {
        return filter(DocumentUtils.getWaitingForMeDocuments(documents, user), search);
    }

    public List<ListItem> getWaitingForOthersDocuments(User user, String search) {
        return filter(DocumentUtils.getWaitingForOthersDocuments(documents, user), search);
    }

    public List<ListItem> getSignedDocuments(String search) {
        return filter(DocumentUtils.getSignedDocuments(documents), search);
    }

    /**
     * A linear search that returns null when no document has this id.
     */
    public Document getDocument(String documentExtId) {
        for (Document document : documents) {
            if (document.getExternalId().equals(documentExtId)) {
                return document;
            }
        }
        return null;
    }

    public Folder getFolder(String folderExtId) {
        return foldersMap.get(folderExtId);
    }

    public String getParentFolderId(String folderExtId) {
        return parentFolderIds.get(folderExtId);
    }

    public void addDocument(Document document, String folderExtId) {
        // New items go to the front of the flat list and of their folder's list.
        documents.add(0, document);
        get(documentsTree, folderExtId).add(0, document);
    }

    public void addFolder(Folder folder, String parentExtId) {
        foldersMap.put(folder.getExternalId(), folder);
        parentFolderIds.put(folder.getExternalId(), parentExtId);
        get(foldersTree, parentExtId).add(0, folder);
    }

    public void addInvitations(String documentExtId, Set<Invitation> invitations) {
        Document document = getDocument(documentExtId);
        if (document != null && invitations != null) {
            for (Invitation invitation : invitations) {
                // Copies with the same external id are removed first, so an updated invitation
                // replaces the old one instead of standing next to it.
                deleteInvitation(documentExtId, invitation.getExternalId());
            }
            // The document is given a new set instead of having its current one changed.
            Set<Invitation> all = new HashSet<Invitation>(document.getInvitations());
            all.addAll(invitations);
            document.setInvitations(all);
        }
    }

    public void deleteDocument(String documentExtId) {
        removeDocument(documents, documentExtId);
        for (List<Document> folderDocuments : documentsTree.values()) {
            removeDocument(folderDocuments, documentExtId);
        }
    }

    /**
     * Removes the folder with its sub-folders; their documents go back to the top level (as FolderService does).
     */
    public void deleteFolder(String folderExtId) {
        // The folder leaves its parent's list and the indexes. Its documents go to the root list,
        // and then its sub-folders are deleted in turn, so their documents also land at the root.
        // Example: deleting folder A, which holds document x and sub-folder B with document y,
        // leaves both x and y at the root.
        List<Folder> parentList = foldersTree.get(parentFolderIds.remove(folderExtId));
        if (parentList != null) {
            parentList.remove(foldersMap.get(folderExtId));
        }
        foldersMap.remove(folderExtId);
        List<Document> folderDocuments = documentsTree.remove(folderExtId);
        if (folderDocuments != null) {
            get(documentsTree, null).addAll(folderDocuments);
        }
        List<Folder> children = foldersTree.remove(folderExtId);
        if (children != null) {
            // A copy is iterated so that the recursive calls cannot disturb the loop.
            for (Folder child : new ArrayList<Folder>(children)) {
                deleteFolder(child.getExternalId());
            }
        }
    }

    public void deleteInvitation(String documentExtId, String invitationExtId) {
        Document document = getDocument(documentExtId);
        if (document != null) {
            Set<Invitation> invitations = new HashSet<Invitation>(document.getInvitations());
            // Every invitation with this id is dropped before the document is given the new set.
            for (Iterator<Invitation> it = invitations.iterator(); it.hasNext(); ) {
                if (it.next().getExternalId().equals(invitationExtId)) {
                    it.remove();
                }
            }
            document.setInvitations(invitations);
        }
    }

    public boolean isFolderEmpty(String folderExtId) {
        return get(foldersTree, folderExtId).isEmpty() && get(documentsTree, folderExtId).isEmpty();
    }

    /**
     * A missing key gets an empty list stored, so callers can add to the result. Reads such as
     * isFolderEmpty therefore add entries too.
     */
    private static <T> List<T> get(Map<String, List<T>> tree, String folderExtId) {
        List<T> list = tree.get(folderExtId);
        if (list == null) {
            list = new ArrayList<T>();
            tree.put(folderExtId, list);
        }
        return list;
    }

    private static void removeDocument(List<Document> list, String documentExtId) {
        // Removes every document with this id, not only the first one.
        for (Iterator<Document> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getExternalId().equals(documentExtId)) {
                it.remove();
            }
        }
    }

    private static List<ListItem> filter(List<? extends ListItem> items, String search) {
        List<ListItem> result = new ArrayList<ListItem>();
        for (ListItem item : items) {
            // A null or blank search keeps every item. Otherwise the trimmed search text must
            // appear in the name, ignoring case.
            if (StringUtils.isBlank(search) || StringUtils.containsIgnoreCase(item.getName(), search.trim())) {
                result.add(item);
            }
        }
        Collections.sort(result);
        return result;
    }
}
