package com.tallara.online.service;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListService {

	/**
	 * Groups documents by the external id of the folder they are linked to. Documents linked to no
	 * listed folder are put under the null key, in input order. Folders with no links get no entry
	 * at all.
	 */
	public Map<String, List<Document>> buildDocumentsTree(List<Document> documents, List<Folder> folders, List<DocumentToFolder> documentToFolders) {

		// Interim hashmap
		Map<Integer, Document> docIdDocument = new LinkedHashMap<Integer, Document>();
		for (Document doc : documents) {
			docIdDocument.put(doc.getId(), doc);
		}

		// Interim hashmap
		Map<Integer, List<Integer>> documentToFolderIdTree = new HashMap<Integer, List<Integer>>();
		for (DocumentToFolder documentToFolder : documentToFolders) {
			int folderId = documentToFolder.getFolderId();
			int docId = documentToFolder.getDocumentId();
			List<Integer> documentIdList = documentToFolderIdTree.get(folderId);
			if (documentIdList == null) {
				documentIdList = new ArrayList<Integer>();
				documentToFolderIdTree.put(folderId, documentIdList);
			}
			documentIdList.add(docId);
		}

		// Main data
		Map<String, List<Document>> documentsTree = new HashMap<String, List<Document>>();
		for (Folder folder : folders) {
			List<Integer> documentIdList = documentToFolderIdTree.get(folder.getId());
			if (documentIdList == null) continue;

			List<Document> folderDocumentList = new ArrayList<Document>();
			documentsTree.put(folder.getExternalId(), folderDocumentList);
			for (Integer docId : documentIdList) {
				// Removing the document means it lands in one folder only: the first folder in the
				// list that links to it. It also keeps it out of the null-key list. Link ids with
				// no matching document are skipped.
				Document doc = docIdDocument.remove(docId);
				if (doc != null) {
					folderDocumentList.add(doc);
				}
			}
			// Sort documents
			Collections.sort(folderDocumentList);
		}

		// Now the remaining (in root folder) documents
		documentsTree.put(null, new ArrayList<Document>(docIdDocument.values()));

		return documentsTree;
	}

	/**
	 * Keys are the parent's external id, or null for folders without a parent. Children keep input
	 * order.
	 */
	public Map<String, List<Folder>> buildFoldersTree(List<Folder> folders) {
		Map<String, List<Folder>> foldersTree = new HashMap<String, List<Folder>>();
		for (Folder folder : folders) {
			Folder parent = folder.getParent();
			String parentExternalId = parent != null ? parent.getExternalId() : null;
			List<Folder> parentFolders = foldersTree.get(parentExternalId);
			if (parentFolders == null) {
				parentFolders = new ArrayList<Folder>();
				foldersTree.put(parentExternalId, parentFolders);
			}
			parentFolders.add(folder);
		}
		return foldersTree;
	}

	public Map<String, Folder> buildFoldersMap(List<Folder> folders) {
		Map<String, Folder> foldersMap = new HashMap<String, Folder>();
		for (Folder folder : folders) {
			// If two folders share an external id, the later one wins.
			foldersMap.put(folder.getExternalId(), folder);
		}
		return foldersMap;
	}


}
