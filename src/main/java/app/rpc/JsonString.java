/*
 * Wraps a string as a JSON value; toJavaObject and getValue both return that string, or null if it
 * was built with null.
 */
package app.rpc;

/**
 * 
 * @apiNote
 * 
 * Represents a JSON string.
 * 
 */
public class JsonString extends JsonValue {

	protected String value;

	public JsonString(String value) {
		this.value = value;
	}

	@Override
	public Object toJavaObject() {
		return value;
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONString;
	}

	public String getValue() {
		return value;
	}

}
