package app.rpc;

/**
 * 
 * @apiNote
 *
 * This enumeration provides values for the types of elements that
 * might appear in a JSON structure. The {@link app.rpc.JsonValue}
 * objects are expected to implement the {@link app.rpc.JsonValue#getType()}
 * method, which returns one of these values.
 * 
 * 
 * **Description**
 * 
 * JSON messages are composed of "values" of various types. The structure
 * is recursive in that valid JSON structures can contain arrays and objects
 * whose elements are also valid JSON structures. JSON {@code object}s are a
 * collection of key/value pairs. The keys are always strings and the values
 * can be strings, numbers, booleans, other objects, arrays, or void. JSON
 * {@code Array}s are defined as a collection of zero or more JSON values.
 * 
 *
 */
public enum JsonType {
	/**
	 * True and false are separate constants, so callers test JSONTrue or JSONFalse rather than a
	 * boolean type. JsonObject.toJsonObject switches over every constant, so a new one needs a
	 * case there.
	 */
	JSONObject, JSONArray, JSONString, JSONNumber, JSONTrue, JSONFalse, JSONNull;
}
