/*
 * Holds one RPC argument: its kind and type name in public fields, and a newly created FieldValue
 * tagged with the data type, which getType reads back.
 */
package app.rpc;

public class RpcArgument {
    public int kind;
    public String typeName;
    private FieldValue value;

    public RpcArgument(String name, int kind, int dataType, String typeName) {
        super();
        this.kind = kind;
        this.typeName = typeName;
        this.value = new FieldValueImpl();
        this.value.setDataType(dataType);
    }

    public int getType() {
        return this.getValue().getDataType();
    }

    public FieldValue getValue() {
        return this.value;
    }
}
