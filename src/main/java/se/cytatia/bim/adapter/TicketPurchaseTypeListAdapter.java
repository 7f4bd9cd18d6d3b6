/*
 * Shows each TicketType as a list row with its name, ticket count, short description and icon,
 * plus decrease and increase buttons. The adapter only reads counts from the items. The buttons
 * pass the row position to an OnTicketPurchaseListener. Increase is turned off once the total
 * count across all rows reaches a cap, which is 10 unless setMaxAmountOfTickets changes it and
 * redraws the rows.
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
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.fragment.OnTicketPurchaseListener;

public class TicketPurchaseTypeListAdapter extends ArrayAdapter<TicketType> {

  private OnTicketPurchaseListener listener;

  private final int resId;
  private final List<TicketType> items;

  private int maxItems = 10;

  private LayoutInflater mInflater;

  public TicketPurchaseTypeListAdapter(Context context, int features,
    List<TicketType> items, OnTicketPurchaseListener listener) {
    super(context, features, items);
    resId = features;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;
    this.listener = listener;
  }

  /**
   * Adds up the counts of every row, so 3 of one type and 2 of another gives 5; it runs on each
   * row bind.
   */
  private int getNbrOfTotalTickets() {
    int i = 0;
    for (TicketType ticket : items) {
      i = i + ticket.getNumberOfTickets();
    }
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = mInflater.inflate(resId, parent, false);
    }

    final TicketType ticket = items.get(position);
    // A null item returns the view untouched, so a recycled view keeps whatever the previous
    // ticket put there.
    if (ticket == null) {
      return view;
    }

    TextView ticketNameTxt = (TextView) view.findViewById(R.id.ticket_purchase_ticket_type);
    TextView ticketNumberTxt = (TextView) view.
      findViewById(R.id.ticket_purchase_ticket_number_of_tickets);
    TextView descrTxt = (TextView) view.findViewById(R.id.ticket_purchase_ticket_type_extra_descr);

    ticketNumberTxt.setText(String.valueOf(ticket.getNumberOfTickets()));
    ticketNameTxt.setText(ticket.getName());
    descrTxt.setText(ticket.getShortDescription());

    View decButton = view.findViewById(R.id.ticket_purchase_ticket_decrease);
    // The click handler reads the position from the tag, which is rewritten each time a recycled
    // view is bound to a new row.
    decButton.setTag(Integer.valueOf(position));
    // At a count of zero the button is disabled and dimmed, so this row never asks for a count
    // below zero.
    decButton.setEnabled(ticket.getNumberOfTickets() > 0);
    decButton.setAlpha(ticket.getNumberOfTickets() > 0 ? 1.0f : 0.5f);
    decButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int pos = ((Integer) v.getTag()).intValue();
        listener.onDecrease(pos);
      }
    });

    View incButton = view.findViewById(R.id.ticket_purchase_ticket_increase);
    incButton.setTag(Integer.valueOf(position));
    // The cap counts all types together, not one row: with maxItems 10 and a total of 10, every
    // row's increase button is off, including rows still at zero.
    incButton.setEnabled(getNbrOfTotalTickets() >= maxItems ? false : true);
    incButton.setAlpha(getNbrOfTotalTickets() >= maxItems ? 0.5f : 1.0f);
    incButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int pos = ((Integer) v.getTag()).intValue();
        listener.onIncrease(pos);
      }
    });

    // Only the first row gets this fixed content description.
    if (position == 0) {
      incButton.setContentDescription("testIncreaseAdultButton");
    }

    ImageView imageView = (ImageView) view.findViewById(R.id.ticket_purchase_ticket_type_icon);
    imageView.setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getIconId()));

    return view;
  }

  /**
   * notifyDataSetChanged rebinds the visible rows, so their increase buttons are checked against
   * the new cap.
   */
  public void setMaxAmountOfTickets(int maxItems) {
    this.maxItems = maxItems;
    notifyDataSetChanged();
  }
}
