package app.util2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

@SuppressWarnings("unused")
public final class MoneyUtil {

    static {
        new DecimalFormat("##,##0.00");
    }

    public static double percentOf(double amount, double percent) {
        // A zero amount or a percent at or below zero gives 0, e.g. percentOf(200, 15) = 30.
        if(amount != 0 && percent > 0)
            return (percent * amount) / 100.0d;
        else return 0;
    }

    public static String formatMoney(double amount) {
        String str =
                Double.toString(roundToSignificant(amount)).replace(".", ",");

        // Double.toString keeps one decimal digit where possible, e.g. "1,5", which is padded to
        // "1,50".
        if(str.charAt(str.length() - 2) == ',') str += "0";

        StringBuilder builder =
                new StringBuilder(str).reverse();

        // Thousands separators are inserted on the reversed text, after the decimal part
        for(int i = 3; i < builder.length(); i += 4)
            if(i + 3 < builder.length())
                builder.insert(i + 3, '.');

        return builder.reverse().toString();
    }

    // Precision is the count of characters before the dot plus two significant digits
    public static double roundToSignificant(double value) {
        int index = String.valueOf(value).indexOf(".");
        // For 1234.5678 the index is 4, so the precision is 6 and the result is 1234.57.
        MathContext mathContext = new MathContext(index + 2, RoundingMode.HALF_UP);
        return new BigDecimal(value, mathContext).doubleValue();
    }
}
