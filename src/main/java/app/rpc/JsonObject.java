/*
 * Holds a JSON object as an ordered list of named members and converts it to and from org.json's
 * JSONObject. Input from parse or the JSONObject constructor goes through readMembers, which maps
 * each value to the matching JsonValue subtype and recurses into nested arrays and objects.
 * toJsonObject walks the members back the other way, choosing the conversion by each value's
 * getType tag. Lookups such as getArray and getString scan the list through findMember.
 */
package app.rpc;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @apiNote
 * 
 * This class is the application's representation of a JSON object, and it
 * extends {@link app.rpc.JsonValue}. A JsonObject instance is composed of
 * zero or more members, held as {@link app.rpc.JsonMember} objects.
 *
 */
public class JsonObject extends JsonValue {

	/**
	 * Kept as a list, not a map, so put and addMember never replace an earlier member of the same
	 * name; findMember returns the first match.
	 */
	protected List<JsonMember> members;

	public JsonObject() {
		members = new LinkedList<JsonMember>();
	}

	public JsonObject(JSONObject o) {
		members = readMembers(o);
	}

	/**
	 * Returns null rather than throwing when the text is not a valid JSON object, so callers must
	 * check the result.
	 */
	public static JsonObject parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			return new JsonObject(o);
		} catch (JSONException je) {
			return null;
		}
	}

	@Override
	public Object toJavaObject() {
		return toJsonObject();
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONObject;
	}

	public JsonObject addMember(JsonMember m) {
		members.add(m);
		return this;
	}
	
	public JsonObject put(String name, JsonValue value) {
	    addMember(new JsonMember(name, value));
	    return this;
	}

	protected JSONObject toJsonObject() {
		try {
			JSONObject o = new JSONObject();

			for (JsonMember m : members) {
				// Each case casts to the class that matches the tag, so a value whose getType
				// disagrees with its class throws ClassCastException.
				switch (m.value.getType()) {
				case JSONObject:
					o.put(m.name, ((JsonObject) m.value).toJsonObject());
					break;
				case JSONArray:
					o.put(m.name, ((JsonArray) m.value).toJsonArray());
					break;
				case JSONString:
					o.put(m.name, ((JsonString) m.value).getValue());
					break;
				case JSONNumber:
					o.put(m.name, ((JsonNumber) m.value).getValue());
					break;
				case JSONTrue:
					o.put(m.name, true);
					break;
				case JSONFalse:
					o.put(m.name, false);
					break;
				case JSONNull:
					o.put(m.name, JSONObject.NULL);
				}
			}

			return o;
		} catch (JSONException je) {
			return null;
		}
	}

	/**
	 * Member order follows o.names(), which need not match the source text. Longs, such as
	 * 10000000000, are widened to double as in JsonArray. A JSONException yields null instead of a
	 * list.
	 */
	protected List<JsonMember> readMembers(JSONObject o) {
		try {
			List<JsonMember> l = new LinkedList<JsonMember>();
			JSONArray a = o.names();
			// an empty object has no names
			if (a == null) {
				return l;
			}
			for (int i = 0; i < a.length(); i++) {
				String name = a.getString(i);

				JsonMember m;
				Object e = o.get(name);
				// A value of any type not listed below matches no branch, so its member is left
				// out of the list.
				if (e != JSONObject.NULL) {
					if (e instanceof String) {
						m = new JsonMember(name, (String) e);
						l.add(m);
					} else if (e instanceof Double) {
						m = new JsonMember(name, new JsonNumber(((Double) e).doubleValue()));
						l.add(m);
					} else if (e instanceof Integer) {
						m = new JsonMember(name, new JsonNumber(((Integer) e).intValue()));
						l.add(m);
					} else if (e instanceof Long) {
						m = new JsonMember(name, new JsonNumber(((Long) e).longValue()));
						l.add(m);
					} else if (e instanceof JSONArray) {
						m = new JsonMember(name, new JsonArray((JSONArray) e));
						l.add(m);
					} else if (e instanceof JSONObject) {
						m = new JsonMember(name, new JsonObject((JSONObject) e));
						l.add(m);
					} else if (e instanceof Boolean) {
						m = ((Boolean) e).booleanValue() ? new JsonMember(name, new JsonTrue())
								: new JsonMember(name, new JsonFalse());
						l.add(m);
					}
				} else {
					m = new JsonMember(name, new JsonNull());
					l.add(m);
				}
			}

			return l;
		} catch (JSONException je) {
			return null;
		}
	}

	/**
	 * Returns the first member whose name equals the argument, or null; each lookup costs time
	 * linear in the member count.
	 */
	public JsonMember findMember(String name) {
		for (JsonMember m : members) {
			if (m.name.equals(name)) {
				return m;
			}
		}

		return null;
	}

	public JsonArray getArray(String name) {
		JsonMember m = findMember(name);
		// An absent member gives null, while a present member holding a non-array value makes the
		// cast throw ClassCastException.
		return (m == null) ? null : (JsonArray) m.value;
	}

	public String getString(String name) {
		JsonMember m = findMember(name);
		return (m == null) ? null : ((JsonString) m.value).getValue();
	}

	public boolean hasMember(String name) {
		return (findMember(name) != null);
	}

	@Override
	public String toString() {
		return toJsonObject().toString();
	}

}
