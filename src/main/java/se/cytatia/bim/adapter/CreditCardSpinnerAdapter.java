/*
 * Spinner adapter for saved credit cards. The closed spinner uses the main layout and the open
 * dropdown uses dropdownResource, and both go through GetMyView. GetMyView fills the name, masked
 * number and a card-type image into the row. Card types are compared in upper case, and any
 * exception while choosing the image is reported to analytics before the generic card image is
 * shown instead.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class CreditCardSpinnerAdapter extends ArrayAdapter<CreditCardInfo> {
    private Context context;
    private int resource;
    /**
     * Layout for rows in the open dropdown list, kept separate from the closed spinner's layout.
     */
    private int dropdownResource;
    private List<CreditCardInfo> creditCardInfos;
    private LayoutInflater mInflater;

    /**
     * Holds the row's child views, stored as the view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView name;
        TextView number;
        ImageView cardImage;
    }

    /**
     * The textViewResourceId is only handed to the superclass; rows are bound in GetMyView.
     */
    public CreditCardSpinnerAdapter(Context context, int resource, int dropdownResource, int textViewResourceId, List<CreditCardInfo> creditCardInfos) {
        super(context, resource, textViewResourceId, creditCardInfos);
        this.context = context;
        this.resource = resource;
        this.dropdownResource = dropdownResource;
        this.creditCardInfos = creditCardInfos;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return GetMyView(position, convertView, parent, this.resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return GetMyView(position, convertView, parent, this.dropdownResource);
    }


    /**
     * A new row is inflated from the layout passed in, which getView and getDropDownView choose. A
     * recycled row reuses the holder from its tag. Name and number are filled only when the layout
     * has those views.
     */
    private View GetMyView(int position, View convertView, ViewGroup parent, int resource) {
        ViewHolder viewHolder = null;

        if (convertView == null) {

            convertView = mInflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.ticket_purchase_credit_card_row_name);
            viewHolder.number = (TextView) convertView.findViewById(R.id.ticket_purchase_credit_card_row_number);
            viewHolder.cardImage = (ImageView) convertView.findViewById(R.id.ticket_purchase_credit_card_image);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        CreditCardInfo creditCardInfo = creditCardInfos.get(position);

        if (viewHolder.name != null) {
            viewHolder.name.setText(creditCardInfo.getName());
        }

        if (viewHolder.number != null) {
            viewHolder.number.setText(creditCardInfo.getCreditCardMaskedNumber());
            viewHolder.number.setVisibility(View.VISIBLE);
        }

        viewHolder.cardImage.setVisibility(View.VISIBLE);
        if (viewHolder.cardImage != null) {

            try {

                // Upper-casing with the default locale lets "visa", "Visa" and "VISA" all match. A
                // null card type throws NullPointerException here, and the catch below turns that
                // into the generic image.
                if (creditCardInfo.getCreditCardType().toUpperCase(Locale.getDefault()).equals("VISA")) {
                    viewHolder.cardImage.setImageDrawable(context
                            .getResources().getDrawable(
                                    R.drawable.credit_card_type_visa));
                }
                else if (creditCardInfo.getCreditCardType().toUpperCase(Locale.getDefault()).equals("MASTERCARD")) {
                    viewHolder.cardImage
                            .setImageDrawable(context.getResources()
                                    .getDrawable(
                                            R.drawable.credit_card_type_mastercard));
                }
                else {
                    viewHolder.cardImage
                            .setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.credit_card_new));
                }

            } catch (Exception e) {
                // The exception is reported rather than rethrown, so one bad card entry does not
                // break the spinner.
                AnalyticsTracker.getInstance().reportException(e);
                // Fall back to the generic card image
                viewHolder.cardImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.credit_card_new));
            }
        }

        return convertView;
    }



    @Override
    public int getCount() {
        // The count and items come from the list held here, so they follow changes to that list.
        return creditCardInfos.size();
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCardInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids shift when items are inserted or removed.
        return position;
    }

}
