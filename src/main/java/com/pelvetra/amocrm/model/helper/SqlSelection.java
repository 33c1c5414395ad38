/*
 * Builds a WHERE clause together with its ? bind arguments: the list holds the arguments in order
 * and sql holds the clause text joined by AND or OR. Each add call appends one fragment and one
 * argument, so the argument order follows the fragment order.
 */
package com.pelvetra.amocrm.model.helper;

import java.util.ArrayList;
import java.util.Collection;

public class SqlSelection extends ArrayList<String> {
    private String sql;

    public static final String LOGIC_AND = "AND";
    public static final String LOGIC_OR = "OR";

    public void addSql(String sql) {
        addSql(sql, LOGIC_AND);
    }

    public void addSql(String sql, String logic) {
        // The first fragment ignores logic, since there is nothing before it to join to.
        if( this.sql == null )
            this.sql = sql;
        else
            this.sql += " " + logic + " " + sql;
    }

    public void add(String keySql, Collection<?> values) {
        add(keySql, values, LOGIC_AND);
    }

    public void add(String keySql, Collection<?> values, String logic) {
        for(Object val: values) {
            // Adds one fragment per value, so "a=?" followed by "id=?" with values [1,2] and OR
            // gives "a=? OR id=? OR id=?" with no grouping.
            add(keySql, val.toString(), logic);
        }
    }

    public void add(String keySql, String val) {
        add(keySql, val, LOGIC_AND);
    }

    public void add(String keySql, String value, String logic) {
        addSql(keySql, logic);
        add(value);
    }

    public void addBetween(String field, String from, String to) {
        addSql(field + " BETWEEN ? AND ?", LOGIC_AND);
        add(from);
        add(to);
    }

    public String getSql() {
        return sql;
    }

    public String[] getArray() {
        // Returns null when there are no arguments, which rawQuery accepts as no selection
        // arguments.
        return size() <= 0 ? null : toArray(new String[size()]);
    }
}
