/*
 * Subclasses supply the documents, folders, current folder and the rule for picking items. This
 * base builds one ListModel per bean on first use. Navigation, search and rename change the state
 * and then call update(), which recomputes displayedItems through findDisplayedItems().
 * getDisplayedItems() computes them lazily the first time it is called.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentToFolder;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.ListItem;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.FolderService;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.RedirectSignType;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.utils.WebUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

/**
 * Base of the document and template list views: the model of the user's documents and folders,
 * the current folder, the search and the items displayed.
 */
public abstract class ListBean {

    protected FolderService folderService = new FolderService();

    private DocumentService documentService = new DocumentService();

    private ListModel listModel;

    private String search;

    private List<ListItem> displayedItems;

    protected abstract ListItemType getListItemType();

    protected abstract List<Document> loadDocuments();

    protected abstract List<Folder> loadFolders();

    public abstract String getCurrentFolderId();

    public abstract void setCurrentFolderId(String folderExtId);

    public abstract RedirectSignType getRedirectTo();

    protected abstract List<ListItem> findDisplayedItems();

    /**
     * Returns the list bean of the current view.
     */
    public static ListBean getCurrentInstance() {
        // A list bean already in the view map is returned. Otherwise the view id chooses between
        // the template bean and the document bean, which the expression then finds or creates.
        FacesContext context = FacesContext.getCurrentInstance();
        UIViewRoot viewRoot = context.getViewRoot();
        for (Object bean : viewRoot.getViewMap().values()) {
            if (bean instanceof ListBean) {
                return (ListBean) bean;
            }
        }
        boolean templates = ("/" + RedirectSignType.TEMPLATE_LIST.getView()).equals(viewRoot.getViewId());
        String expression = templates ? "#{templateListBean}" : "#{documentListBean}";
        return context.getApplication().evaluateExpressionGet(context, expression, ListBean.class);
    }

    public ListModel getListModel() {
        if (listModel == null) {
            // Built once per bean; later changes go through the model's add and delete calls
            // instead of a reload.
            List<Document> documents = loadDocuments();
            listModel = new ListModel(documents, loadFolders(), loadMappings());

            HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
            // Each loaded document's image is put into the map kept by WebUtils, keyed by the
            // document's external id, and the map is saved back. A synchronized map is created
            // when none exists yet.
            Map<String, byte[]> images = WebUtils.getDocumentImages(request);
            if (images == null) {
                images = Collections.synchronizedMap(new HashMap<String, byte[]>());
            }
            for (Document document : documents) {
                images.put(document.getExternalId(), document.getImage());
            }
            WebUtils.saveDocumentImages(images);
        }
        return listModel;
    }

    private List<DocumentToFolder> loadMappings() {
        return new TransactionCallback<List<DocumentToFolder>>() {
            @Override
            public List<DocumentToFolder> doInTransaction(EntityManager em) {
                // The mappings are those of the logged-in user.
                return DocumentToFolder.findAllMappings(em, UserData.user());
            }
        }.execute();
    }

    /**
     * Recomputes the displayed items.
     */
    public void update() {
        displayedItems = findDisplayedItems();
    }

    public List<ListItem> getDisplayedItems() {
        if (displayedItems == null) {
            update();
        }
        return displayedItems;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        // Each new search recomputes the items at once.
        this.search = search;
        update();
    }

    public String openFolder(String folderExtId) {
        setCurrentFolderId(folderExtId);
        update();
        // A null outcome keeps JSF on the same view.
        return null;
    }

    public String goUp() {
        String folderExtId = getCurrentFolderId();
        // At the root nothing changes. A top-level folder's parent is null, which leads back to
        // the root.
        setCurrentFolderId(folderExtId != null ? getListModel().getParentFolderId(folderExtId) : null);
        update();
        return null;
    }

    public void renameDocument(String documentExtId, String newName) {
        // The new name is trimmed before saving. The document cached in the model then gets the
        // saved name and update time, so the list shows the rename without reloading.
        Document renamed = documentService.renameDocument(documentExtId, newName != null ? newName.trim() : null, UserData.user());
        Document document = getListModel().getDocument(documentExtId);
        if (renamed != null && document != null) {
            document.setName(renamed.getName());
            document.setUpdated(renamed.getUpdated());
        }
        update();
    }
}
