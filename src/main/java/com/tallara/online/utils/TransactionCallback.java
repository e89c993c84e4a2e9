package com.tallara.online.utils;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Manages entity manager
 *
 * @param <T> Return type
 */
public abstract class TransactionCallback<T> {

    /**
     * Executes given search in transaction
     *
     * @return casted Results
     */
    public T execute() {

        EntityManager em = JpaUtils.createEntityManager();
        EntityTransaction tr = em.getTransaction();
        // Each execute call gets its own EntityManager and transaction, committed only when
        // doInTransaction returns normally.
        tr.begin();

        try {
            T result = doInTransaction(em);
            tr.commit();
            return result;
        } catch (RuntimeException ex) {
            // commit may already have ended the transaction, so rollback runs only while it is
            // still active.
            if (tr.isActive()) {
                tr.rollback();
            }
            throw ex;
        } finally {
            // Always closed, so entities in the result are detached once execute returns.
            em.close();
        }
    }

    /**
     * Executes given search
     *
     * @param em entity manager
     * @return casted Results
     */
    public abstract T doInTransaction(EntityManager em);
}
