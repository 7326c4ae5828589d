package app.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

import app.util2.NameFormatter;

/**
 * A product as the form shows and edits it. The constructor takes the columns in the order the
 * service reads them: brand holds GRUPO, barcode MARCA, category SECAO and image REFERENCIA; price
 * and cost are preço 1 and 2, tax the cost price and discount the maximum discount. The service
 * then puts the EAN in unitLabel and the validity in createdAt. promotions holds the grades and is
 * null until they are loaded.
 */
public class Medicine extends Product {

    /**
     * In the order of the form's type spinner.
     */
    public enum MedicineType {
        COMUM, MEDICAMENTO, ANTIBIOTICO, PSICOTROPICO
    }

    private final String brand;
    private final String barcode;
    private final String category;
    private String normalizedName;
    private String normalizedBrand;
    private String normalizedBarcode;
    private String normalizedCategory;
    private String image;
    private String unitLabel;
    private double price;
    private double cost;
    private final double tax;
    private final double discount;
    private final double authorizedDiscount;
    private final double stock;
    private final char status;
    private MedicineType type = MedicineType.COMUM;
    private Date createdAt;
    private ArrayList<Promotion> promotions;

    public Medicine(int id, String name, String brand, String barcode, String category, String image,
                    String unitLabel, double price, double cost, double tax, double discount,
                    double authorizedDiscount, double stock, char status) {
        super(id, name);
        this.brand = brand;
        this.barcode = barcode;
        this.category = category;
        this.image = image;
        this.unitLabel = unitLabel;
        this.price = price;
        this.cost = cost;
        this.tax = tax;
        this.discount = discount;
        this.authorizedDiscount = authorizedDiscount;
        this.stock = stock;
        this.status = status;
    }

    protected Medicine(Parcel in) {
        super(in);
        brand = in.readString();
        barcode = in.readString();
        category = in.readString();
        normalizedName = in.readString();
        normalizedBrand = in.readString();
        normalizedBarcode = in.readString();
        normalizedCategory = in.readString();
        image = in.readString();
        unitLabel = in.readString();
        price = in.readDouble();
        cost = in.readDouble();
        tax = in.readDouble();
        discount = in.readDouble();
        authorizedDiscount = in.readDouble();
        stock = in.readDouble();
        status = (char) in.readInt();
        type = MedicineType.values()[in.readInt()];
        createdAt = (Date) in.readSerializable();
        promotions = in.createTypedArrayList(Promotion.CREATOR);
    }

    /**
     * Fills the normalized names the screens show from the names as the server sends them.
     */
    public void normalize() {
        normalizedName = NameFormatter.formatPersonName(getName());
        normalizedBrand = NameFormatter.formatPersonName(brand);
        normalizedBarcode = NameFormatter.formatPersonName(barcode);
        normalizedCategory = NameFormatter.formatPersonName(category);
    }

    /**
     * The quantity held in the given warehouse, 0 when the product has no row for it. Without a
     * warehouse it is the product's own stock.
     */
    public double getPriceWith(Additive additive) {
        if (additive == null) return stock;
        int position = getAdditives().indexOf(additive);
        return position > -1 ? getAdditives().get(position).getPrice() : 0.0;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getNormalizedBrand() {
        return normalizedBrand;
    }

    public String getNormalizedBarcode() {
        return normalizedBarcode;
    }

    public String getNormalizedCategory() {
        return normalizedCategory;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getTax() {
        return tax;
    }

    public double getDiscount() {
        return discount;
    }

    public MedicineType getType() {
        return type;
    }

    public void setType(MedicineType type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public ArrayList<Promotion> getPromotions() {
        return promotions;
    }

    public void setPromotions(ArrayList<Promotion> promotions) {
        this.promotions = promotions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(brand);
        dest.writeString(barcode);
        dest.writeString(category);
        dest.writeString(normalizedName);
        dest.writeString(normalizedBrand);
        dest.writeString(normalizedBarcode);
        dest.writeString(normalizedCategory);
        dest.writeString(image);
        dest.writeString(unitLabel);
        dest.writeDouble(price);
        dest.writeDouble(cost);
        dest.writeDouble(tax);
        dest.writeDouble(discount);
        dest.writeDouble(authorizedDiscount);
        dest.writeDouble(stock);
        dest.writeInt(status);
        dest.writeInt(type.ordinal());
        dest.writeSerializable(createdAt);
        dest.writeTypedList(promotions);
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
