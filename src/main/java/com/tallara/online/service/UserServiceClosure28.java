package com.tallara.online.service;

import com.tallara.online.domain.User;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;

final class UserServiceClosure28 extends TransactionCallback {
	private String email;
	private String password;
	private UserService service;

	UserServiceClosure28(final UserService service, final String email, final String password) {
		super();
		this.service = service;
		this.email = email;
		this.password = password;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		Message ex;
		if ((ex = UserService.access$600(this.service, em, this.email, this.password)) != null) {
			return ex;
		}

		User user = (User) em.find(User.class, UserData.user().getId());
		UserService.access$700(this.service, user, this.email);
		return null;
	}
}
