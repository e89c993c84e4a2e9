/*
 * Checks an access code entered for a document invitation. init must run first to set the document
 * and invitation ids. verifyAccessCode then asks InvitationService. On failure it shows the
 * returned error and stays on the page. On success it audits the entry, stores the code hash for
 * the document in UserData and redirects to the invitation URL.
 */
package com.tallara.online.web.bean;

import com.tallara.online.dto.AccessCodeVerificationDto;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "enterAccessCodeBean")
@ViewScoped
public class EnterAccessCodeBean {

    private String documentId;
    private String invitationId;
    private String accessCode;

    public void init(String documentId, String invitationId) {
        this.documentId = documentId;
        this.invitationId = invitationId;
    }

    public String verifyAccessCode() {
        InvitationService invitationService = new InvitationService();
        AccessCodeVerificationDto accessCodeVerificationDto = invitationService.verifyAccessCode(documentId, invitationId, accessCode);

        if (accessCodeVerificationDto.getErrorMessage() != null) {
            JsfUtils.showMessage(accessCodeVerificationDto.getErrorMessage());
            // Returning null keeps JSF on the same view, so the error message is displayed there.
            return null;
        }

        AuditDocumentService auditDocumentService = new AuditDocumentService();
        auditDocumentService.enterAccessCode(UserData.user(), accessCodeVerificationDto.getDocument());

        UserData.addAccessCodeHash(documentId, accessCodeVerificationDto.getAccessCodeHash());
        String invitationUrl = WebUtils.buildInvitationUrl(WebUtils.getApplicationRootUrl(), documentId, invitationId);
        JsfUtils.redirectToUrl(invitationUrl);
        // Navigation is done by the redirect above, so no outcome is returned.
        return null;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
}
