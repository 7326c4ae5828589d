package app.rpc;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @apiNote
 * This class is the application's implementation of the JSON Array definition, and
 * it extends {@link app.rpc.JsonValue}. It contains a list of
 * zero or more {@link app.rpc.JsonValue} objects in the order they were
 * inserted into the Array.
 *
 */
public final class JsonArray extends JsonValue {
	/**
	 * LinkedList makes get(i) walk the list, so an indexed loop up to size() is quadratic.
	 */
	protected List<JsonValue> elements;

	public JsonArray() {
		elements = new LinkedList<JsonValue>();
	}

	/**
	 * readElements returns null on a JSONException, which leaves elements null.
	 */
	public JsonArray(JSONArray a) {
		elements = readElements(a);
	}

	/**
	 * Unlike JsonObject.parse, malformed text raises JsonParseException with the library message
	 * instead of returning null.
	 */
	public static JsonArray parse(String s) throws JsonParseException {
		try {
			return new JsonArray(new JSONArray(s));
		} catch (JSONException je) {
			throw new JsonParseException(je.getMessage());
		}
	}

	@Override
	public Object toJavaObject() {
		return toJsonArray();
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONArray;
	}

	/**
	 * Appends the number to the elements as a {@link app.rpc.JsonNumber}.
	 * 
	 * @param n
	 *            Specifies the number to be inserted into the {@link JsonArray}
	 *            object.
	 * @return The containing {@code JsonArray} is returned.
	 */
	public JsonArray addDouble(double n) {
		elements.add(new JsonNumber(n));
		return this;
	}

	/**
	 * Appends the number to the elements as a {@link app.rpc.JsonNumber}.
	 * 
	 * @param n
	 *            Specifies the number to be inserted into the {@link JsonArray}
	 *            object.
	 * @return The containing {@code JsonArray} is returned.
	 */
	public JsonArray addInt(int n) {
		elements.add(new JsonNumber(n));
		return this;
	}

	/**
	 * Appends the number to the elements as a {@link app.rpc.JsonNumber}.
	 * 
	 * @param n
	 *            Specifies the number to be inserted into the {@link JsonArray}
	 *            object.
	 * @return The containing {@code JsonArray} is returned.
	 */
	public JsonArray addLong(long n) {
		elements.add(new JsonNumber(n));
		return this;
	}

	public JsonArray addValue(JsonValue v) {
		elements.add(v);
		return this;
	}

	/**
	 * Maps org.json values to the wrapper types, and JSONObject.NULL becomes JsonNull. Other
	 * types, such as Float or BigDecimal, and a plain Java null match no branch and add nothing.
	 */
	public JsonArray addObject(Object o) {
		if (o != JSONObject.NULL) {
			if (o instanceof String) {
				elements.add(new JsonString((String) o));
			} else if (o instanceof Double) {
				elements.add(new JsonNumber(((Double) o).doubleValue()));
			} else if (o instanceof Integer) {
				elements.add(new JsonNumber(((Integer) o).intValue()));
			} else if (o instanceof Long) {
				elements.add(new JsonNumber(((Long) o).longValue()));
			} else if (o instanceof JSONArray) {
				elements.add(new JsonArray((JSONArray) o));
			} else if (o instanceof JSONObject) {
				elements.add(new JsonObject((JSONObject) o));
			} else if (o instanceof Boolean) {
				if (((Boolean) o).booleanValue()) {
					elements.add(new JsonTrue());
				} else {
					elements.add(new JsonFalse());
				}
			}
		} else {
			elements.add(new JsonNull());
		}

		return this;
	}

	/**
	 * Appends the string to the elements as a {@link app.rpc.JsonString}.
	 * 
	 * @param o
	 *            Specifies the string to be appended to the {@link JsonArray}.
	 * @return The containing {@code JsonArray} is returned.
	 */
	public JsonArray addString(String o) {
		elements.add(new JsonString(o));
		return this;
	}

	/**
	 * Appends the boolean to the elements.
	 * 
	 * @param o
	 *            Specifies the boolean to be appended to the {@link JsonArray}.
	 * @return The containing {@code JsonArray} is returned.
	 */
	public JsonArray addBoolean(boolean o) {
		if (o) {
			elements.add(new JsonTrue());
		} else {
			elements.add(new JsonFalse());
		}
		return this;
	}

	protected JSONArray toJsonArray() {
		JSONArray a = new JSONArray();

		for (JsonValue v : elements) {
			a.put(v.toJavaObject());
		}

		return a;
	}

	/**
	 * Uses the same mapping as addObject. A JSONException yields null instead of a list.
	 */
	protected List<JsonValue> readElements(JSONArray a) {
		try {
			List<JsonValue> l = new LinkedList<JsonValue>();
			for (int i = 0; i < a.length(); i++) {
				Object e = a.get(i);
				if (e != JSONObject.NULL) {
					if (e instanceof String) {
						l.add(new JsonString((String) e));
					} else if (e instanceof Double) {
						l.add(new JsonNumber(((Double) e).doubleValue()));
					} else if (e instanceof Integer) {
						l.add(new JsonNumber(((Integer) e).intValue()));
					} else if (e instanceof Long) {
						l.add(new JsonNumber(((Long) e).longValue()));
					} else if (e instanceof JSONArray) {
						l.add(new JsonArray((JSONArray) e));
					} else if (e instanceof JSONObject) {
						l.add(new JsonObject((JSONObject) e));
					} else if (e instanceof Boolean) {
						JsonValue v = ((Boolean) e).booleanValue() ? new JsonTrue() : new JsonFalse();
						l.add(v);
					}
				} else {
					l.add(new JsonNull());
				}
			}

			return l;
		} catch (JSONException je) {
			return null;
		}
	}

	public JsonValue get(int i) {
		return elements.get(i);
	}

	/**
	 * Any element other than JsonTrue reads as FALSE, including numbers and JsonNull. An index out
	 * of range throws IndexOutOfBoundsException.
	 */
	public Boolean getBoolean(int i) {
		JsonValue v = get(i);

		if (v == null)
			return null;
		return (v instanceof JsonTrue) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Throws ClassCastException if the element is not a JsonNumber.
	 */
	public Double getDouble(int i) {
		JsonValue v = get(i);

		if (v == null)
			return null;
		return ((JsonNumber) v).getValue();
	}

	/**
	 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A null value throws
	 * NullPointerException on unboxing.
	 */
	public Integer getInteger(int i) {
		return getDouble(i).intValue();
	}

	public JsonArray getArray(int i) {
		JsonValue v = get(i);

		if (v == null)
			return null;
		return (JsonArray) v;
	}

	public String getString(int i) {
		JsonValue v = get(i);

		if (v == null)
			return null;
		return ((JsonString) v).getValue();
	}

	/**
	 * Returned as long, although a list size never exceeds int range.
	 */
	public long size() {
		return elements.size();
	}

	@Override
	public String toString() {
		return toJsonArray().toString();
	}

}
