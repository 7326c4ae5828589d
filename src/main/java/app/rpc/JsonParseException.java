package app.rpc;

/**
 * Raised for malformed JSON, and by {@link Session} for an error answer of the store server or a
 * time-out, carrying the server's or the socket's message.
 */
public class JsonParseException extends Exception {

	public JsonParseException(String message) {
		super(message);
	}

}
