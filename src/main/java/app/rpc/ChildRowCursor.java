/*
 * Builds a RowCursor subclass by parsing the object's "table" array into a Table, then handing the
 * whole object on as its row source.
 */
package app.rpc;

public class ChildRowCursor extends RowCursor {

	public ChildRowCursor(Table table, JsonObject json) {
		super(table, json);
	}

    public static ChildRowCursor fromJsonObject2(JsonObject object) throws JsonParseException {
        JsonArray array = object.getArray("table");
        Table table = Table.fromJsonArray(array);
        return new ChildRowCursor(table, object);
    }
}
