/*
 * ListBean subclass for the document list. It loads the user's documents and document folders
 * through the services. The open folder id and the active filter are kept in UserData rather than
 * in this view-scoped bean. setDocumentFilter stores a new filter and calls update, so the
 * displayed items are recomputed through findDisplayedItems.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.ListItem;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.RedirectSignType;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "documentListBean")
@ViewScoped
public class DocumentListBean extends ListBean {

    private DocumentService documentService = new DocumentService();

    @Override
    protected ListItemType getListItemType() {
        return ListItemType.DOCUMENT;
    }

    @Override
    protected List<Document> loadDocuments() {
        return documentService.getAllDocuments(UserData.user());
    }

    @Override
    protected List<Folder> loadFolders() {
        return folderService.getAllDocumentFolders(UserData.user());
    }

    @Override
    public String getCurrentFolderId() {
        return UserData.getInstance().getDocumentFolderId();
    }

    @Override
    public void setCurrentFolderId(String folderExtId) {
        UserData.getInstance().setDocumentFolderId(folderExtId);
    }

    @Override
    public RedirectSignType getRedirectTo() {
        return RedirectSignType.DOCUMENT_LIST;
    }

    @Override
    protected List<ListItem> findDisplayedItems() {
        User user = UserData.user();
        UserData userData = UserData.getInstance();
        ListModel listModel = getListModel();

        switch (userData.getDocumentFilter()) {
            case ALL:
                return listModel.getItemsForFolder(getCurrentFolderId(), getSearch());

            case WAITING_FOR_ME:
                return listModel.getWaitingForMeDocuments(user, getSearch());

            case WAITING_FOR_OTHERS:
                return listModel.getWaitingForOthersDocuments(user, getSearch());

            case SIGNED:
                return listModel.getSignedDocuments(getSearch());
        }

        // Reached only for an enum constant that has no case above; a null filter throws in the
        // switch instead.
        return null;
    }

    public void setDocumentFilter(DocumentFilter documentFilter) {
        UserData userData = UserData.getInstance();
        userData.setDocumentFilter(documentFilter);
        update();
    }
}
