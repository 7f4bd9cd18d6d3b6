/*
 * Shows AwesomeFavorite rows in a list, where each row can be in one of two modes. In normal mode
 * a row shows a return button, and in edit mode it shows a drag handle and a remove button.
 * Removing asks for confirmation first, then deletes the favorite from the persistent store and
 * from the backing list and redraws. The return button passes its row's favorite to the
 * ReturnListener given at construction. getView reads editMode every time it binds a row, so
 * visible rows only change after notifyDataSetChanged follows setEditMode.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;

public class FavoriteListAdapter extends ArrayAdapter<AwesomeFavorite> {
    private ArrayList<AwesomeFavorite> favorites;
    private LayoutInflater inflater;

    private boolean editMode;

    protected ReturnListener returnListener;

    private int layoutResId = R.layout.favorite_two_line_list_item;

    public FavoriteListAdapter(Context context, ArrayList<AwesomeFavorite> objects,
                               ReturnListener listener) {
        super(context, R.layout.favorite_two_line_list_item, objects);
        // The context is cast to Activity, so any other Context type throws ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        // This is the same list object given to ArrayAdapter, so removing from it at the confirm
        // step changes what the adapter shows.
        favorites = objects;
        returnListener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoriteViewHolder holder;
        // A fresh view finds its children once and keeps them in a holder tag, and recycled views
        // reuse that holder instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new FavoriteViewHolder();
            holder.refreshButton = (ImageView) convertView
                    .findViewById(R.id.refresh);
            holder.titleView = (TextView) convertView.findViewById(R.id.text);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            holder.returnButton = (ImageView) convertView.findViewById(R.id.retur);
            holder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteViewHolder) convertView.getTag();
        }

        AwesomeFavorite favorite = getItem(position);
        holder.titleView.setText(favorite.getTitle());
        holder.subtitleView.setText(favorite.getSubtitle());

        // The favorite goes on the button's tag, and the click reads it back at click time, so a
        // recycled row acts on the item it currently shows.
        holder.refreshButton.setTag(favorite);
        holder.refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final AwesomeFavorite favorite = (AwesomeFavorite) view.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.remove_favorite_journey);
                builder.setMessage(R.string.remove_favorite_journey_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The persistent store is updated before the in-memory list, then
                        // notifyDataSetChanged redraws without the removed row.
                        FavoriteStore.removeFavorite(getContext(), favorite);
                        favorites.remove(favorite);
                        notifyDataSetChanged();

                    }
                });
                // Choosing no does nothing apart from closing the dialog.
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        holder.returnButton.setTag(favorite);
        holder.returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeFavorite item = (AwesomeFavorite) v.getTag();
                returnListener.onReturn(item);
            }
        });

        // Edit mode and normal mode show exactly opposite button sets, and the drag handle appears
        // only in edit mode.
        if (isEditMode()) {
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.returnButton.setVisibility(View.GONE);
            holder.refreshButton.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.GONE);
            holder.returnButton.setVisibility(View.VISIBLE);
            holder.refreshButton.setVisibility(View.GONE);
        }

        // The return icon is wrapped so that setTint works across API levels, and it is tinted
        // black on every bind.
        final Drawable returnIcon = holder.returnButton.getDrawable();
        if (returnIcon != null) {
            final Drawable wrapped = DrawableCompat.wrap(returnIcon);
            DrawableCompat.setTint(wrapped, Color.BLACK);
        }

        return convertView;
    }

    /**
     * Caches one row's child views so that getView avoids repeated findViewById calls.
     */
    static class FavoriteViewHolder {
        TextView titleView;
        public TextView subtitleView;
        ImageView refreshButton;
        public ImageView returnButton;
        ImageView dragHandle;
    }

    /**
     * Receives the favorite whose return button was pressed.
     */
    public interface ReturnListener {
        void onReturn(AwesomeFavorite favorite);
    }
}
