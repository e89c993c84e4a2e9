/*
 * A JSF validator, also exposed to PrimeFaces client-side validation, checks a free-text field
 * holding several email addresses. validate turns the value into a string and hands it to
 * validateEmails. validateEmails uses splitValues to break the text into distinct lowercase
 * addresses, then tests each one with isEmailFormatValid. The first problem found becomes a
 * FacesMessage, which validate throws as a ValidatorException.
 */
package com.tallara.online.web.validator;

import com.tallara.online.service.Message;
import com.tallara.online.utils.JsfUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.validate.ClientValidator;

@FacesValidator("emailsValidator")
public class EmailsValidator implements Validator, ClientValidator {

    public static final String EMAIL_PATTERN = "([^.@]+)(\\.[^.@]+)*@([^.@]+\\.)+([^.@]+)";
    
    private Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);
    
    @Override
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // A null value passes without any message.
        if(value == null) {
            return;
        }
        
        FacesMessage facesMessage;
        if((facesMessage = validateEmails(component.getId(), value.toString())) != null) {
            throw new ValidatorException(facesMessage);
        }
    }

    public FacesMessage validateEmails(String componentId, String emailsStr) {
        List<String> emails;
        
        // Input made only of separators or whitespace splits to an empty list and gets the
        // required message, not the format message.
        if((emails = splitValues(emailsStr)).isEmpty()) {
            return JsfUtils.toFacesMessage(Message.error(componentId, "invitation.emails.requiredMessage"));
        }
        
        // Only the first malformed address is reported, and it is passed as the message argument.
        for(String email : emails) {
            if(!isEmailFormatValid(email)) {
                return JsfUtils.toFacesMessage(Message.error(componentId, "invitation.emails.validatorMessage", new Object[]{email}));
            }
        }
        
        return null;
    }
    
    public boolean isEmailFormatValid(String email) {
        return emailPattern.matcher(email).matches();
    }
    
    public static List<String> splitValues(String emailsStr) {
        if(emailsStr == null) {
            return Collections.emptyList();
        }
        
        Set<String> emails = new LinkedHashSet<String>();
        // Runs of separators yield empty strings, which the blank check below drops.
        String[] emailArray = emailsStr.split("[, :;\n\t\r]");
        for(String email : emailArray) {
            if(StringUtils.isNotBlank(email)) {
                emails.add(email.trim().toLowerCase());
            }
        }
        
        return new ArrayList<String>(emails);
    }
    @Override
    public Map<String, Object> getMetadata() {
        return null;
    }
    @Override
    public String getValidatorId() {
        return "emailsValidator";
    }
    
}
