// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** A select over one model's table. Repeated where calls are joined with AND. */
public final class From {
    private final Class<? extends Model> type;
    private final List<String> args = new ArrayList<String>();
    private String where;
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Adds a condition; each ? in the clause is bound to the next arg, passed as a string. */
    public From where(String clause, Object... values) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        for (Object value : values) {
            args.add(value == null ? null : value.toString());
        }
        return this;
    }

    /** Sets the ORDER BY clause, e.g. "timestamp DESC". */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Runs the query and returns every matching row. */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    /** Runs the query with LIMIT 1; null when no row matches. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        return ActiveAndroid.query((Class<T>) type, where,
                args.toArray(new String[args.size()]), orderBy, limit);
    }
}
