/*
 * Deletes a folder by external id for the current user and removes it from the model of the
 * current list bean. isFolderEmpty answers from that in-memory list model rather than from the
 * service, and lets the page check emptiness before it calls delete.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Folder;
import com.tallara.online.service.FolderService;
import com.tallara.online.service.UserData;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "deleteFolderBean")
@ViewScoped
public class DeleteFolderBean {

    private String folderExtId;
    private FolderService folderService = new FolderService();

    public String getFolderExtId() {
        return folderExtId;
    }

    public void setFolderExtId(String folderExtId) {
        this.folderExtId = folderExtId;
    }

    public boolean isFolderEmpty() {
        ListBean listBean = ListBean.getCurrentInstance();
        return listBean.getListModel().isFolderEmpty(folderExtId);
    }

    public void delete() {
        Folder folder = folderService.deleteFolder(folderExtId, UserData.user());

        ListBean listBean = ListBean.getCurrentInstance();
        listBean.getListModel().deleteFolder(folder.getExternalId());
        listBean.update();
    }
}
