package app.rpc;

/**
 * 
 * @apiNote
 * 
 * The base of the application's JSON types. Each value gives its org.json form through
 * {@link #toJavaObject()} and its kind through {@link #getType()}.
 *
 */
public abstract class JsonValue {

	public abstract Object toJavaObject();

	public abstract JsonType getType();

}
