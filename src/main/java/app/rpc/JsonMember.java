package app.rpc;

/**
 * 
 * @apiNote
 * 
 * One name/value pair of a {@link app.rpc.JsonObject}.
 * 
 */
public class JsonMember {

	public String name;
	public JsonValue value;

	public JsonMember(String name, JsonValue value) {
		this.name = name;
		this.value = value;
	}

	public JsonMember(String name, String value) {
		this(name, new JsonString(value));
	}

}
