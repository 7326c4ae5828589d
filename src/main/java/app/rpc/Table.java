package app.rpc;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a reader answer. The answer is a JSON object whose "table" member lists the
 * columns as [name, type code] pairs and whose "rows" member lists the rows as arrays of values in
 * column order. {@link #loadRow} loads one row into the columns' values.
 */
public class Table {
    private final List<Field> fields = new ArrayList<>();

    public static Table fromJsonArray(JsonArray array) throws JsonParseException {
        if (array == null) {
            throw new JsonParseException("The answer holds no reader");
        }
        Table table = new Table();
        for (int i = 0; i < array.size(); i++) {
            JsonArray column = array.getArray(i);
            table.fields.add(new Field(column.getString(0), column.getInteger(1)));
        }
        return table;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Field getFieldAt(int i) {
        return fields.get(i);
    }

    public Field getField(String name) throws JsonParseException {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new JsonParseException("No column " + name);
    }

    /**
     * Loads the row at position into the fields; false when the reader has no such row.
     */
    public static boolean loadRow(Table table, JsonObject json, int position) {
        JsonArray rows = json.getArray("rows");
        if (position >= rows.size()) {
            return false;
        }
        JsonArray values = rows.getArray(position);
        for (int i = 0; i < table.fields.size(); i++) {
            JsonValue v = values.get(i);
            table.fields.get(i).getFieldValue().setObject(v instanceof JsonNull ? null : v.toJavaObject());
        }
        return true;
    }

    /**
     * One column: its name and the value it holds for the current row, typed by the column's code.
     */
    public static class Field {
        private final String name;
        private final FieldValueImpl value = new FieldValueImpl();

        public Field(String name, int dataType) {
            this.name = name;
            this.value.setDataType(dataType);
        }

        public String getName() {
            return name;
        }

        public FieldValueImpl getFieldValue() {
            return value;
        }
    }
}
