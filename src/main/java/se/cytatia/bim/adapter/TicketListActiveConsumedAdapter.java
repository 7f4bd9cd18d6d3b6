/*
 * Array adapter for active and consumed tickets. Each row shows the route, a type icon looked up
 * from the ticket's icon id, the price, the localized type name, a gift marker and the validity
 * window. Validity times are formatted in one of two ways depending on whether the ticket uses the
 * old time format. Rows are recycled through a ViewHolder tag.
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

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.DateTimeUtil;

public class TicketListActiveConsumedAdapter extends ArrayAdapter<Ticket> {
  /**
   * The same layout resource is given to the superclass and used to inflate every row.
   */
  private final int mResId;

  private LayoutInflater mInflater;

  private final List<Ticket> items;

  public TicketListActiveConsumedAdapter(Context context, int textViewResourceId, List<Ticket> items) {
    super(context, textViewResourceId, items);

    mResId = textViewResourceId;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      // Passing the parent with attachToRoot false applies the layout's parameters without adding
      // the row to the list itself.
      convertView = mInflater.inflate(mResId, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    Ticket ticket = items.get(position);

    // Maps the ticket's icon id to a drawable resource shown in the row's icon view.
    int resId = BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId());

    viewHolder.from.setText(ticket.getFrom());
    viewHolder.icon.setImageResource(resId);
    viewHolder.from.setText(ticket.getFrom());
    viewHolder.to.setText(ticket.getTo());
    viewHolder.price.setText(ticket.getPrice());
    viewHolder.type.setText(Localizer.translateTicketTypeName(ticket.getType()));
    // INVISIBLE rather than GONE keeps the icon's space, so gift and non-gift rows stay aligned.
    viewHolder.giftIcon.setVisibility(ticket.getIsGift() ? View.VISIBLE : View.INVISIBLE);

    String validFrom;
    String validTo;

    // Old-format tickets carry their own activation timestamps, which are formatted without a time
    // zone. Other tickets hold UTC timestamps converted to server-local time, so both kinds show
    // comparable wall-clock values.
    if (ticket.isOldTimeFormat()) {

      long fromTimeStampUtc = ticket.getOldFormatActivationTimeStamp();
      long toTimeStampUtc = ticket.getOldFormatActivationEndTimeStamp();
      validFrom = DateTimeUtil.getUnspecifiedTimeZoneDateTime(fromTimeStampUtc);
      validTo = DateTimeUtil.getUnspecifiedTimeZoneDateTime(toTimeStampUtc);

    } else {

      long fromTimeStampUtc = ticket.getActivationTimeStampUtc();
      long toTimeStampUtc = ticket.getActivationEndTimeStampUtc();
      validFrom = DateTimeUtil.getServerLocalDateTimeFromUtc(fromTimeStampUtc);
      validTo = DateTimeUtil.getServerLocalDateTimeFromUtc(toTimeStampUtc);
    }

    // Both ends of the validity window are set on every bind, so a recycled row never keeps the
    // previous ticket's times.
    viewHolder.validStart.setText(validFrom);
    viewHolder.validEnd.setText(validTo);

    return convertView;
  }

  /**
   * Looks up every child view once per inflated row; the holder is then reused whenever the row is
   * recycled.
   */
  private static class ViewHolder {
    public TextView from = null;
    public ImageView icon = null;
    public TextView to = null;
    public TextView price = null;
    public TextView type = null;
    public TextView validStart = null;
    public TextView validEnd = null;
    public View giftIcon = null;

    ViewHolder(View root) {
      from = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_from);
      icon = (ImageView) root.findViewById(R.id.ticket_list_row_active_consumed_type_ticket_icon);
      to = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_to);
      price = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_ticket_price);
      type = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_type);
      validStart = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_consumed_valid_from_time);
      validEnd = (TextView) root.findViewById(R.id.ticket_list_row_active_consumed_consumed_valid_to_time);
      giftIcon = root.findViewById(R.id.ticket_list_row_gift_icon);
    }
  }
}
