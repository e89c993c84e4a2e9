/*
 * Stores one user's saved signature setup. It holds text with font and text-color indexes, draw
 * coordinates with a draw-color index, an uploaded image, and which SignatureType was used last.
 * getByUser loads it by the user's id and returns null if the user has none.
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
	@NamedQuery(name = "SignatureConfig.getByUser", query = "SELECT config FROM SignatureConfig config WHERE user.id = :userId")
})
@Entity @Table(name = "SIGNATURE_CONFIG")
public class SignatureConfig extends BaseEntity {

	@Id @Column(name = "ID") @GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	// Lazy link, loaded only when getUser is read inside an open persistence context.
	@OneToOne(fetch = FetchType.LAZY) @JoinColumn(name = "USER_ID", nullable = false)
	private User user;
	
	@Column(name = "TEXT", length = 1024)
	private String text;
	
	// The three indexes are boxed Integers, so each column may hold null, and unboxing a null one
	// throws NullPointerException.
	@Column(name = "FONT_INDEX")
	private Integer fontIndex;
	
	@Column(name = "TEXT_COLOR_INDEX")	
	private Integer textColorIndex;
	
	@Column(name = "DRAW_COLOR_INDEX")	
	private Integer drawColorIndex;
	
	// Length 1024*1024 allows 1,048,576 characters of drawing coordinates.
	@Column(name = "DRAW_COORS", length=1024*1024)
	private String drawCoors;

	// Length 5*1024*1024 sets the column size for the image at 5,242,880 bytes.
	@Column(name = "UPLOAD_IMAGE", length=5*1024*1024)
	private byte [] uploadImage;
	
	// Stored by name; 10 characters covers the longest, UPLOAD at 6.
	@Enumerated(EnumType.STRING)
	@Column(name = "LAST_USED_SIGNATURE", length=10)
	private SignatureType lastUsedSignature;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getFontIndex() {
		return fontIndex;
	}

	public void setFontIndex(Integer fontIndex) {
		this.fontIndex = fontIndex;
	}

	public Integer getTextColorIndex() {
		return textColorIndex;
	}

	public void setTextColorIndex(Integer textColorIndex) {
		this.textColorIndex = textColorIndex;
	}

	public Integer getDrawColorIndex() {
		return drawColorIndex;
	}

	public void setDrawColorIndex(Integer drawColorIndex) {
		this.drawColorIndex = drawColorIndex;
	}

	public String getDrawCoors() {
		return drawCoors;
	}

	public void setDrawCoors(String drawCoors) {
		this.drawCoors = drawCoors;
	}

	public byte[] getUploadImage() {
		return uploadImage;
	}

	public void setUploadImage(byte[] uploadImage) {
		this.uploadImage = uploadImage;
	}

	public SignatureType getLastUsedSignature() {
		return lastUsedSignature;
	}

	public void setLastUsedSignature(SignatureType lastUsedSignature) {
		this.lastUsedSignature = lastUsedSignature;
	}

	// If several rows share the user, only the first returned is used; no rows gives null.
	public static SignatureConfig getByUser(EntityManager entityManager, User user) {
		List<SignatureConfig> configs = entityManager.createNamedQuery("SignatureConfig.getByUser", SignatureConfig.class).
				setParameter("userId", user.getId()).
				getResultList();
		return !configs.isEmpty() ? configs.get(0) : null; 
	}
	
}
