package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.domain.VerificationToken;
import com.tallara.online.domain.VerificationTokenStatus;
import com.tallara.online.utils.PasswordUtils;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;

final class UserServiceClosure27 extends TransactionCallback {
	private String password;
	private String tokenText;
	private UserService service;

	UserServiceClosure27(final UserService service, final String password, final String tokenText) {
		super();
		this.service = service;
		this.password = password;
		this.tokenText = tokenText;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		Message ex;
		if ((ex = UserService.access$500(this.service, "resetPasswordForm:password", this.password)) != null) {
			return ex;
		}

		VerificationToken vt;
		if ((vt = VerificationToken.findValidTokenByTokenText(em, this.tokenText)) == null) {
			return Message.error("resetPasswordForm", "resetPassword.linkExpired");
		}

		User user = vt.getUser();
		user.setPasswordHash(PasswordUtils.createHash(this.password));
		vt.setStatus(VerificationTokenStatus.USED);
		UserData.logIn(user);
		return null;
	}
}
