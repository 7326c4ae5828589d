package app.rpc;

/**
 * 
 * @apiNote
 * This class is the application's JSON number type, and it extends
 * {@link app.rpc.JsonValue}. While the purpose of this class is to contain
 * JSON Number types, it can also be created from ints and longs. The value
 * is always held as a {@link java.lang.Double}.
 *
 */
public final class JsonNumber extends JsonValue {

	/**
	 * Ints and longs are widened to double, so longs above 2^53 lose precision. For example,
	 * 9007199254740993 becomes 9007199254740992.
	 */
	protected Double value;

	/**
	 * Creates a new {@link app.rpc.JsonNumber} instance.
	 */
	public JsonNumber() {
		// With no value, getValue returns null and toString gives "null".
		value = null;
	}

	/**
	 * Creates a new {@link app.rpc.JsonNumber} instance.
	 * @param n
	 *   Specifies the value of the instance to be created.
	 *   
	 */
	public JsonNumber(double n) {
		value = Double.valueOf(n);
	}

	/**
	 * Creates a new {@link app.rpc.JsonNumber} instance.
	 * @param n
	 *   Specifies the value of the instance to be created.
	 */
	public JsonNumber(int n) {
		value = Double.valueOf(n);
	}

	/**
	 * 
	 * Creates a new {@link app.rpc.JsonNumber} instance
	 * 
	 * @param n
	 *   Specifies the value of the instance to be created.
	 * 
	 */
	public JsonNumber(long n) {
		value = Double.valueOf(n);
	}

	@Override
	public Object toJavaObject() {
		return value;
	}

	@Override
	public JsonType getType() {
		return JsonType.JSONNumber;
	}

	/**
	 * 
	 * @return
	 *   A {@link java.lang.Double} is returned, and it represents the current value
	 */
	public Double getValue() {
		return value == null ? null : value;
	}
	
	@Override
	public String toString() {
		return value != null ? value.toString() : "null";
	}

}
