package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;

final class UserServiceClosure3 extends TransactionCallback {
	private String newPassword;
	private String email;
	private String currentPassword;
	private UserService service;

	UserServiceClosure3(final UserService service, final String newPassword, final String email,
			final String currentPassword) {
		super();
		this.service = service;
		this.newPassword = newPassword;
		this.email = email;
		this.currentPassword = currentPassword;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		Message ex;
		if ((ex = UserService.access$500(this.service, "settingsForm:newPassword", this.newPassword)) != null) {
			return ex;
		}

		if ((ex = UserService.access$600(this.service, em, this.email, this.currentPassword)) != null) {
			return ex;
		}

		User user = (User) em.find(User.class, UserData.user().getId());
		UserService.access$700(this.service, user, this.email);
		UserService.access$900(this.service, user, this.newPassword);
		return null;
	}
}
