/*
 * Persists one user's branding and signing settings: texts shown when a document is filled out,
 * the email sender and footer, two logo images, and flags for which signature kinds are allowed.
 * Each static finder runs one named query, bound to a user id or an externalId, and returns the
 * first row or null. The light query builds instances through the 15-argument constructor. Those
 * instances carry the text and flag columns plus two availability flags instead of the logo bytes,
 * and leave id, user and both logos unset.
 */
package com.tallara.online.domain;

import com.tallara.online.utils.FileUtils;

import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * The light query builds objects with a constructor expression, so its arguments must stay in the
 * order of the 15-parameter constructor, with addAuditTrail before the two availability flags. Its
 * CASE expressions turn "is the LOGO or EMAIL_LOGO column null" into booleans, so the image
 * columns are never read. The EntityManager does not manage objects built this way, so changes to
 * them are not written back.
 */
@NamedQueries({
	// The first three queries match either the owning user's id or the externalId. None of them
	// orders its rows, so when several rows match, the finders below take whichever one the
	// database returns first.
	@NamedQuery(
		name = "BrandingConfig.getBrandingId",
		query = "SELECT config.externalId FROM BrandingConfig"
			+ " config WHERE user.id = :userId"
	),
	@NamedQuery(
		name = "BrandingConfig.getBrandingConfig",
		query = "SELECT config FROM BrandingConfig"
			+ " config WHERE externalId = :externalId"
	),
	@NamedQuery(
		name = "BrandingConfig.getBrandingConfigOfUser",
		query = "SELECT config FROM BrandingConfig"
			+ " config WHERE user.id = :userId"
	),
	/**
	 * This is the most lightweight query to load the configuration.
	 */
	@NamedQuery(
		name = "BrandingConfig.getBrandingConfigLight",
		query = "SELECT new BrandingConfig"
			+ "(c.externalId, c.fillOutDocumentHeader, "
			+ "c.fillOutDocumentOneFieldMessage, c.fillOutDocumentMessage, "
			+ "c.doneButton, c.signatureRequired, "
			+ "c.signatureTextAccepted, c.signatureDrawAccepted, "
			+ "c.signatureUploadAccepted, c.requestNewSignature, "
			+ "c.emailFromField, c.emailFooterText, c.addAuditTrail, "
			+ "CASE WHEN logo IS NULL THEN false ELSE true END, "
			+ "CASE WHEN emailLogo IS NULL THEN false ELSE true END) "
			+ "FROM BrandingConfig c"
			+ " WHERE user.id = :userId"
	)
})
@Entity
@Table(name="BRANDING_CONFIG")
public class BrandingConfig extends BaseEntity {

	// Database-generated identity key; it has no getter here, and instances built by the light
	// query keep it at 0.
	@Id
	@Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	// Public identifier, replaced with a fresh random UUID string on every persist; 36 characters
	// is exactly the length of a UUID's canonical text form.
	@Column(name = "EXTERNAL_ID", length = 36)
	private String externalId;
	
	// Owning user. The join column is NOT NULL, so it is required, and it loads lazily, so reading
	// its fields needs an open persistence context.
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "USER_ID", nullable = false)
	private User user;
	
	// Raw image bytes, with the column size bounded by FileUtils.ONE_MB. Null means no logo, which
	// is the condition the light query's availability flag tests.
	@Column(name = "LOGO", length = FileUtils.ONE_MB)
	private byte[] logo;
	
	@Column(name = "FILL_OUT_DOCUMENT_HEADER", length = 254)
	private String fillOutDocumentHeader;

	@Column(name = "FILL_OUT_DOCUMENT_ONE_FIELD_MESSAGE", length = 1024)
	private String fillOutDocumentOneFieldMessage;

	@Column(name = "FILL_OUT_DOCUMENT_MESSAGE", length = 1024)
	private String fillOutDocumentMessage;
	
	@Column(name = "DONE_BUTTON", length = 36)
	private String doneButton;
	
	// Each yes_no flag is stored as a one-character Y or N column. New entities default to:
	// signature not required; text, draw and upload signatures accepted; no new-signature request;
	// audit trail added.
	@Type(type = "yes_no")
	@Column(name = "IS_SIGNATURE_REQUIRED", length = 1, nullable = false)
	private boolean signatureRequired = false;
	
	@Type(type = "yes_no")
	@Column(name = "IS_SIGNATURE_TEXT_ACCEPTED", length = 1, nullable = false)
	private boolean signatureTextAccepted = true;
	
	@Type(type = "yes_no")
	@Column(name = "IS_SIGNATURE_DRAW_ACCEPTED", length = 1, nullable = false)
	private boolean signatureDrawAccepted = true;
	
	@Type(type = "yes_no")
	@Column(name = "IS_SIGNATURE_UPLOAD_ACCEPTED", length = 1, nullable = false)
	private boolean signatureUploadAccepted = true;
	
	@Type(type = "yes_no")
	@Column(name = "IS_REQUEST_NEW_SIGNATURE", length = 1, nullable = false)
	private boolean requestNewSignature = false;
	
	@Column(name = "EMAIL_LOGO", length = FileUtils.ONE_MB)
	private byte[] emailLogo;
	
	@Column(name = "EMAIL_FROM_FIELD", length = 254)
	private String emailFromField;

	@Column(name = "EMAIL_FOOTER_TEXT", length = 4096)
	private String emailFooterText;

	@Type(type = "yes_no")
	@Column(name = "IS_ADD_AUDIT_TRAIL", length = 1, nullable = false)
	private boolean addAuditTrail = true;

	// Only the light-query constructor sets this. Entities loaded through the other queries, or
	// created with the no-argument constructor, keep it false even when a logo is stored, so check
	// getLogo for those instead.
	@Transient
	private boolean isLogoAvailable;

	@Transient
	private boolean isEmailLogoAvailable;
	
	// JPA needs this constructor to instantiate loaded entities; all fields start at their
	// declared defaults.
	public BrandingConfig() {
	}
	
	/**
	 * This is the most lightweight constructor to create an instance.
	 */
	public BrandingConfig(
		String externalId, String fillOutDocumentHeader,
		String fillOutDocumentOneFieldMessage, String fillOutDocumentMessage,
		String doneButton, boolean signatureRequired,
		boolean signatureTextAccepted, boolean signatureDrawAccepted,
		boolean signatureUploadAccepted, boolean requestNewSignature,
		String emailFromField, String emailFooterText, boolean addAuditTrail,
		boolean isLogoAvailable, boolean isEmailLogoAvailable
	) {
		super();
		this.externalId = externalId;
		this.fillOutDocumentHeader = fillOutDocumentHeader;
		this.fillOutDocumentOneFieldMessage =
			fillOutDocumentOneFieldMessage;
		this.fillOutDocumentMessage = fillOutDocumentMessage;
		this.doneButton = doneButton;
		this.signatureRequired = signatureRequired;
		this.signatureTextAccepted = signatureTextAccepted;
		this.signatureDrawAccepted = signatureDrawAccepted;
		this.signatureUploadAccepted = signatureUploadAccepted;
		this.requestNewSignature = requestNewSignature;
		this.emailFromField = emailFromField;
		this.emailFooterText = emailFooterText;
		this.isLogoAvailable = isLogoAvailable;
		this.isEmailLogoAvailable = isEmailLogoAvailable;
		this.addAuditTrail = addAuditTrail;
	}
	
	// Runs before the first insert. The superclass hook runs first, then externalId is
	// overwritten, so any value set earlier does not survive.
	@PrePersist
	@Override
	protected void initInserted() {
		super.initInserted();
		externalId = UUID.randomUUID().toString();
	}
	
	public String getExternalId() {
		return externalId;
	}
	
	public User getUser() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public byte[] getLogo() {
		return logo;
	}
	
	public void setLogo(byte[] logo) {
		this.logo = logo;
	}
	
	public void setEmailLogo(byte[] emailLogo) {
		this.emailLogo = emailLogo;
	}

	public String getFillOutDocumentHeader() {
		return fillOutDocumentHeader;
	}

	public String getFillOutDocumentOneFieldMessage() {
		return fillOutDocumentOneFieldMessage;
	}

	public String getFillOutDocumentMessage() {
		return fillOutDocumentMessage;
	}

	public String getDoneButton() {
		return doneButton;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}
	
	public void setSignatureTextAccepted(boolean signatureTextAccepted) {
		this.signatureTextAccepted = signatureTextAccepted;
	}
	
	public boolean isSignatureTextAccepted() {
		return signatureTextAccepted;
	}
	
	public void setSignatureDrawAccepted(boolean signatureDrawAccepted) {
		this.signatureDrawAccepted = signatureDrawAccepted;
	}
	
	public boolean isSignatureDrawAccepted() {
		return signatureDrawAccepted;
	}
	
	public void setSignatureUploadAccepted(boolean signatureUploadAccepted) {
		this.signatureUploadAccepted = signatureUploadAccepted;
	}
	
	public boolean isSignatureUploadAccepted() {
		return signatureUploadAccepted;
	}
	
	public boolean isRequestNewSignature() {
		return requestNewSignature;
	}

	public void setRequestNewSignature(boolean requestNewSignature) {
		this.requestNewSignature = requestNewSignature;
	}
	
	public byte[] getEmailLogo() {
		return emailLogo;
	}

	public String getEmailFromField() {
		return emailFromField;
	}
	
	public void setEmailFromField(String emailFromField) {
		this.emailFromField = emailFromField;
	}
	
	public void setEmailFooterText(String emailFooterText) {
		this.emailFooterText = emailFooterText;
	}

	/**
	 * If logo is available only this tells it. The image itself is not
	 * included in this instance.
	 *
	 */
	public boolean isLogoAvailable() {
		return isLogoAvailable;
	}
	
	/**
	 * If email logo is available only this tells it. The image itself is not
	 * included in this instance.
	 */
	public boolean isEmailLogoAvailable() {
		return isEmailLogoAvailable;
	}

	public String getEmailFooterText() {
		return emailFooterText;
	}

	public boolean getAddAuditTrail() {
		return addAuditTrail;
	}

	public void setAddAuditTrail(boolean addAuditTrail) {
		this.addAuditTrail = addAuditTrail;
	}
	
	// Selects only the externalId column, so no entity or image bytes are loaded, and returns null
	// when the user has no configuration. user must be non-null, because its id is read before the
	// query runs.
	public static String getBrandingId(EntityManager em, User user) {
		List<String> configIds = em.createNamedQuery(
			"BrandingConfig.getBrandingId", String.class)
				.setParameter("userId", user.getId())
				.getResultList();
		if (configIds.isEmpty()) {
			return null;
		}
		return(configIds.get(0));
	}
	
	// Looks up by the public externalId, such as one obtained from getBrandingId. An unknown id,
	// or a null one (which never equals anything in JPQL), gives an empty result and so returns
	// null.
	public static BrandingConfig getBrandingConfig(
			EntityManager em, String  externalId) {
		List<BrandingConfig> configs = em.createNamedQuery(
			"BrandingConfig.getBrandingConfig", BrandingConfig.class)
				.setParameter("externalId", externalId)
				.getResultList();
		if (configs.isEmpty()) {
			return null;
		}
		return(configs.get(0));
	}
	
	// Loads the full managed entity, including both logo arrays; getBrandingConfigLight avoids
	// reading those when only the settings are needed.
	public static BrandingConfig getBrandingConfigOfUser(
			EntityManager em, User user) {
		List<BrandingConfig> configs = em.createNamedQuery(
			"BrandingConfig.getBrandingConfigOfUser", BrandingConfig.class)
				.setParameter("userId", user.getId())
				.getResultList();
		if (configs.isEmpty()) {
			return null;
		}
		return(configs.get(0));
	}
	
	// Returns the unmanaged, partly filled instance built by the light query, or null when the
	// user has no row.
	public static BrandingConfig getBrandingConfigLight(
			EntityManager em, User user) {
		List<BrandingConfig> configs = em
			.createNamedQuery(
				"BrandingConfig.getBrandingConfigLight", BrandingConfig.class)
			.setParameter("userId", user.getId())
			.getResultList();
		if (configs.isEmpty()) {
			return null;
		}
		return(configs.get(0));
	}
}
