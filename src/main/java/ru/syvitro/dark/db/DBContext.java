/*
 * Abstract Room database with a single accessor, dbActions, for download list operations.
 */
package ru.syvitro.dark.db;

import androidx.room.RoomDatabase;

public abstract class DBContext extends RoomDatabase {
    public abstract DBInterface dbActions();
}
