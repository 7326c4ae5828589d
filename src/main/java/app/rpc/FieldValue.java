package app.rpc;

/**
 * A typed value: an argument of a {@link RpcRequest} or a field of a {@link Table} row. The data
 * type is one of the codes StoreRpcClient documents: 4 Boolean, 6 Integer, 7 Double, 18 Int64,
 * 23 TDBXReader, 25 decimal, 26 string.
 */
public interface FieldValue {

    void setDataType(int dataType);

    int getDataType();

    void setInt(int value);

    void setDouble(double value);

    void setBoolean(boolean value);

    void setString(String value);

    void setObject(Object value);

    String getString();

    Object getObject();
}
