/*
 * Hibernate Oracle 10g dialect that reports identity-column support and reads each new id back as
 * the currval of a per-column sequence.
 */
package com.tallara.online.utils;

import org.hibernate.dialect.Oracle10gDialect;

public class DigiOracle10gDialect extends Oracle10gDialect {

    public boolean supportsIdentityColumns() {
        return true;
    }

    public boolean hasDataTypeInIdentityColumn() {
        return false;
    }

    /**
     * Table doc and column id give: select doc_id_seq.currval from dual. The type argument is
     * ignored.
     */
    public String getIdentitySelectString(String table, String column, int type) {
        return new StringBuilder().append("select ").append(table).append('_').append(column).append("_seq.currval").append(" from dual").toString();
    }
}
