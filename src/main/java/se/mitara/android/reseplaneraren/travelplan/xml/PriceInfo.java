/*
 * Holds one ticket price as text with its type, VAT, ticket key and county breakdown, and formats
 * the price for display only when it is read.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;

public class PriceInfo implements Serializable {
    private String price;
    public String priceType;
    public String vAT;
    public String journeyTicketKey;
    public ArrayList<CountyInfo> counties;

    public String getPrice() {
        String priceString;
        // '0' is shown as '-'. Otherwise '#0.00' turns '25' into '25.00', using the default
        // locale's decimal separator, and unparseable text comes back unchanged. price must be set
        // first.
        if (price.equals("0")) {
            priceString = "-";
        } else {
            try {
                final DecimalFormat df = new DecimalFormat("#0.00");
                final double dPrice = Double.parseDouble(price);
                priceString = df.format(dPrice);
            } catch (final Exception e) {
                priceString = price;
            }
        }
        return priceString;
    }

    /**
     * Throws NumberFormatException for decimal text such as '25.5'.
     */
    public int getPriceInt() {
        return Integer.parseInt(this.price);
    }

    public String getPriceWithCurrency() {
        // The '-' placeholder is returned without the currency suffix.
        if (getPrice().equals("-")) {
            return getPrice();
        } else {
            return getPrice() + " " + ReseplanerarenApplication.getAppContext().getString(R.string.kr);
        }

    }

    public void setPrice(final String pr) {
        this.price = pr;
    }
}
