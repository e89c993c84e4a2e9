/*
 * Fills the shared list page with templates. The overrides tell ListBean to load the user's
 * templates and template folders and to keep the current folder in UserData under the template
 * folder id. They also send signing redirects back to the template list.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.Folder;
import com.tallara.online.domain.ListItem;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.service.TemplateService;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.RedirectSignType;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "templateListBean")
@ViewScoped
public class TemplateListBean extends ListBean {

    private TemplateService templateService = new TemplateService();

    @Override
    protected ListItemType getListItemType() {
        return ListItemType.TEMPLATE;
    }

    @Override
    protected List<Document> loadDocuments() {
        return templateService.getAllTemplates(UserData.user());
    }

    @Override
    protected List<Folder> loadFolders() {
        return folderService.getAllTemplateFolders(UserData.user());
    }

    @Override
    public String getCurrentFolderId() {
        return UserData.getInstance().getTemplateFolderId();
    }

    @Override
    public void setCurrentFolderId(String folderExtId) {
        UserData.getInstance().setTemplateFolderId(folderExtId);
    }

    @Override
    public RedirectSignType getRedirectTo() {
        return RedirectSignType.TEMPLATE_LIST;
    }

    @Override
    protected List<ListItem> findDisplayedItems() {
        // Narrows the list model to the items of the current folder that match the search text.
        return getListModel().getItemsForFolder(getCurrentFolderId(), getSearch());
    }
}
