/*
 * Looks up the audit events of one document, whose external id the page sets through
 * setDocumentExtId. Each non-null result is cached per id for the life of the view, so repeated
 * getter calls from the page reuse it instead of asking AuditEventService again.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.AuditEvent;
import com.tallara.online.service.audit.AuditEventService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "auditBean")
@ViewScoped
public class AuditBean {

    private String documentExtId;
    private Map<String, List<AuditEvent>> auditEventMap = new HashMap<>();

    public List<AuditEvent> getDocumentAuditEvents() {
        // With no id set, the page gets null rather than an empty list.
        if (documentExtId == null) {
            return null;
        }

        List<AuditEvent> auditEvents = auditEventMap.get(documentExtId);
        if (auditEvents == null) {
            auditEvents = new AuditEventService().getDocumentAuditEvents(documentExtId);
            auditEventMap.put(documentExtId, auditEvents);
        }
        return auditEvents;
    }

    public String getDocumentExtId() {
        return documentExtId;
    }

    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = documentExtId;
    }
}
