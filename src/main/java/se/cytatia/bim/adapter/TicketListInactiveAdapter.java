/*
 * Array adapter for tickets not yet activated. Each row shows the route, type icon, price,
 * localized type name and gift marker, plus an activate button. A click on the button reports that
 * row's current position to the OnClickBimListener given at construction. Row views are recycled
 * through a ViewHolder tag.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;

public class TicketListInactiveAdapter extends ArrayAdapter<Ticket> {
  private final int mResId;

  private LayoutInflater mInflater;

  private final List<Ticket> items;

  /**
   * Receives the list position of the row whose activate button was clicked.
   */
  private OnClickBimListener listener;

  public TicketListInactiveAdapter(Context context, int textViewResourceId, List<Ticket> items,
      OnClickBimListener listener) {

    super(context, textViewResourceId, items);
    mResId = textViewResourceId;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.items = items;
    this.listener = listener;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;
    if (convertView == null) {

      convertView = mInflater.inflate(mResId, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
      // The button's tag holds the position it currently shows, and the click handler reads it at
      // click time.
      viewHolder.activate.setTag(position);

    } else {
      viewHolder = (ViewHolder) convertView.getTag();
      // A recycled row may now show another position, so the tag is reset on every bind. For
      // example, a view first bound at position 0 and reused for position 7 gets tag 7, so a click
      // reports 7.
      viewHolder.activate.setTag(position);
    }

    Ticket ticket = items.get(position);

    int resId = BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId());

    viewHolder.from.setText(items.get(position).getFrom());
    viewHolder.icon.setImageResource(resId);
    viewHolder.from.setText(items.get(position).getFrom());
    viewHolder.to.setText(items.get(position).getTo());
    viewHolder.price.setText(items.get(position).getPrice());
    viewHolder.type.setText(Localizer.translateTicketTypeName(items.get(position).getType()));

    // A new click listener replaces the previous one on each bind; it reads the position from the
    // tag rather than capturing it.
    viewHolder.activate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClick((Integer) v.getTag());
      }
    });

    viewHolder.giftIcon.setVisibility(ticket.getIsGift() ? View.VISIBLE : View.INVISIBLE);

    // The content description ends in the position, for example "activateButton3", so each row's
    // button can be told apart.
    viewHolder.activate.setContentDescription("activateButton" + position);

    return convertView;
  }

  /**
   * Looks up every child view once per inflated row, including the activate button whose tag
   * carries the position.
   */
  private static class ViewHolder {
    public TextView from = null;
    public ImageView icon = null;
    public TextView to = null;
    public TextView price = null;
    public TextView type = null;
    public Button activate = null;
    public View giftIcon = null;

    ViewHolder(View root) {
      from = (TextView) root.findViewById(R.id.ticket_list_row_from);
      icon = (ImageView) root.findViewById(R.id.ticket_list_row_type_ticket_icon);
      to = (TextView) root.findViewById(R.id.ticket_list_row_to);
      price = (TextView) root.findViewById(R.id.ticket_list_row_ticket_price);
      type = (TextView) root.findViewById(R.id.ticket_list_row_type);
      activate = (Button) root.findViewById(R.id.ticket_list_row_activate_button);
      giftIcon = root.findViewById(R.id.ticket_list_row_gift_icon);
    }
  }
}
