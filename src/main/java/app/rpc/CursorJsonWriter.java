package app.rpc;

import org.json.JSONObject;

/**
 * Writes the rows of a {@link RowSource} in the reader form {@link Table} reads: "table" with the
 * [name, type code] of each column and "rows" with the values of each row.
 */
public class CursorJsonWriter {

    public static JsonObject write(RowSource source) {
        Table table = source.getTable();
        JsonArray columns = new JsonArray();
        for (int i = 0; i < table.getFieldCount(); i++) {
            Table.Field field = table.getFieldAt(i);
            columns.addValue(new JsonArray().addString(field.getName()).addInt(field.getFieldValue().getDataType()));
        }
        JsonArray rows = new JsonArray();
        while (source.next()) {
            JsonArray values = new JsonArray();
            for (int i = 0; i < table.getFieldCount(); i++) {
                Object v = table.getFieldAt(i).getFieldValue().getObject();
                values.addObject(v == null ? JSONObject.NULL : v);
            }
            rows.addValue(values);
        }
        return new JsonObject().put("table", columns).put("rows", rows);
    }
}
