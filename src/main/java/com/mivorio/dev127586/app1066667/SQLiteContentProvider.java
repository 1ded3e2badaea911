/*
 * Declares an abstract ContentProvider base whose only member is a per-thread Boolean flag.
 */
package com.mivorio.dev127586.app1066667;

import android.content.ContentProvider;

/**
 * A {@link android.content.ContentProvider} for
 * {@link android.database.sqlite.SQLiteDatabase}.
*/
public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

}
