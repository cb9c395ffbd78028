// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query: {@code new Select().from(Picture.class).where(...).execute()}. */
public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
