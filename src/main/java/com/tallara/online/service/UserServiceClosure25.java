package com.tallara.online.service;

import com.tallara.online.utils.TransactionCallback;

import java.util.ResourceBundle;

import javax.persistence.EntityManager;

final class UserServiceClosure25 extends TransactionCallback {
	private String first;
	private String second;
	private String third;
	private ResourceBundle bundle;
	private UserService service;

	UserServiceClosure25(final UserService service, final String first, final String second, final String third,
			final ResourceBundle bundle) {
		super();
		this.service = service;
		this.first = first;
		this.second = second;
		this.third = third;
		this.bundle = bundle;
	}

	@Override
	public final Object doInTransaction(EntityManager em) {
		return UserService.access$100(this.service, em, this.first, this.second, this.third, this.bundle);
	}
}
