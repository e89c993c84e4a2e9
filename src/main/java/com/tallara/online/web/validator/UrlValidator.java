/*
 * A JSF validator accepts blank values and rejects any other value unless it begins with "http" in
 * any case and java.net.URL can parse it. Both failure paths go through throwInvalidUrl, which
 * raises a common.url.invalidFormat error keyed to the component id.
 */
package com.tallara.online.web.validator;

import com.tallara.online.service.Message;
import com.tallara.online.utils.JsfUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.apache.commons.lang3.StringUtils;

@FacesValidator("urlValidator")
public class UrlValidator implements Validator {
    @Override
    public void validate(FacesContext fc, UIComponent component, Object object) throws ValidatorException {
        if(object == null || StringUtils.isBlank(object.toString())) {
            return;
        }
            
        try {
            String urlStr = object.toString();
            // only allow web url
            if(!urlStr.toLowerCase().startsWith("http") && !urlStr.toLowerCase().startsWith("https")) {
                throwInvalidUrl(component);
            }
            new URL(urlStr);
        } catch (MalformedURLException ex) {
            throwInvalidUrl(component);
        } 
    }

    /**
     * Always throws, so code after a call to it never runs.
     */
    private static void throwInvalidUrl(UIComponent component) {
        throw new ValidatorException(JsfUtils.toFacesMessage(Message.error(component.getId(), "common.url.invalidFormat")));
    }
    
    
    public String getValidatorId() {
        return "urlValidator";
    }
}
