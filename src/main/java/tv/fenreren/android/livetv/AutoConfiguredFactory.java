package tv.fenreren.android.livetv;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/** The catalogue database's cursor factory: plain SQLiteCursors, as the default factory makes. */
public final class AutoConfiguredFactory implements SQLiteDatabase.CursorFactory {
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        // Each query gets a plain SQLiteCursor over its driver and edit table, so no row is
        // filtered or changed here.
        return new SQLiteCursor(driver, editTable, query);
    }
}
