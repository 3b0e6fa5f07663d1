package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The onboarding event store (onboarding-events.db): one table events(id, body, created) where body
 * is the event JSON and created its time in ms, sent oldest first.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated create harmless. AUTOINCREMENT never reuses a deleted
        // row's id, so ids keep insertion order.
        db.execSQL("CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored event. Pending events are lost, not migrated.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
