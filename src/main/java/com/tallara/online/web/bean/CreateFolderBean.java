/*
 * Creates a folder from the name typed on the page, inside the folder that is currently open in
 * the list bean. The folder takes that list's item type, so it belongs to the same kind of list.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Folder;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.service.FolderService;
import com.tallara.online.service.UserData;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;

@ManagedBean(name = "createFolderBean")
@RequestScoped
public class CreateFolderBean {

    private String folderName;
    private FolderService folderService = new FolderService();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void createFolder() {
        ListBean listBean = ListBean.getCurrentInstance();
        ListItemType listItemType = listBean.getListItemType();
        String parentFolderId = listBean.getCurrentFolderId();

        Folder folder = folderService.createFolder(folderName, parentFolderId, listItemType, UserData.user());
        // The new folder is also added to the list model under its parent, and update() then
        // refreshes the list view.
        listBean.getListModel().addFolder(folder, parentFolderId);
        listBean.update();
    }
}
