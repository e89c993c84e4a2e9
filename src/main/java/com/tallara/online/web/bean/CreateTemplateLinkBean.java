/*
 * Builds a template link for the document whose external id the page sets, from the application
 * root URL and the current user. Links are cached per document id for the view, so TemplateService
 * is called again for an id only while its cached link is null.
 */
package com.tallara.online.web.bean;

import com.tallara.online.service.TemplateService;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "createTemplateLinkBean")
@ViewScoped
public class CreateTemplateLinkBean {

    private String documentExtId;
    private Map<String, String> linkMap = new HashMap<>();

    public String getLink() {
        String link = linkMap.get(documentExtId);
        if (link == null) {
            link = new TemplateService().createLink(WebUtils.getApplicationRootUrl(), UserData.user(), documentExtId);
            linkMap.put(documentExtId, link);
        }
        return link;
    }

    public String getDocumentExtId() {
        return documentExtId;
    }

    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = documentExtId;
    }
}
