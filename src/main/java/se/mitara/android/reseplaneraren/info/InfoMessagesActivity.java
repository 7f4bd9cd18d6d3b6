/*
 * Lists info messages received in the "messages" intent extra, showing one text row per message
 * through an inner BaseAdapter. The extra must be present, because the adapter calls size() and
 * get() on it.
 */
package se.mitara.android.reseplaneraren.info;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;

public class InfoMessagesActivity extends BaseActivity {
    private ListView listView;
    private List<InfoMessage> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_messages_activity);
        listView = (ListView) findViewById(R.id.list);

        setTitle(R.string.info_messages_activity_title);

        // UrgentInfoFragment sends an ArrayList here. A missing extra leaves messages null, and
        // getCount then throws NullPointerException.
        messages = (List<InfoMessage>) getIntent().getSerializableExtra("messages");

        // The activity passes itself as the context, which satisfies the Activity cast in the
        // adapter's constructor.
        listView.setAdapter(new MessagesAdapter(messages, this));
    }

    public class MessagesAdapter extends BaseAdapter {

        private final List<InfoMessage> messages;
        private LayoutInflater inflater;

        public MessagesAdapter(List<InfoMessage> messages, Context context) {
            this.messages = messages;
            inflater = ((Activity) context).getLayoutInflater();
        }

        public InfoMessage getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return getMessage(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, so ids are not stable if the list changes.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            MessageViewHolder holder;

            // New rows inflate info_message_item and keep their TextView in a holder, and recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.info_message_item, viewGroup, false);

                holder = new MessageViewHolder();
                // The item layout must contain a TextView with id android.R.id.text1.
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            InfoMessage message = getMessage(i);
            holder.textView.setText(message.text);

            return convertView;
        }

        private class MessageViewHolder {
            public TextView textView;
        }
    }
}
