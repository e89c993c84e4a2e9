/*
 * Stores each user's saved initials settings: typed text with font and colour indexes, drawn
 * coordinates, an uploaded image, and which signature kind was used last. The row is tied to its
 * user one-to-one through USER_ID, and getByUser finds it by that user's id, returning null when
 * the user has none yet.
 */
package com.tallara.online.domain;

import com.tallara.online.utils.FileUtils;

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

/**
 * Domain class to store signatures like hand-written initials
 */
@NamedQueries({ @NamedQuery(name = InitialsConfig.NQ_GET_BY_USER,
        query = "SELECT config FROM InitialsConfig config WHERE user.id = :userId") })
@Entity
@Table(name = "INITIALS_CONFIG")
public class InitialsConfig extends BaseEntity {

    // named queries
    public static final String NQ_GET_BY_USER = "InitialsConfig.getByUser";

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    // Lazy one-to-one owned by this side through USER_ID, which must not be null.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;

    @Column(name = "TEXT", length = 1024)
    private String text;

    // The three index fields are boxed Integer, so their columns can hold null, which an int field
    // could not map.
    @Column(name = "FONT_INDEX")
    private Integer fontIndex;

    @Column(name = "TEXT_COLOR_INDEX")
    private Integer textColorIndex;

    @Column(name = "DRAW_COLOR_INDEX")
    private Integer drawColorIndex;

    @Column(name = "DRAW_COORS", length = FileUtils.ONE_MB)
    private String drawCoors;

    // The limit is 1024 * 1024 * 5 = 5,242,880 bytes for the stored image.
    @Column(name = "UPLOAD_IMAGE", length = 1024 * 1024 * 5)
    private byte[] uploadImage;

    // Stored by enum name, so every SignatureType name must fit in the 10-character column.
    @Enumerated(EnumType.STRING)
    @Column(name = "LAST_USED_SIGNATURE", length = 10)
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

    /**
     * Getting user config by user
     * 
     * @param manager
     *            - {@link EntityManager}
     * @param user
     *            - user to get config by
     * @return config or null if nothing found
     */
    public static InitialsConfig getByUser(EntityManager manager, User user) {
        InitialsConfig config = null;
        // Reading a result list rather than a single result means a user without a row gives null
        // instead of an exception, and if more than one row matched, only the first is returned; a
        // null user throws at user.getId().
        List<InitialsConfig> results = manager.createNamedQuery(NQ_GET_BY_USER, InitialsConfig.class)
                .setParameter("userId", user.getId()).getResultList();

        if (!results.isEmpty()) {
            config = results.get(0);
        }

        return config;
    }

}
