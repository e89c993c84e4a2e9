/*
 * Keeps a demo user's signature and initials settings in the HTTP session instead of storage,
 * under WebUtils.DEMO_SIGNATURE_CONFIG_ATTRIBUTE and DEMO_INITIALS_CONFIG_ATTRIBUTE. The GET
 * builds a UserMetadataJson from those session objects and fills unset colour indexes from
 * DigiProperties defaults. The PUT merges incoming JSON into the session objects through
 * JsonConverter.fillConfigData. The settings therefore last only as long as the session does.
 */
package com.tallara.online.api.internal.demo;

import com.tallara.online.api.internal.UserResource;
import com.tallara.online.api.internal.json.InitialsConfigJson;
import com.tallara.online.api.internal.json.JsonConverter;
import com.tallara.online.api.internal.json.SignatureConfigJson;
import com.tallara.online.api.internal.json.UserMetadataJson;
import com.tallara.online.domain.InitialsConfig;
import com.tallara.online.domain.SignatureConfig;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("users/demo")
public class DemoUserResource {

	private static final Logger logger = Logger.getLogger(UserResource.class);

	@GET
	@Path("metadata")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMetadata(@Context final HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			// The session object may be absent when no PUT has stored a signature config yet; both
			// cases below still yield a complete JSON object.
			SignatureConfig signatureConfig = (SignatureConfig) session
					.getAttribute(WebUtils.DEMO_SIGNATURE_CONFIG_ATTRIBUTE);
			SignatureConfigJson signatureConfigJson = null;
			if (null != signatureConfig) {
				// Colour indexes may be null in a stored config, for example when the PUT never
				// supplied them, so the DigiProperties defaults are substituted; text, font,
				// drawing, upload and last-used type are passed through unchanged, nulls included.
				signatureConfigJson = new SignatureConfigJson(
						signatureConfig.getText(), signatureConfig.getFontIndex(),
						signatureConfig.getTextColorIndex() == null ? DigiProperties
								.getDefaultTextColorIndex() : signatureConfig
								.getTextColorIndex(),
						signatureConfig.getDrawColorIndex() == null ? DigiProperties
								.getDefaultDrawColorIndex() : signatureConfig
								.getDrawColorIndex(), signatureConfig
								.getDrawCoors(), signatureConfig.getUploadImage(),
						signatureConfig.getLastUsedSignature());
			} else {
				// Default for a session without a saved signature: no text, font index 1, default
				// colours, and no drawing, upload or last-used type.
				signatureConfigJson = new SignatureConfigJson(null, 1,
						DigiProperties.getDefaultTextColorIndex(),
						DigiProperties.getDefaultDrawColorIndex(), null, null, null);
			}
			session = request.getSession();
			InitialsConfig initialsConfig = (InitialsConfig) session
					.getAttribute(WebUtils.DEMO_INITIALS_CONFIG_ATTRIBUTE);
			InitialsConfigJson initialsConfigJson = null;
			// Same defaulting as the signature block: stored initials with null colour indexes get
			// the DigiProperties defaults.
			if (null != initialsConfig) {
				initialsConfigJson = new InitialsConfigJson(
						initialsConfig.getText(), initialsConfig.getFontIndex(),
						initialsConfig.getTextColorIndex() == null ? DigiProperties
								.getDefaultTextColorIndex() : initialsConfig
								.getTextColorIndex(),
						initialsConfig.getDrawColorIndex() == null ? DigiProperties
								.getDefaultDrawColorIndex() : initialsConfig
								.getDrawColorIndex(), initialsConfig.getDrawCoors(),
						initialsConfig.getUploadImage(), initialsConfig.getLastUsedSignature());
			} else {
				// Mirrors the signature default: font index 1 and default colours, everything else
				// null.
				initialsConfigJson = new InitialsConfigJson(null, 1,
						DigiProperties.getDefaultTextColorIndex(),
						DigiProperties.getDefaultDrawColorIndex(), null, null, null);
			}
			UserMetadataJson result = new UserMetadataJson(signatureConfigJson, initialsConfigJson);
			return Response.ok(result).build();
		} catch (Exception e) {
			logger.error("Failed to get metadata config for demo user", e);
			throw new WebApplicationException(e);
		}
	}


	@PUT
	@Path("metadata")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveMetadata(final UserMetadataJson metadata, @Context final HttpServletRequest request) {
		try {
			SignatureConfigJson signatureConfigJson = metadata.getSignatureConfig();
			// Each half is optional: a body with only initialsConfig leaves the stored signature
			// config untouched, and the reverse.
			if (null != signatureConfigJson) {
				HttpSession session = request.getSession();
				SignatureConfig signatureConfig = (SignatureConfig) session
						.getAttribute(WebUtils.DEMO_SIGNATURE_CONFIG_ATTRIBUTE);
				// The first save in a session creates the config object, so later saves merge into
				// it instead of replacing it.
				if (signatureConfig == null) {
					signatureConfig = new SignatureConfig();
				}
				// fillConfigData only overwrites properties that are non-null in the JSON, so
				// omitted properties keep their earlier values.
				JsonConverter.fillConfigData(signatureConfigJson, signatureConfig);
				// Setting the attribute again is required when the object was just created, and it
				// stores the merged object in the session for the next GET.
				session.setAttribute(WebUtils.DEMO_SIGNATURE_CONFIG_ATTRIBUTE, signatureConfig);

			}
			InitialsConfigJson initialsConfigJson = metadata.getInitialsConfig();
			if (null != initialsConfigJson) {
				HttpSession session = request.getSession();
				InitialsConfig initialsConfig = (InitialsConfig) session
						.getAttribute(WebUtils.DEMO_INITIALS_CONFIG_ATTRIBUTE);
				if (initialsConfig == null) {
					initialsConfig = new InitialsConfig();
				}
				JsonConverter.fillConfigData(initialsConfigJson, initialsConfig);
				session.setAttribute(WebUtils.DEMO_INITIALS_CONFIG_ATTRIBUTE, initialsConfig);

			}
			return Response.ok().build();
		} catch (Exception e) {
			logger.error("Failed to save metadata config for demo user", e);
			throw new WebApplicationException(e);
		}
	}

}
