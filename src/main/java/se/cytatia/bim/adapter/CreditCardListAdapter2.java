/*
 * Array adapter that renders each CreditCardInfo as a row with the card name, masked number and a
 * card-type image. It reads items straight from the list passed in, so count and positions follow
 * that list. Row views are recycled through a ViewHolder stored as each view's tag.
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

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardListAdapter2 extends ArrayAdapter<CreditCardInfo> {
    private Context context = null;
    private int resource = 0;
    private List<CreditCardInfo> creditCardInfos = null;
    private LayoutInflater mInflater;

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView name;
        TextView number;
        ImageView cardImage;
    }

    public CreditCardListAdapter2(Context context, int resource, int textViewResourceId, List<CreditCardInfo> creditCardInfos) {
        super(context, resource, textViewResourceId, creditCardInfos);
        this.context = context;
        this.resource = resource;
        this.creditCardInfos = creditCardInfos;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return GetMyView(position, convertView, parent, this.resource);
    }

    /**
     * A new row is inflated from the given layout and gets a fresh holder; a recycled row reuses
     * the holder from its tag. Name and number are filled only if the layout contains those views.
     * The card type is matched case sensitively: "Visa" gives the visa drawable, "MasterCard" the
     * mastercard drawable, and anything else, such as "VISA", the generic new-card drawable.
     */
    private View GetMyView(int position, View convertView, ViewGroup parent, int resource) {
        ViewHolder viewHolder = null;

        if (convertView == null) {

            // Inflating with a null parent means the layout's root layout parameters are not
            // applied.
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
            if (creditCardInfo.getCreditCardType().equals("Visa")) {
                viewHolder.cardImage.setImageDrawable(context
                        .getResources().getDrawable(
                                R.drawable.credit_card_type_visa));
            }
            else if (creditCardInfo.getCreditCardType().equals("MasterCard")) {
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
        }

        return convertView;
    }


    /**
     * The count comes from the stored list, so items added to that list show after the adapter is
     * notified.
     */
    @Override
    public int getCount() {
        return creditCardInfos.size();
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCardInfos.get(position);
    }

    /**
     * Position doubles as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
