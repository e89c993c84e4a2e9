/*
 * Persists a verification string tied to one user, with a VALID or USED status and an expiry time.
 * The two static lookups each run a named JPQL query that keeps only VALID tokens whose validTill
 * lies after the database's current time, then return the first row or null.
 */
package com.tallara.online.domain;

import java.util.Date;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Both queries compare against CURRENT_TIMESTAMP, so expiry follows the database clock, and the
 * strict comparison treats a token as expired from the moment validTill is reached.
 */
@NamedQueries({
        @NamedQuery(name = "VerificationToken.findValidByUserEmail",
                query = "SELECT token FROM VerificationToken token JOIN token.user user WHERE" +
                        " user.email = :email AND token.status = com.tallara.online.domain.VerificationTokenStatus.VALID" +
                        " AND token.validTill > CURRENT_TIMESTAMP"),
        @NamedQuery(name = "VerificationToken.findValidByToken",
                query = "SELECT token FROM VerificationToken token JOIN FETCH token.user user WHERE" +
                        " token.token = :tokenText AND token.status = com.tallara.online.domain.VerificationTokenStatus.VALID" +
                        " AND token.validTill > CURRENT_TIMESTAMP")
})
@Entity
@Table(name = "VERIFICATION_TOKEN")
public class VerificationToken extends com.tallara.online.domain.BaseEntity {
    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    // Loaded lazily, so the user row is read only on access inside an open persistence context
    // unless a query fetches it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;
    // At most 36 characters and never null in the table.
    @Column(name = "TOKEN", length = 36, nullable = false)
    private String token;
    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", length = 20, nullable = false)
    private VerificationTokenStatus status;
    @Column(name = "VALID_TILL", nullable = false)
    private Date validTill;

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public VerificationTokenStatus getStatus() {
        return this.status;
    }

    public void setStatus(VerificationTokenStatus status) {
        this.status = status;
    }

    public Date getValidTill() {
        return this.validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    // Returns a usable token of the user with this email, or null when none matches; the query has
    // no ordering, so with several matches the row returned follows the database's order, and the
    // user stays unloaded.
    public static VerificationToken findValidTokenByUserEmail(final EntityManager manager, final String email) {
        List<VerificationToken> tokens = manager.createNamedQuery("VerificationToken.findValidByUserEmail", VerificationToken.class)
                .setParameter("email", email)
                .getResultList();

        return !tokens.isEmpty() ? tokens.get(0) : null;
    }

    // Returns the usable token with this text, or null; JOIN FETCH loads the user in the same
    // query, so getUser() is already populated.
    public static VerificationToken findValidTokenByTokenText(final EntityManager manager, final String tokenText) {
        List<VerificationToken> tokens = manager.createNamedQuery("VerificationToken.findValidByToken", VerificationToken.class)
                .setParameter("tokenText", tokenText)
                .getResultList();

        return !tokens.isEmpty() ? tokens.get(0) : null;
    }
}
