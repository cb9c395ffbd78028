// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a Model field to a table column. Supported field types: long (primitive or boxed) and
 * String.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    /** Adds a UNIQUE constraint to the column. */
    boolean unique() default false;

    /** The ON CONFLICT clause of the UNIQUE constraint; only used when unique is true. */
    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    /** SQLite conflict resolution algorithms. */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }
}
