package app.rpc;

/**
 * Holds the value as an Object: Integer, Double, Boolean, String or, for a reader, a
 * {@link RowCursor}. Numbers read from JSON are Doubles, so the as-getters go through Number.
 */
public class FieldValueImpl implements FieldValue {
    private int dataType;
    private Object value;

    @Override
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getDataType() {
        return this.dataType;
    }

    /**
     * The type code of the value, the one its column or argument declares.
     */
    public int valueType() {
        return this.dataType;
    }

    @Override
    public void setInt(int value) {
        this.value = value;
    }

    @Override
    public void setDouble(double value) {
        this.value = value;
    }

    @Override
    public void setBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public void setString(String value) {
        this.value = value;
    }

    @Override
    public void setObject(Object value) {
        this.value = value;
    }

    @Override
    public String getString() {
        return (String) this.value;
    }

    @Override
    public Object getObject() {
        return this.value;
    }

    public int asInt() {
        return ((Number) this.value).intValue();
    }

    public long asLong() {
        return ((Number) this.value).longValue();
    }

    public double asDouble() {
        return ((Number) this.value).doubleValue();
    }

    public double asReal() {
        return asDouble();
    }

    public double asDecimal() {
        return asDouble();
    }

    public String asString() {
        return (String) this.value;
    }
}
