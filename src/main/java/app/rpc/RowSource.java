package app.rpc;

/**
 * Rows read one at a time into the fields of a {@link Table}, as {@link CursorJsonWriter} walks them.
 */
public interface RowSource {

    Table getTable();

    boolean next();

}
