/*
 * Per-user API settings entity holding an access key, an optional callback URL and a TEST or PROD
 * mode, stored in API_CONFIG. Two static lookups run named queries, one by key and one by owning
 * user, and each returns the first row or null.
 */
package com.tallara.online.domain;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@NamedQueries({
	// The key lookup JOIN FETCHes the user, so the lazily mapped owner is already loaded when the
	// result comes back.
	@NamedQuery(name = "ApiConfig.getByKey",
		query = "SELECT config FROM ApiConfig config JOIN FETCH config.user user WHERE config.key = :key"),
	@NamedQuery(name = "ApiConfig.getByUser",
		query = "SELECT config FROM ApiConfig config WHERE user.id = :userId")
})
@Entity
@Table(name = "API_CONFIG")
public class ApiConfig extends BaseEntity {
	@Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

	@OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;

	// Required and at most 36 characters; getByApiKey matches it exactly.
	@Column(name = "KEY", nullable = false, length = 36)
	private String key;

	@Column(name = "CALLBACK_URL", length = 2048)
	private String callbackUrl;

	@Enumerated(EnumType.STRING)
	@Column(name = "MODE", nullable = false, length = 36)
	private ApiMode mode;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public void setMode(ApiMode mode) {
		this.mode = mode;
	}

	public ApiMode getMode() {
		return mode;
	}

	public static ApiConfig getByApiKey(EntityManager manager, String apiKey) {
		List<ApiConfig> apiConfigs = manager.createNamedQuery("ApiConfig.getByKey", ApiConfig.class)
			.setParameter("key", apiKey).getResultList();
		// getResultList is used instead of getSingleResult so that no match yields null rather
		// than a NoResultException; with several matches the first is returned, and no ORDER BY
		// fixes which one that is.
		return  apiConfigs.isEmpty() ? null : apiConfigs.get(0);
	}

	// user must be non-null, since its id is read to bind the query parameter.
	public static ApiConfig getByUser(EntityManager manager, User user) {
		List<ApiConfig> apiConfigs = manager.createNamedQuery("ApiConfig.getByUser", ApiConfig.class)
			.setParameter("userId", user.getId()).getResultList();
		return apiConfigs.isEmpty() ? null : apiConfigs.get(0);
	}
}
