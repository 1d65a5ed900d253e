// Stand-in for the Paystack SDK (billing): card details with the local check isValid():
// a 12-19 digit number that passes the Luhn check, month 1-12, an expiry not in the past
// (2- or 4-digit year) and a 3-4 digit CVC.
package co.paystack.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String cvc;

    public Card(String number, Integer expiryMonth, Integer expiryYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getNumber() { return number; }

    public Integer getExpiryMonth() { return expiryMonth; }

    public Integer getExpiryYear() { return expiryYear; }

    public String getCvc() { return cvc; }

    public boolean isValid() {
        return validNumber() && validExpiry() && validCvc();
    }

    public boolean validNumber() {
        if (number == null || !number.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    public boolean validExpiry() {
        if (expiryMonth == null || expiryYear == null) return false;
        if (expiryMonth < 1 || expiryMonth > 12) return false;
        int year = expiryYear < 100 ? 2000 + expiryYear : expiryYear;
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH) + 1;
        return year > nowYear || (year == nowYear && expiryMonth >= nowMonth);
    }

    public boolean validCvc() {
        return cvc != null && cvc.matches("[0-9]{3,4}");
    }
}
