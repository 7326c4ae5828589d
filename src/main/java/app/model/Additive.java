package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A warehouse (stock) and the quantity held there. Two instances are equal when their ids match,
 * so a product's own rows are found by the shared warehouse objects.
 */
public class Additive implements Parcelable {
    private final int id;
    private final String name;
    private double quantity;

    public Additive(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Additive(Parcel in) {
        this(in.readInt(), in.readString());
        this.quantity = in.readDouble();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Additive) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The spinners show the warehouse by its name.
     */
    @Override
    public String toString() {
        return name;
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
    }

    public static final Creator<Additive> CREATOR = new Creator<Additive>() {
        @Override
        public Additive createFromParcel(Parcel in) {
            return new Additive(in);
        }

        @Override
        public Additive[] newArray(int size) {
            return new Additive[size];
        }
    };
}
