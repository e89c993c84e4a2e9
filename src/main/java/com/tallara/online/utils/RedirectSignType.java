/*
 * Maps each post-signing redirect choice to the view name that WebUtils.buildSignDocumentUrl puts
 * into the URL's redirectTo parameter.
 */
package com.tallara.online.utils;

public enum RedirectSignType {

    DEMO_DOCUMENT("signUp.xhtml"),
    DOCUMENT_LIST("documentList.xhtml"),
    TEMPLATE_LIST("templateList.xhtml"),
    SIGNING_COMPLETED("signingCompleted");

    private final String view;

    RedirectSignType(String view){
        this.view = view;
    }

    public final String getView(){
        return this.view;
    }
}
