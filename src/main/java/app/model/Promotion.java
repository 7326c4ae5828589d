/*
 * Holds a grade's fields, each with a setter, and carries them across a Parcel together with its
 * warehouse. The five-argument constructor leaves the warehouse null; the parcel constructor hands
 * off to the six-argument one.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A grade (lot) of a product: its description, the quantity, the manufacture and expiry dates
 * and the warehouse holding it. Id 0 marks a grade not yet on the server.
 */
public class Promotion implements Parcelable {
    /**
     * Without an equals override, lists find a grade by identity, not by id.
     */
    private int id;
    private String name;
    private double quantity;
    private Date manufactureDate;
    private Date expiryDate;
    /**
     * Null when the grade was built without a warehouse; writeParcelable and readParcelable carry
     * that null through a parcel.
     */
    private Additive warehouse;

    public Promotion(int id, String name, double quantity, Date manufactureDate, Date expiryDate) {
        this(id, name, quantity, manufactureDate, expiryDate, null);
    }

    public Promotion(int id, String name, double quantity, Date manufactureDate, Date expiryDate, Additive warehouse) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.manufactureDate = manufactureDate;
        this.expiryDate = expiryDate;
        this.warehouse = warehouse;
    }

    protected Promotion(Parcel in) {
        // Java evaluates arguments left to right, so the reads run in the order writeToParcel
        // writes: id, name, quantity, manufacture date, expiry date, warehouse. A change to the
        // order on one side breaks the other.
        this(in.readInt(), in.readString(), in.readDouble(), (Date) in.readSerializable(),
                (Date) in.readSerializable(), in.<Additive>readParcelable(Additive.class.getClassLoader()));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Date getManufactureDate() {
        return manufactureDate;
    }

    public void setManufactureDate(Date manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Additive getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Additive warehouse) {
        this.warehouse = warehouse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(quantity);
        // Dates go as Serializable, so a null date is written and read back as null.
        dest.writeSerializable(manufactureDate);
        dest.writeSerializable(expiryDate);
        // The warehouse is written by its own writeToParcel, so its id, name and quantity travel
        // with the grade.
        dest.writeParcelable(warehouse, flags);
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };
}
