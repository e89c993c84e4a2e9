package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.domain.VerificationToken;
import com.tallara.online.domain.VerificationTokenStatus;
import com.tallara.online.utils.TransactionCallback;

import java.util.ResourceBundle;
import java.util.UUID;

import javax.persistence.EntityManager;

final class UserServiceClosure26 extends TransactionCallback {
	private String email;
	private String baseUrl;
	private ResourceBundle bundle;
	private UserService service;

	UserServiceClosure26(final UserService service, final String email, final String baseUrl,
			final ResourceBundle bundle) {
		super();
		this.service = service;
		this.email = email;
		this.baseUrl = baseUrl;
		this.bundle = bundle;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		Message ex;
		if ((ex = UserService.access$200(this.service, "logInForm:email", this.email)) != null) {
			return ex;
		}

		User user;
		if ((user = User.findByEmail(em, this.email)) == null) {
			return null;
		}

		VerificationToken vt;
		if ((vt = VerificationToken.findValidTokenByUserEmail(em, this.email)) == null) {
			vt = new VerificationToken();
			vt.setUser(user);
			vt.setToken(UUID.randomUUID().toString());
			vt.setStatus(VerificationTokenStatus.VALID);
			vt.setValidTill(UserService.access$300(this.service, 1));
			vt.setInsertedBy(this.email);
			vt.setUpdatedBy(this.email);
			em.persist(vt);
		}
		this.service.emailService.sendResetPasswordEmail(this.email, vt.getToken(), this.baseUrl, this.bundle);
		return null;
	}
}
