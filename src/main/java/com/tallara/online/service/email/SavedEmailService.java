/*
 * Stores reusable subject and message pairs per user and email type. Each method wraps its
 * database work in an anonymous TransactionCallback and calls execute. execute supplies the
 * EntityManager passed to doInTransaction. The method parameters are captured as final variables
 * so the callback can read them.
 */
package com.tallara.online.service.email;

import com.tallara.online.domain.SavedEmail;
import com.tallara.online.domain.SavedEmailType;
import com.tallara.online.domain.User;
import com.tallara.online.utils.TransactionCallback;

import java.util.List;

import javax.persistence.EntityManager;

public class SavedEmailService {

    public List<SavedEmail> getSavedEmails(final User user, final SavedEmailType type) {
        TransactionCallback<List<SavedEmail>> action = new TransactionCallback<List<SavedEmail>>() {
            @Override
            public List<SavedEmail> doInTransaction(final EntityManager em) {
                return SavedEmail.findByUserAndType(em, user, type);
            }
        };
        return action.execute();
    }

    public SavedEmail addSavedEmail(final User user, final String name, final SavedEmailType emailType, final String subject, final String message, final boolean setDefault) {
        TransactionCallback<SavedEmail> action = new TransactionCallback<SavedEmail>() {
            @Override
            public SavedEmail doInTransaction(final EntityManager em) {
                // resetDefault for this user and type runs before the new entry is persisted, so
                // it cannot affect the entry being added. When setDefault is false, existing
                // entries are left untouched.
                if (setDefault) {
                    SavedEmail.resetDefault(em, user, emailType);
                }
                SavedEmail savedEmail = new SavedEmail();
                savedEmail.setUser(user);
                savedEmail.setName(name);
                savedEmail.setEmailType(emailType);
                savedEmail.setSubject(subject);
                savedEmail.setMessage(message);
                savedEmail.setDefault(setDefault);
                // The persisted entity is returned to the caller once the callback completes.
                em.persist(savedEmail);
                return savedEmail;
            }
        };
        return action.execute();
    }

    public void deleteSavedEmail(final User user, final String externalSavedEmailId) {
        TransactionCallback<Void> action = new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(final EntityManager em) {
                // The lookup takes both the user and the external id. When it returns null,
                // nothing is removed and the call ends without error.
                SavedEmail savedEmail = SavedEmail.findByUserAndExternalId(em, user, externalSavedEmailId);
                if (savedEmail != null) {
                    em.remove(savedEmail);
                }
                return null;
            }
        };
        action.execute();
    }
}
