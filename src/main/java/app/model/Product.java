package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A product by its code and name, with its stock per warehouse. Every product the
 * service reads is a Medicine, which carries the rest.
 */
public abstract class Product implements Parcelable {
    private final int id;
    private final String name;
    private ArrayList<Additive> stocks = new ArrayList<>();

    public Product(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Product(Parcel in) {
        this(in.readInt(), in.readString());
        this.stocks = in.createTypedArrayList(Additive.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Additive> getStocks() {
        return stocks;
    }

    public void setStocks(ArrayList<Additive> stocks) {
        this.stocks = stocks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(stocks);
    }
}
