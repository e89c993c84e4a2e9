/*
 * Deletes the document whose external id the page sets, records an audit event for it and removes
 * it from the current list. The service call comes first because it returns the Document that both
 * the audit entry and the list model update need.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "deleteDocumentBean")
@ViewScoped
public class DeleteDocumentBean {

    private String documentExtId;
    private DocumentService documentService = new DocumentService();
    private AuditDocumentService auditDocumentService = new AuditDocumentService();

    public String getDocumentExtId() {
        return documentExtId;
    }

    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = documentExtId;
    }

    public void delete() {
        Document document = documentService.deleteDocument(documentExtId, UserData.user());

        auditDocumentService.deleteDocumentEvent(UserData.user(), document);

        ListBean listBean = ListBean.getCurrentInstance();
        listBean.getListModel().deleteDocument(document.getExternalId());
        listBean.update();
    }
}
