/*
 * Reads and saves the logged-in user's signature and initials settings, each request in one
 * transaction, with 401 when nobody is logged in. GET returns both configs. A config not yet
 * stored gets defaults: font index 1, the default colour indexes from DigiProperties, and null for
 * the rest. A stored config whose colour indexes are null has them filled with the same defaults.
 * PUT creates or updates each config whose JSON part is present and leaves the other untouched.
 * Failures are logged with the user id and answered with 500.
 */
package com.tallara.online.api.internal;

import com.tallara.online.api.internal.json.InitialsConfigJson;
import com.tallara.online.api.internal.json.JsonConverter;
import com.tallara.online.api.internal.json.SignatureConfigJson;
import com.tallara.online.api.internal.json.UserMetadataJson;
import com.tallara.online.domain.InitialsConfig;
import com.tallara.online.domain.SignatureConfig;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Signature and initials settings of the logged-in user
 */
@Path("users")
public class UserResource {

	private static final Logger logger = Logger.getLogger(UserResource.class);

	@GET
	@Path("metadata")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMetadata() {
		// Called outside the try, so the 401 passes through unchanged instead of being wrapped as
		// a 500.
		final User user = loggedInUser();
		try {
			UserMetadataJson result = (UserMetadataJson) new TransactionCallback() {
				@Override
				public Object doInTransaction(EntityManager em) {
					SignatureConfig signatureConfig = SignatureConfig.getByUser(em, user);
					SignatureConfigJson signatureConfigJson;
					if (signatureConfig != null) {
						signatureConfigJson = new SignatureConfigJson(signatureConfig.getText(), signatureConfig.getFontIndex(),
								colorIndex(signatureConfig.getTextColorIndex(), DigiProperties.getDefaultTextColorIndex()),
								colorIndex(signatureConfig.getDrawColorIndex(), DigiProperties.getDefaultDrawColorIndex()),
								signatureConfig.getDrawCoors(), signatureConfig.getUploadImage(), signatureConfig.getLastUsedSignature());
					} else {
						// No stored signature config: the client still gets a complete config,
						// with font index 1 and the default colours.
						signatureConfigJson = new SignatureConfigJson(null, 1, DigiProperties.getDefaultTextColorIndex(),
								DigiProperties.getDefaultDrawColorIndex(), null, null, null);
					}

					InitialsConfig initialsConfig = InitialsConfig.getByUser(em, user);
					InitialsConfigJson initialsConfigJson;
					if (initialsConfig != null) {
						initialsConfigJson = new InitialsConfigJson(initialsConfig.getText(), initialsConfig.getFontIndex(),
								colorIndex(initialsConfig.getTextColorIndex(), DigiProperties.getDefaultTextColorIndex()),
								colorIndex(initialsConfig.getDrawColorIndex(), DigiProperties.getDefaultDrawColorIndex()),
								initialsConfig.getDrawCoors(), initialsConfig.getUploadImage(), initialsConfig.getLastUsedSignature());
					} else {
						initialsConfigJson = new InitialsConfigJson(null, 1, DigiProperties.getDefaultTextColorIndex(),
								DigiProperties.getDefaultDrawColorIndex(), null, null, null);
					}
					return new UserMetadataJson(signatureConfigJson, initialsConfigJson);
				}
			}.execute();
			return Response.ok(result).build();
		} catch (Exception e) {
			// Any failure inside the transaction is logged with the user's id and rethrown as 500.
			logger.error("Failed to get metadata config for user " + user.getId(), e);
			throw new WebApplicationException(e);
		}
	}

	@PUT
	@Path("metadata")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveMetadata(final UserMetadataJson metadata) {
		final User user = loggedInUser();
		try {
			new TransactionCallback() {
				@Override
				public Object doInTransaction(EntityManager em) {
					SignatureConfigJson signatureConfigJson = metadata.getSignatureConfig();
					// A null part leaves that stored config as it is, so a client may save only
					// signatures or only initials.
					if (signatureConfigJson != null) {
						SignatureConfig signatureConfig = SignatureConfig.getByUser(em, user);
						boolean isNew = signatureConfig == null;
						if (isNew) {
							signatureConfig = new SignatureConfig();
							signatureConfig.setUser(user);
						}
						// Data is filled in before persist so a new config is stored complete. An
						// existing config is changed in place within this transaction and is not
						// persisted again.
						JsonConverter.fillConfigData(signatureConfigJson, signatureConfig);
						if (isNew) {
							em.persist(signatureConfig);
						}
					}
					InitialsConfigJson initialsConfigJson = metadata.getInitialsConfig();
					if (initialsConfigJson != null) {
						InitialsConfig initialsConfig = InitialsConfig.getByUser(em, user);
						// Same create-or-update steps as for the signature config above.
						boolean isNew = initialsConfig == null;
						if (isNew) {
							initialsConfig = new InitialsConfig();
							initialsConfig.setUser(user);
						}
						JsonConverter.fillConfigData(initialsConfigJson, initialsConfig);
						if (isNew) {
							em.persist(initialsConfig);
						}
					}
					return null;
				}
			}.execute();
			return Response.ok().build();
		} catch (Exception e) {
			logger.error("Failed to save metadata config for user " + user.getId(), e);
			throw new WebApplicationException(e);
		}
	}

	private static Integer colorIndex(Integer index, int defaultIndex) {
		// Fills in a stored null colour index: colorIndex(null, 3) gives 3, and colorIndex(5, 3)
		// gives 5.
		return index == null ? defaultIndex : index;
	}

	private static User loggedInUser() {
		if (!UserData.isLoggedIn()) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		return UserData.user();
	}
}
