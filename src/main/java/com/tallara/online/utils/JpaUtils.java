/*
 * Holds one JPA EntityManagerFactory for the persistence unit tallara, built when the class is
 * first loaded, and hands out new EntityManagers from it. It also creates JDBC Blobs through
 * Hibernate's LobCreator, using the session behind a given EntityManager.
 */
package com.tallara.online.utils;

import java.io.InputStream;
import java.sql.Blob;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.LobCreator;

/**
 * Utility class for loading entity manager.
 */
public class JpaUtils {

    private static final Logger logger = Logger.getLogger(JpaUtils.class);

    /**
     * Shared by all callers; an EntityManagerFactory is thread-safe, unlike the EntityManagers it
     * creates.
     */
    private static final EntityManagerFactory entityManagerFactory;

    static {
        // Any failure, errors included, is logged and rethrown as ExceptionInInitializerError, so
        // the class fails to load and later uses of it throw NoClassDefFoundError.
        try {
            entityManagerFactory = Persistence.createEntityManagerFactory("tallara");
        } catch (Throwable ex) {
            ex.printStackTrace();
            logger.error("Failed to create entity manager factory", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Each call returns a new EntityManager, which the caller must close.
     */
    public static EntityManager createEntityManager() {
        return entityManagerFactory.createEntityManager();
    }

    /**
     * Needs a Hibernate-backed EntityManager; for any other provider, unwrap throws
     * PersistenceException.
     */
    public static Blob createBlob(EntityManager em, InputStream stream, long length) {
        Session session = em.unwrap(Session.class);
        LobCreator creator = Hibernate.getLobCreator(session);
        return creator.createBlob(stream, length);
    }

    public static Blob createBlob(EntityManager em, byte[] bytes) {
        Session session = em.unwrap(Session.class);
        LobCreator creator = Hibernate.getLobCreator(session);
        return creator.createBlob(bytes);
    }
}
