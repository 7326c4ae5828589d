package app.rpc;

/**
 * 
 * @apiNote
 * 
 * This class is used to represent a single token from an input stream.
 * It contains information about where the token occurred in the stream
 * as well as its the type and value.
 * 
 *
 */
public class Token {

	public String label; // type label
	public int start, end; //starting and ending position in the stream
	public String value;

	/**
	 * Stores the arguments as given; nothing checks that start does not exceed end.
	 */
	public Token(String l, int s, int e, String v) {

		label = l;
		start = s;
		end = e;
		value = v;
	}

}
