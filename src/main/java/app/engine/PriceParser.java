package app.engine;

public class PriceParser {
    /**
     * Reads the digits of a price in order, Persian and Arabic-Indic ones included, and skips
     * everything else, so "۱۲,۰۰۰ ریال" gives 12000.
     */
    public static int parse(String price) {
        int value = 0;
        for (int i = 0; i < price.length(); i++) {
            // Any Unicode decimal digit counts; text with no digits gives 0.
            int digit = Character.digit(price.charAt(i), 10);
            if (digit >= 0) {
                value = value * 10 + digit;
            }
        }
        return value;
    }
}
