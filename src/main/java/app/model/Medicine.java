/*
 * Extends the base product with the catalogue columns, the prices, the stock, the type and
 * validity the form edits, and the grade list, and carries all of them across a Parcel. The
 * server's columns come in through the constructor, normalize then derives the display names, and
 * getStockIn finds a warehouse's quantity among the inherited stock rows. The Parcel constructor
 * and writeToParcel must keep the same field order, after the base class's id, name and stock
 * rows.
 */
package app.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

import app.util2.NameFormatter;

/**
 * A product as the form shows and edits it. The constructor takes the columns in the order the
 * service reads them. The service then puts the EAN in ean and the validity in expiryDate. grades
 * is null until the grades are loaded.
 */
public class Medicine extends Product {

    /**
     * In the order of the form's type spinner.
     */
    public enum MedicineType {
        COMUM, MEDICAMENTO, ANTIBIOTICO, PSICOTROPICO
    }

    /**
     * Group, brand and section are fixed at construction; only their normalized forms, filled by
     * normalize, change later.
     */
    private final String group;
    private final String brand;
    private final String section;
    private String normalizedName;
    private String normalizedGroup;
    private String normalizedBrand;
    private String normalizedSection;
    /**
     * Reference, EAN and the two prices have setters, so the form can write edits back into the
     * same object.
     */
    private String reference;
    private String ean;
    private double price1;
    private double price2;
    /**
     * Cost, discounts, stock and status are read-only here; status is a single character code that
     * a parcel carries as an int.
     */
    private final double costPrice;
    private final double maxDiscount;
    private final double authorizedDiscount;
    private final double stock;
    private final char status;
    /**
     * The constructor leaves the type at COMUM; the form sets any other type through setType.
     */
    private MedicineType type = MedicineType.COMUM;
    private Date expiryDate;
    /**
     * A null list comes back from a parcel as null, because writeTypedList marks it and
     * createTypedArrayList returns null for that mark.
     */
    private ArrayList<Promotion> grades;

    public Medicine(int id, String name, String group, String brand, String section, String reference,
                    String ean, double price1, double price2, double costPrice, double maxDiscount,
                    double authorizedDiscount, double stock, char status) {
        super(id, name);
        this.group = group;
        this.brand = brand;
        this.section = section;
        this.reference = reference;
        this.ean = ean;
        this.price1 = price1;
        this.price2 = price2;
        this.costPrice = costPrice;
        this.maxDiscount = maxDiscount;
        this.authorizedDiscount = authorizedDiscount;
        this.stock = stock;
        this.status = status;
    }

    /**
     * Reads in exactly the order writeToParcel writes, after Product's own fields; a new field
     * must be added at the same place in both.
     */
    protected Medicine(Parcel in) {
        super(in);
        group = in.readString();
        brand = in.readString();
        section = in.readString();
        normalizedName = in.readString();
        normalizedGroup = in.readString();
        normalizedBrand = in.readString();
        normalizedSection = in.readString();
        reference = in.readString();
        ean = in.readString();
        price1 = in.readDouble();
        price2 = in.readDouble();
        costPrice = in.readDouble();
        maxDiscount = in.readDouble();
        authorizedDiscount = in.readDouble();
        stock = in.readDouble();
        // The status char was written as an int, so this cast restores it.
        status = (char) in.readInt();
        // The type travels as its ordinal, so the enum order must stay the same between writing
        // and reading; an ordinal outside the constants throws ArrayIndexOutOfBoundsException.
        type = MedicineType.values()[in.readInt()];
        expiryDate = (Date) in.readSerializable();
        grades = in.createTypedArrayList(Promotion.CREATOR);
    }

    /**
     * Fills the normalized names the screens show from the names as the server sends them.
     */
    public void normalize() {
        // Until this runs, each getNormalized getter returns null.
        normalizedName = NameFormatter.formatPersonName(getName());
        normalizedGroup = NameFormatter.formatPersonName(group);
        normalizedBrand = NameFormatter.formatPersonName(brand);
        normalizedSection = NameFormatter.formatPersonName(section);
    }

    /**
     * The quantity held in the given warehouse, 0 when the product has no row for it. Without a
     * warehouse it is the product's own stock.
     */
    public double getStockIn(Additive warehouse) {
        // indexOf goes through Additive.equals, which compares ids only, so any warehouse object
        // with the same id finds the row. With a row of id 3 holding 12.5, a warehouse of id 3
        // gives 12.5 and one of id 9 gives 0.0.
        if (warehouse == null) return stock;
        int position = getStocks().indexOf(warehouse);
        return position > -1 ? getStocks().get(position).getQuantity() : 0.0;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getNormalizedGroup() {
        return normalizedGroup;
    }

    public String getNormalizedBrand() {
        return normalizedBrand;
    }

    public String getNormalizedSection() {
        return normalizedSection;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public double getPrice1() {
        return price1;
    }

    public void setPrice1(double price1) {
        this.price1 = price1;
    }

    public double getPrice2() {
        return price2;
    }

    public void setPrice2(double price2) {
        this.price2 = price2;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public double getMaxDiscount() {
        return maxDiscount;
    }

    public MedicineType getType() {
        return type;
    }

    public void setType(MedicineType type) {
        this.type = type;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public ArrayList<Promotion> getGrades() {
        return grades;
    }

    public void setGrades(ArrayList<Promotion> grades) {
        this.grades = grades;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base writes id, name and the stock rows first, which matches super(in) in the parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(group);
        dest.writeString(brand);
        dest.writeString(section);
        dest.writeString(normalizedName);
        dest.writeString(normalizedGroup);
        dest.writeString(normalizedBrand);
        dest.writeString(normalizedSection);
        dest.writeString(reference);
        dest.writeString(ean);
        dest.writeDouble(price1);
        dest.writeDouble(price2);
        dest.writeDouble(costPrice);
        dest.writeDouble(maxDiscount);
        dest.writeDouble(authorizedDiscount);
        dest.writeDouble(stock);
        dest.writeInt(status);
        dest.writeInt(type.ordinal());
        dest.writeSerializable(expiryDate);
        dest.writeTypedList(grades);
    }

    public static final Creator<Medicine> CREATOR = new Creator<Medicine>() {
        @Override
        public Medicine createFromParcel(Parcel in) {
            return new Medicine(in);
        }

        @Override
        public Medicine[] newArray(int size) {
            return new Medicine[size];
        }
    };
}
