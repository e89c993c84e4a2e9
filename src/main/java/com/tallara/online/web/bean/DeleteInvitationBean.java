/*
 * Deletes one invitation of a document, identified by both external ids that the page sets. The
 * service is given the current user and returns the deleted invitation or null. Only a non-null
 * result writes the audit event, removes the invitation from the list model and refreshes the
 * list.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Invitation;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "deleteInvitationBean")
@ViewScoped
public class DeleteInvitationBean {

    private String documentExtId;
    private String invitationExtId;

    private InvitationService invitationService = new InvitationService();
    private AuditDocumentService auditDocumentService = new AuditDocumentService();

    public String getDocumentExtId() {
        return documentExtId;
    }

    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = documentExtId;
    }

    public String getInvitationExtId() {
        return invitationExtId;
    }

    public void setInvitationExtId(String invitationExtId) {
        this.invitationExtId = invitationExtId;
    }

    public void delete() {
        Invitation deletedInvitation = invitationService.deleteInvitation(invitationExtId, documentExtId, UserData.user());
        // A null result leaves the audit log and the list untouched, and no message is shown.
        if (deletedInvitation != null) {
            auditDocumentService.deleteInvitationEvent(UserData.user(), deletedInvitation);

            ListBean listBean = ListBean.getCurrentInstance();
            listBean.getListModel().deleteInvitation(documentExtId, invitationExtId);
            listBean.update();
        }
    }
}
