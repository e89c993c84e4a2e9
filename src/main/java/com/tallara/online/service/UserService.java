/*
 * Manages user accounts: sign-up, log-in, password reset, e-mail and password changes, guest
 * users, account type switches, and the per-user branding and API configurations. Each database
 * step runs inside a TransactionCallback. That is either an anonymous one or a static nested
 * callback that calls back into this service's private helpers with the EntityManager, and
 * execute() hands back whatever doInTransaction returned. Methods that take form input return a
 * Message when the input is rejected and null on success. The audit event is written only after
 * the callback has succeeded. E-mails are trimmed and lower-cased before any lookup or store, and
 * the logged-in user is read from and written to UserData.
 */
package com.tallara.online.service;

import com.tallara.online.domain.AccountType;
import com.tallara.online.domain.ApiConfig;
import com.tallara.online.domain.ApiMode;
import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.User;
import com.tallara.online.domain.VerificationToken;
import com.tallara.online.domain.VerificationTokenStatus;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.service.audit.AuditEventService;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.service.email.EmailService;
import com.tallara.online.utils.DateUtils;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.PasswordUtils;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.web.validator.EmailsValidator;

import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UserService {

    private static final Logger logger = Logger.getLogger(UserService.class);

    /**
     * Compiled once from the web validator's expression, so this service and the form validator
     * apply the same pattern.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(EmailsValidator.EMAIL_PATTERN);
    /**
     * validatePassword rejects passwords shorter than this: a 5-character password fails and a
     * 6-character one passes.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Client ids of the form fields that messages are attached to, so each error is tied to the
     * field that caused it.
     */
    private static final String SIGN_UP_EMAIL = "signUpForm:email";
    private static final String SIGN_UP_PASSWORD = "signUpForm:password";
    private static final String SETTINGS_EMAIL = "settingsForm:email";
    private static final String CURRENT_PASSWORD = "settingsConfirmationForm:currentPassword";

    /**
     * Package-visible; RequestPasswordResetCallback also reaches it through its service reference
     * to send the reset e-mail.
     */
    EmailService emailService = new EmailService();
    private AuditUserService auditUserService = new AuditUserService();

    public UserService() {
    }

    /**
     * Signs up a new user (not logged in by it); the notice of a new sign-up tells whether the user subscribes to news.
     *
     * @return the new {@link User}, or a {@link Message} when the input is not accepted
     */
    public Object signUp(String email, String password, boolean subscribe, String locale, ResourceBundle bundle) {
        // The callback validates the input and creates or completes the account in one
        // transaction, returning either the User or a Message. The e-mail is normalized first so
        // that the lookup and the stored value agree.
        Object result = new SignUpCallback(this, normalizeEmail(email), password, locale, bundle).execute();
        // The audit event and the optional notice happen only for a successful sign-up, after
        // execute() has returned. The subscribe flag is used nowhere but in the notice text.
        if (result instanceof User) {
            User user = (User) result;
            auditUserService.signUpEvent(user);
            if (DigiProperties.isSendSignUpEmail()) {
                emailService.sendMeNotification("New sign up", "User: " + user.getEmail() + "\nSubscribe: " + subscribe);
            }
        }
        return result;
    }

    /**
     * @return the user whose e-mail and password match, or null
     */
    public User logIn(final String email, final String password) {
        // An unknown e-mail and a wrong password both give null, so the caller cannot tell them
        // apart. A user without a password hash is refused as well, because validatePassword
        // returns false for a null hash.
        User user = (User) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                User user = User.findByEmail(em, normalizeEmail(email));
                return (user != null && PasswordUtils.validatePassword(password, user.getPasswordHash())) ? user : null;
            }
        }.execute();
        // Only a successful log-in is audited.
        if (user != null) {
            auditUserService.logInEvent(user);
        }
        return user;
    }

    public void logOut(User user) {
        auditUserService.logOutEvent(user);
    }

    public Message requestPasswordReset(String email, String baseUrl, ResourceBundle bundle) {
        String normalizedEmail = normalizeEmail(email);
        // The callback returns null both after sending the e-mail and when no user has this
        // e-mail, so the result does not reveal whether an account exists.
        Message message = (Message) new RequestPasswordResetCallback(this, normalizedEmail, baseUrl, bundle).execute();
        User user;
        // The user is looked up again, in a new transaction, only to record the audit event. For
        // an unknown e-mail the lookup gives null and nothing is audited.
        if (message == null && (user = getUserByEmail(normalizedEmail)) != null) {
            auditUserService.requestPasswordResetEvent(user);
        }
        return message;
    }

    /**
     * Stores the new password of the token's user and logs the user in.
     */
    public Message resetPassword(String password, String token) {
        Message message = (Message) new ResetPasswordCallback(this, password, token).execute();
        // UserData.user() is the user the callback has just logged in, so this must run after the
        // callback. On a Message nobody was logged in and nothing is audited.
        if (message == null) {
            auditUserService.passwordResetEvent(UserData.user());
        }
        return message;
    }

    public Message changeEmail(String email, String currentPassword) {
        String normalizedEmail = normalizeEmail(email);
        // Both change methods pass the callback's Message through afterEmailChange, which on
        // success copies the new e-mail to the session user.
        return afterEmailChange((Message) new ChangeEmailCallback(this, normalizedEmail, currentPassword).execute(), normalizedEmail);
    }

    public Message changeEmailAndPassword(String newPassword, String email, String currentPassword) {
        String normalizedEmail = normalizeEmail(email);
        return afterEmailChange((Message) new ChangeEmailAndPasswordCallback(this, newPassword, normalizedEmail, currentPassword).execute(),
                normalizedEmail);
    }

    // the logged-in user kept in the session follows the stored e-mail
    private static Message afterEmailChange(Message message, String email) {
        // The callback changed the entity loaded by id in its own EntityManager, so the session's
        // user object is given the new e-mail here as well.
        if (message == null && UserData.isLoggedIn()) {
            UserData.user().setEmail(email);
        }
        return message;
    }

    public Message validateEmail(String fieldId, String email) {
        // Blanks around the e-mail are ignored only for the check, and null fails like any
        // non-matching text. The result is null when the e-mail is accepted.
        if (email == null || !EMAIL_PATTERN.matcher(email.trim()).matches()) {
            return Message.error(fieldId, "user.emailInvalid");
        }
        return null;
    }

    public Message validatePassword(String fieldId, String password) {
        // Only the length is checked: null or fewer than PASSWORD_MIN_LENGTH characters fails, and
        // anything else passes, including a password made only of spaces.
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            return Message.error(fieldId, "user.passwordTooShort");
        }
        return null;
    }

    public BrandingConfigDto getBrandingConfig(final User user) {
        return (BrandingConfigDto) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // The light lookup is wrapped in a DTO. A user without a branding configuration
                // gets null, not a default.
                BrandingConfig config = BrandingConfig.getBrandingConfigLight(em, user);
                return config != null ? new BrandingConfigDto(config) : null;
            }
        }.execute();
    }

    /**
     * @return the user's branding configuration, or a new unsaved one
     */
    public BrandingConfig getOrCreateBrandingConfig(final User user) {
        return (BrandingConfig) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                BrandingConfig config = BrandingConfig.getBrandingConfigOfUser(em, user);
                // A missing configuration is created here but not persisted. saveBrandingConfig
                // persists it later because its external id is still null.
                if (config == null) {
                    config = new BrandingConfig();
                    config.setUser(user);
                }
                return config;
            }
        }.execute();
    }

    public void saveBrandingConfig(final User user, final BrandingConfig config) {
        new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // The user is set again so that the saved configuration always belongs to the
                // given user.
                config.setUser(user);
                // A null external id marks a configuration that was never stored, so it is
                // persisted; any other configuration is merged into this EntityManager.
                if (config.getExternalId() == null) {
                    em.persist(config);
                } else {
                    em.merge(config);
                }
                return null;
            }
        }.execute();
    }

    public ApiConfig getOrCreateApiConfig(final User user) {
        return (ApiConfig) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // Reading creates and persists a configuration on the first call, so this getter
                // writes to the database once per user.
                return findOrCreateApiConfig(em, user);
            }
        }.execute();
    }

    public void changeCallbackUrl(final User user, final String callbackUrl) {
        new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // Blank input clears the URL to null. The config is managed by em, either found or
                // just persisted, so no merge call is needed for the change.
                findOrCreateApiConfig(em, user).setCallbackUrl(StringUtils.trimToNull(callbackUrl));
                return null;
            }
        }.execute();
    }

    // a new API configuration gets a random key and starts in TEST mode
    private static ApiConfig findOrCreateApiConfig(EntityManager em, User user) {
        ApiConfig config = ApiConfig.getByUser(em, user);
        if (config == null) {
            config = new ApiConfig();
            config.setUser(user);
            // Each new configuration gets a fresh random UUID string as its key.
            config.setKey(UUID.randomUUID().toString());
            config.setMode(ApiMode.TEST);
            // The user's own e-mail is recorded as the author, since no other author is available
            // here.
            config.setInsertedBy(user.getEmail());
            config.setUpdatedBy(user.getEmail());
            em.persist(config);
        }
        return config;
    }

    public boolean switchToPro(String externalId) {
        return switchAccountType(externalId, false, AccountType.PRO);
    }

    public boolean switchToProByEmail(String email) {
        // The e-mail is normalized because the lookup compares against the stored lower-case
        // value; the other two switches look the user up by external id.
        return switchAccountType(normalizeEmail(email), true, AccountType.PRO);
    }

    public boolean switchToFree(String externalId) {
        return switchAccountType(externalId, false, AccountType.FREE);
    }

    // false when the user is unknown or has that account type already
    private boolean switchAccountType(final String key, final boolean byEmail, final AccountType accountType) {
        // execute() returns Object, so the result is cast to Boolean and unboxed.
        return (Boolean) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // The same key is read as an e-mail or as an external id, depending on byEmail.
                User user = byEmail ? User.findByEmail(em, key) : User.findByExternalId(em, key);
                if (user == null || user.getAccountType() == accountType) {
                    return false;
                }
                // The change is made on the entity loaded in em, with no explicit persist or
                // merge.
                user.setAccountType(accountType);
                return true;
            }
        }.execute();
    }

    public User getUser(final String externalId) {
        return (User) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                return User.findByExternalId(em, externalId);
            }
        }.execute();
    }

    public User getUserByEmail(final String email) {
        return (User) new TransactionCallback() {
            @Override
            public final Object doInTransaction(EntityManager em) {
                // Normalizing here lets callers pass the e-mail as typed; requestPasswordReset
                // passes an already normalized one, which this leaves unchanged.
                return User.findByEmail(em, normalizeEmail(email));
            }
        }.execute();
    }

    /**
     * Creates a guest user (e-mail: a unique part followed by the email.guest.user property, which the e-mails
     * to guests are filtered by) and logs it in.
     *
     * @return the guest, or null on failure
     */
    public User signUpGuestUser(final String locale) {
        try {
            User user = (User) new TransactionCallback() {
                @Override
                public final Object doInTransaction(EntityManager em) {
                    String suffix = DigiProperties.getEmailGuestUser();
                    // An "@" is inserted only when the suffix has none, so a suffix written with
                    // or without it gives the same form, "<uuid>@<rest>". The UUID makes each
                    // guest e-mail unique.
                    String email = UUID.randomUUID().toString() + (suffix.contains("@") ? "" : "@") + suffix;
                    // The guest's own e-mail is recorded as the author. No password is set, so the
                    // guest cannot log in with a password.
                    return createUser(em, email, locale, email);
                }
            }.execute();
            // The guest is logged in only when UserData.getInstance() gives an instance; otherwise
            // it is only created and returned.
            if (UserData.getInstance() != null) {
                UserData.logIn(user);
            }
            return user;
        } catch (RuntimeException ex) {
            // Any runtime failure, whether in the transaction or while logging in, is logged and
            // turned into null.
            logger.error("Failed to create a guest user", ex);
            return null;
        }
    }

    /**
     * Persists a new user without password (nobody is logged in, so the author columns are set here).
     */
    static User createUser(EntityManager em, String email, String locale, String createdBy) {
        User user = new User();
        user.setEmail(email);
        // Each user gets a random UUID string as its external id.
        user.setExternalId(UUID.randomUUID().toString());
        user.setLocale(locale);
        user.setInsertedBy(createdBy);
        user.setUpdatedBy(createdBy);
        // Persisted with a null password hash, which createAccount later reads as an account that
        // has not been claimed yet.
        em.persist(user);
        return user;
    }

    private static String normalizeEmail(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    // sign-up; a user created earlier without password (an invited signer) gets the account
    private Object createAccount(EntityManager em, String email, String password, String locale,
            ResourceBundle bundle) {
        Message message;
        // The e-mail is checked before the password, and only the first error is returned.
        if ((message = validateEmail(SIGN_UP_EMAIL, email)) != null
                || (message = validatePassword(SIGN_UP_PASSWORD, password)) != null) {
            return message;
        }
        User user = User.findByEmail(em, email);
        // An e-mail that already has a password hash belongs to a registered account. A user
        // without one, made by createUser, is taken over below instead of being duplicated.
        if (user != null && user.getPasswordHash() != null) {
            return Message.error(SIGN_UP_EMAIL, "user.emailUsed");
        }
        if (user == null) {
            user = createUser(em, email, locale, email);
        }
        // Setting the hash is what turns a password-less user into an account. The trial runs from
        // now for the configured number of days, and the sign-up locale replaces any earlier one.
        user.setPasswordHash(PasswordUtils.createHash(password));
        user.setTrialTill(DateUtils.addDays(DigiProperties.getTrialPeriodDays()));
        user.setLocale(locale);
        // The returned user is managed by em, whether new or found, so these changes need no
        // merge.
        return user;
    }

    // the new e-mail is valid and used by nobody else (nor was it before), and the current password matches
    private Message validateEmailChange(EntityManager em, String email, String password) {
        Message message;
        if ((message = validateEmail(SETTINGS_EMAIL, email)) != null) {
            return message;
        }
        // The current user is reloaded by the session user's id, so the comparison and the
        // password check use the stored values.
        User user = em.find(User.class, UserData.user().getId());
        // Keeping one's own e-mail needs no uniqueness check. A different e-mail must be unused by
        // any user, and AuditEventService.isOldEmailExists must be false for it.
        if (!email.equals(user.getEmail())
                && (User.findByEmail(em, email) != null || new AuditEventService().isOldEmailExists(email))) {
            return Message.error(SETTINGS_EMAIL, "user.emailUsed");
        }
        // The current password is checked last, so an e-mail error is reported before a password
        // error.
        if (!PasswordUtils.validatePassword(password, user.getPasswordHash())) {
            return Message.error(CURRENT_PASSWORD, "user.wrongPassword");
        }
        return null;
    }

    private void updateEmail(User user, String email) {
        String oldEmail = user.getEmail();
        // An unchanged e-mail writes nothing and records no audit event.
        if (!email.equals(oldEmail)) {
            user.setEmail(email);
            auditUserService.emailChangedEvent(user, oldEmail);
        }
    }

    private void updatePassword(User user, String newPassword) {
        // createHash uses a new random salt each time, and the audit event is recorded on every
        // password change.
        user.setPasswordHash(PasswordUtils.createHash(newPassword));
        auditUserService.passwordChangedEvent(user);
    }

    /**
     * The nested callbacks are static and reach the service through the stored reference; each
     * runs a helper inside the transaction started by execute().
     */
    private static final class SignUpCallback extends TransactionCallback {
        private String email;
        private String password;
        private String locale;
        private ResourceBundle bundle;
        private UserService service;

        SignUpCallback(final UserService service, final String email, final String password, final String locale,
                final ResourceBundle bundle) {
            super();
            this.service = service;
            this.email = email;
            this.password = password;
            this.locale = locale;
            this.bundle = bundle;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            return this.service.createAccount(em, this.email, this.password, this.locale, this.bundle);
        }
    }

    private static final class RequestPasswordResetCallback extends TransactionCallback {
        private String email;
        private String baseUrl;
        private ResourceBundle bundle;
        private UserService service;

        RequestPasswordResetCallback(final UserService service, final String email, final String baseUrl,
                final ResourceBundle bundle) {
            super();
            this.service = service;
            this.email = email;
            this.baseUrl = baseUrl;
            this.bundle = bundle;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            Message message;
            // The error is attached to the log-in form's e-mail field.
            if ((message = this.service.validateEmail("logInForm:email", this.email)) != null) {
                return message;
            }

            User user;
            // An unknown e-mail ends quietly with null, the same result as a sent e-mail.
            if ((user = User.findByEmail(em, this.email)) == null) {
                return null;
            }

            VerificationToken vt;
            // A token still valid for this e-mail is sent again. Only when none exists is a new
            // one made, valid for one day from now.
            if ((vt = VerificationToken.findValidTokenByUserEmail(em, this.email)) == null) {
                vt = new VerificationToken();
                vt.setUser(user);
                vt.setToken(UUID.randomUUID().toString());
                vt.setStatus(VerificationTokenStatus.VALID);
                vt.setValidTill(DateUtils.addDays(1));
                vt.setInsertedBy(this.email);
                vt.setUpdatedBy(this.email);
                em.persist(vt);
            }
            // The e-mail is sent inside the transaction, after the token is persisted and before
            // execute() returns.
            this.service.emailService.sendResetPasswordEmail(this.email, vt.getToken(), this.baseUrl, this.bundle);
            return null;
        }
    }

    private static final class ResetPasswordCallback extends TransactionCallback {
        private String password;
        private String tokenText;
        private UserService service;

        ResetPasswordCallback(final UserService service, final String password, final String tokenText) {
            super();
            this.service = service;
            this.password = password;
            this.tokenText = tokenText;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            Message message;
            // The password length is checked before the token, so a too short password never uses
            // up the link.
            if ((message = this.service.validatePassword("resetPasswordForm:password", this.password)) != null) {
                return message;
            }

            VerificationToken vt;
            // When no valid token matches this text, the link-expired message is attached to the
            // whole form.
            if ((vt = VerificationToken.findValidTokenByTokenText(em, this.tokenText)) == null) {
                return Message.error("resetPasswordForm", "resetPassword.linkExpired");
            }

            User user = vt.getUser();
            user.setPasswordHash(PasswordUtils.createHash(this.password));
            // Marking the token USED keeps it from being found as valid again. The user is logged
            // in here so that resetPassword can audit UserData.user().
            vt.setStatus(VerificationTokenStatus.USED);
            UserData.logIn(user);
            return null;
        }
    }

    private static final class ChangeEmailCallback extends TransactionCallback {
        private String email;
        private String password;
        private UserService service;

        ChangeEmailCallback(final UserService service, final String email, final String password) {
            super();
            this.service = service;
            this.email = email;
            this.password = password;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            Message message;
            // Any failed check returns before the user is touched.
            if ((message = this.service.validateEmailChange(em, this.email, this.password)) != null) {
                return message;
            }

            // The user is loaded by the session user's id into this EntityManager, so the change
            // is made on the managed entity.
            User user = em.find(User.class, UserData.user().getId());
            this.service.updateEmail(user, this.email);
            return null;
        }
    }

    private static final class ChangeEmailAndPasswordCallback extends TransactionCallback {
        private String newPassword;
        private String email;
        private String currentPassword;
        private UserService service;

        ChangeEmailAndPasswordCallback(final UserService service, final String newPassword, final String email,
                final String currentPassword) {
            super();
            this.service = service;
            this.newPassword = newPassword;
            this.email = email;
            this.currentPassword = currentPassword;
        }

        @Override
        public final Object doInTransaction(EntityManager em) {
            Message message;
            // The new password is checked before the e-mail and the current password. Every check
            // returns before any change, so the e-mail and the password change together or not at
            // all.
            if ((message = this.service.validatePassword("settingsForm:newPassword", this.newPassword)) != null) {
                return message;
            }

            if ((message = this.service.validateEmailChange(em, this.email, this.currentPassword)) != null) {
                return message;
            }

            User user = em.find(User.class, UserData.user().getId());
            // Both updates work on the same managed user. The e-mail event is recorded only if the
            // e-mail differs; the password event is always recorded.
            this.service.updateEmail(user, this.email);
            this.service.updatePassword(user, this.newPassword);
            return null;
        }
    }
}
