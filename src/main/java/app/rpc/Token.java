package app.rpc;

/**
 * 
 * @apiNote
 * 
 * Describes one argument of a remote method: its name, its kind (1 an
 * input, 4 the result slot), its numeric data type and the type name
 * that goes with that data type.
 * 
 *
 */
public class Token {

	public String name;
	public int kind, dataType;
	public String typeName;

	/**
	 * Stores the arguments as given; nothing checks them.
	 */
	public Token(String name, int kind, int dataType, String typeName) {

		this.name = name;
		this.kind = kind;
		this.dataType = dataType;
		this.typeName = typeName;
	}

}
