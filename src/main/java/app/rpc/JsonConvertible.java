package app.rpc;

/**
 * 
 * @apiNote
 * 
 * This interface indicates that the implementing clas provides a
 * {@link #toJson()} method that writes the content of the class
 * to a {@link app.rpc.JsonObject} instance and returns the result.
 *
 */
public interface JsonConvertible {
	
	/**
	 * Implementations build a JsonObject holding their content. RowCursor does this without moving
	 * its position.
	 */
	public JsonObject toJson();
	
}
