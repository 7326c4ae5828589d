/*
 * Represents JSON false: it converts to Boolean.FALSE for org.json, reports JSONFalse and prints
 * as the literal false.
 */
package app.rpc;

/**
 * 
 * @apiNote
 * 
 * Represents a {@code false} value.
 * 
 */
public class JsonFalse extends JsonValue {
	@Override
	public Object toJavaObject() {
		return Boolean.FALSE;
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONFalse;
	}

	public String toJsonText() {
		return "false";
	}

	@Override
	public String toString() {
		return toJsonText();
	}

}
