/*
 * Represents JSON null, converting to org.json's JSONObject.NULL sentinel rather than Java null,
 * and printing as null.
 */
package app.rpc;

import org.json.JSONObject;

public class JsonNull extends JsonValue {
	@Override
	public Object toJavaObject() {
		return JSONObject.NULL;
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONNull;
	}

	public String toJsonText() {
		return "null";
	}

	@Override
	public String toString() {
		return toJsonText();
	}
}
