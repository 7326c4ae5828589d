package app.rpc;

/**
 * 
 * @apiNote
 * 
 * Implements the {@link JsonConvertible} interface and uses the
 * {@link CursorJsonWriter} class to convert the instance to a
 * {@link JsonObject}.
 */
public class RowCursor implements JsonConvertible, RowSource {
    private Table table;

    /**
     * -1 means before the first record. next() pre-increments, so its first call asks for row 0.
     */
    protected long position = -1;

    private JsonObject json;

    public RowCursor(Table table, JsonObject json) {
        this.json = json;
        this.setTable(table);
    }

    public static RowCursor fromJsonObject(JsonObject object) throws JsonParseException {
        JsonArray array = object.getArray("table");
        Table table = Table.fromJsonArray(array);
        return new RowCursor(table, object);
    }

    @Override
    public JsonObject toJson() {
        // save the current position so that this method does not move
        // the cursor as a side effect
        final long savedPosition = this.position;

        // Resetting makes the writer iterate from the first record. The finally block restores the
        // saved position even if writing throws.
        try {
            this.reset();
            return CursorJsonWriter.write(this);
        } finally {
            this.position = savedPosition;
        }
    }

    public Table getTable() {
        return table;
    }

    public FieldValueImpl getItemAt(int i) {
        return table.getFieldAt(i).getFieldValue();
    }

    /**
     * Retrieves an item from the current record in the cursor according to name
     * of the field.
     */
    public FieldValueImpl getItem(String fieldName) throws JsonParseException {
        return table.getField(fieldName).getFieldValue();
    }

    /**
     * Move to the next record.
     * 
     * @return true if a next record exists (that is, if this cursor's position
     *         had not already reached the end), and false otherwise.
     */
    public boolean next() {
        // Position advances even when no row exists, and any exception reads as false, so a failed
        // lookup ends iteration. The cast to int truncates positions beyond int range.
        try {
            return Table.loadRow(table, json, (int) ++position);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves the current position to the position before the first record.
     */
    public void reset() {
        position = -1;
    }

    protected void setTable(Table table) {
        this.table = table;
    }
}
