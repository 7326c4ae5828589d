/*
 * Re-cases a name split on single spaces: DA, DE, DI, DO, DAS, DOS, EM, NO, NA, E, P and any word
 * containing "P/" become lower case; ME, COM, KDK, K&B, LTDA, EPP, words under three characters
 * and words with a dot stay as given; every other word keeps its first character and lower-cases
 * the rest, so "JOAO DA SILVA ME" gives "Joao da Silva ME".
 */
package app.util2;

@SuppressWarnings("unused")
public final class NameFormatter {

    public static String formatPersonName(String name) {
        if(name == null || name.isEmpty()) return name;

        String[] names =
                name.contains(" ") ? name.split(" ") : new String[] { name };

        String fullName = "";

        for(int i = 0; i < names.length; i++) {
            if(i > 0) fullName += " ";
            // All tests are case-sensitive and the lower-casing test runs first, so "DA" becomes
            // "da" even though it is under three characters.
            if (isPreposition(names[i]) || names[i].equals("E") ||
                    names[i].equals("P") || names[i].contains("P/")
                    || isContraction(names[i]))
                fullName += names[i].toLowerCase();
            else
                if (isCompanyAbbreviation(names[i])
                        || names[i].length() < 3 || names[i].contains("."))
                    fullName += names[i];
                else fullName += (names[i].charAt(0) + names[i]
                            .substring(1, names[i].length()).toLowerCase());
        }
        return fullName;
    }

    private static boolean isPreposition(String name) {
        return
                name.equals("DA") || name.equals("DE") || name.equals("DI") ||
                name.equals("DO") || name.equals("DAS") || name.equals("DOS");
    }

    private static boolean isContraction(String word) {
        return word.equals("EM") || word.equals("NO") || word.equals("NA");
    }

    private static boolean isCompanyAbbreviation(String name) {
        return name.equals("ME") || name.equals("COM") || name.equals("KDK") ||
                name.equals("K&B") || name.equals("LTDA") || name.equals("EPP");
    }
}
