package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A grade (lot) of a product: its description, the quantity in price, the manufacture (start) and
 * validity (end) dates and the warehouse holding it. Id 0 marks a grade not yet on the server.
 */
public class Promotion implements Parcelable {
    private int id;
    private String name;
    private double price;
    private Date startDate;
    private Date endDate;
    private Additive additive;

    public Promotion(int id, String name, double price, Date startDate, Date endDate) {
        this(id, name, price, startDate, endDate, null);
    }

    public Promotion(int id, String name, double price, Date startDate, Date endDate, Additive additive) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.startDate = startDate;
        this.endDate = endDate;
        this.additive = additive;
    }

    protected Promotion(Parcel in) {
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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Additive getAdditive() {
        return additive;
    }

    public void setAdditive(Additive additive) {
        this.additive = additive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
        dest.writeParcelable(additive, flags);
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
