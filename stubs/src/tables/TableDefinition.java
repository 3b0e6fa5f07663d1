// Stand-in for an unidentified SDK SQLite store of events, logs and snapshots (not served): only the members the app calls.
package tables;

import columns.ColumnDef;

/**
 * One table of the store, e.g. "events" with at most maxRows rows: its column definitions, the
 * reader and writer of a row, the row filter (ColumnFilter) or error handler (ErrorHandler), the
 * schema, and the size bound (a byte count such as 4096, or a SizeLimit).
 */
public final class TableDefinition {
    public final String name;
    public final String maxRows;
    public final ColumnDef idColumn;
    public final ColumnDef timeColumn;
    public final ColumnDef typeColumn;
    public final ColumnDef payloadColumn;
    public final ColumnReader reader;
    public final ColumnWriter writer;
    public final ColumnDef keyColumn;
    public final Object rowHandler;
    public final Object schema;
    public final ColumnDef extraColumn;
    public final Object sizeLimit;

    public TableDefinition(String name, String maxRows, ColumnDef idColumn, ColumnDef timeColumn,
            ColumnDef typeColumn, ColumnDef payloadColumn, ColumnReader reader, ColumnWriter writer,
            ColumnDef keyColumn, Object rowHandler, Object schema, ColumnDef extraColumn, Object sizeLimit) {
        this.name = name;
        this.maxRows = maxRows;
        this.idColumn = idColumn;
        this.timeColumn = timeColumn;
        this.typeColumn = typeColumn;
        this.payloadColumn = payloadColumn;
        this.reader = reader;
        this.writer = writer;
        this.keyColumn = keyColumn;
        this.rowHandler = rowHandler;
        this.schema = schema;
        this.extraColumn = extraColumn;
        this.sizeLimit = sizeLimit;
    }
}
