/*
 * Persists a link to a template Document, identified by a random UUID external id set on first
 * persist. findTemplateLink finds a user's link by the template's external id, and
 * findTemplateByLink resolves a link id back to its template.
 */
package com.tallara.online.domain;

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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@NamedQueries({
	// Inner joins on template and author; unlike findByLink, this query does not exclude DELETED
	// templates.
	@NamedQuery(name = "TemplateLink.findTemplateLink", query = "SELECT link FROM TemplateLink link JOIN link.template template "
			+ "JOIN template.author author WHERE "
			+ "template.externalId = :templateExtId AND author.id = :userId"),
	@NamedQuery(name = "TemplateLink.findByLink", query = "SELECT link FROM TemplateLink link "
			+ "JOIN FETCH link.template template JOIN FETCH template.author author "
			+ "WHERE template.status <> com.tallara.online.domain.DocumentStatus.DELETED AND "
			+ "link.externalId = :linkId")  })
@Entity @Table(name = "TEMPLATE_LINK")
public class TemplateLink extends BaseEntity {
	
	@Id @Column(name = "ID") @GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "TEMPLATE_ID", nullable = false)
	private Document template;
	
	@Column(name = "EXTERNAL_ID", nullable = false, length = 36)
	private String externalId;
	
	public Document getTemplate() {
		return template;
	}
	
	public void setTemplate(Document template) {
		this.template = template;
	}
	
	public String getExternalId() {
		return externalId;
	}

	// Any value set here before the first persist is overwritten by initInserted.
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	@Override
	@PrePersist
	protected void initInserted(){
		super.initInserted();
		externalId = UUID.randomUUID().toString();
	}

	// Returns the first link on a template that this user authored, or null.
	public static TemplateLink findTemplateLink(EntityManager entityManager, String templateExternalId, User user) {
		List<TemplateLink> linkList =  entityManager.createNamedQuery("TemplateLink.findTemplateLink", TemplateLink.class).
				setParameter("templateExtId", templateExternalId).
				setParameter("userId", user.getId()).
				getResultList();
		return !linkList.isEmpty() ? linkList.get(0) : null;
	}
	
	// Fetches template and author in the same query, so the returned Document has both loaded even
	// after the EntityManager closes. A deleted template or an unknown link gives null.
	public static Document findTemplateByLink(EntityManager entityManager, String linkId){
		List<TemplateLink> linkList =  entityManager.createNamedQuery("TemplateLink.findByLink", TemplateLink.class).
				setParameter("linkId", linkId).
				getResultList();
		return !linkList.isEmpty() ? linkList.get(0).getTemplate() : null;
	}

}
