package app.util2;

import java.math.BigDecimal;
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
        // Plain text with two decimal digits, e.g. "1,50" and "10000000,00"
        String str =
                BigDecimal.valueOf(roundToCents(amount)).setScale(2, RoundingMode.HALF_UP)
                        .toPlainString().replace(".", ",");

        StringBuilder builder =
                new StringBuilder(str).reverse();

        // Thousands separators are inserted on the reversed text, after the decimal part and
        // never before a minus sign
        for(int i = 3; i < builder.length(); i += 4)
            if(i + 3 < builder.length() && builder.charAt(i + 3) != '-')
                builder.insert(i + 3, '.');

        return builder.reverse().toString();
    }

    // Rounds to two decimal places, whatever the sign, size or notation of the value
    public static double roundToCents(double value) {
        // 1234.5678 gives 1234.57, -1.2468 gives -1.25 and 0.1234 gives 0.12.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
