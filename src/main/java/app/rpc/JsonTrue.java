package app.rpc;

/**
 * 
 * @apiNote
 * 
 * Represents a {@code true} value.
 * 
 */
public class JsonTrue extends JsonValue {
	@Override
	public Object toJavaObject() {
		return Boolean.TRUE;
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONTrue;
	}

}
