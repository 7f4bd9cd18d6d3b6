/*
 * Shows non-urgent info messages as one scrolling text and opens a separate screen for each urgent
 * message with a new case number. On every resume it fetches messages from the server in an
 * AsyncTask if more than a minute has passed since the last successful fetch. Otherwise it uses
 * the copy cached as JSON under "last_info_messages" in the "prefs" shared preferences. Fetched
 * lists are written to that cache first, and the text is rebuilt from the cache, so what is shown
 * is what was stored. Tapping the text opens InfoMessagesActivity with the cached list.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ScrollableTextView;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.info.xml.InfoMessage;
import se.mitara.android.reseplaneraren.info.xml.InfoMessagesHandler;
import se.mitara.android.reseplaneraren.info.xml.InfoMessages;
import se.mitara.android.reseplaneraren.info.xml.InfoMessagesResponse;

public class UrgentInfoFragment extends Fragment implements View.OnClickListener {
    private ScrollableTextView textView;
    private SharedPreferences prefs;

    protected class InfoMessagesLoader extends AsyncTask<Void, Void, ArrayList<InfoMessage>> {
        String text = "";

        /**
         * Runs on the background thread. It returns null on any parser or IO failure or when the
         * response has no messages, and handleMessages treats null as "use the cache".
         */
        protected ArrayList<InfoMessage> fetchMessages(Void... params) {
            ArrayList<InfoMessage> infoMessages;

            try {
                InputStream is =
                        Utils.openUrlStream(AppConfig.baseUrl
                                + "infomessage.asp?"
                                + AppConfig.customerParam + "&lang="
                                + AppConfig.getLanguage());
                XMLReader xr = SAXParserFactory.newInstance().newSAXParser()
                        .getXMLReader();
                // External general and parameter entities are turned off, so the parser does not
                // load content those entities point to.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final InfoMessagesHandler xmlmessage = new InfoMessagesHandler();

                xr.setContentHandler(xmlmessage);

                xr.parse(new InputSource(is));
                InfoMessagesResponse xmlmessageResponse = xmlmessage.getResult();

                // A response without an infoMessages element is treated the same as a failed
                // fetch.
                if (xmlmessageResponse != null && xmlmessageResponse.infoMessages != null) {
                    final InfoMessages infoMessagesResponse = xmlmessageResponse.infoMessages;
                    is.close();

                    infoMessages = infoMessagesResponse.getMessages();
                } else {
                    is.close();
                    infoMessages = null;
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                infoMessages = null;
            } catch (IOException e) {
                e.printStackTrace();
                infoMessages = null;
            } catch (SAXException e) {
                e.printStackTrace();
                infoMessages = null;
            }

            return infoMessages;
        }

        /**
         * Runs on the main thread. A non-null list, even an empty one, replaces the cache and
         * advances the last-updated time, while null leaves both untouched, so the next resume
         * tries again.
         */
        protected void handleMessages(ArrayList<InfoMessage> biList) {

            if (biList != null) {
                if (!biList.isEmpty()) {
                    for (InfoMessage bistr : biList) {
                        // Each urgent message is checked separately, so several urgent messages
                        // can each start the urgent screen.
                        if (bistr.urgent) {
                            // showUrgentMessage expects exactly three entries and parses the third
                            // entry, the case number, as a long.
                            showUrgentMessage(new String[]{
                                    bistr.text + " ",
                                    "urgent", bistr.caseNo});
                        }
                    }
                    showMessages(biList);
                } else {
                    // An empty result clears the cached messages, so the text becomes empty.
                    showMessages(new ArrayList<InfoMessage>());
                }
                saveLastUpdated();
            } else {
                // A failed fetch shows the cached messages again, which also rewrites the cache
                // with the same content.
                showMessages(loadStoredMessages());
            }
        }

        @Override
        protected ArrayList<InfoMessage> doInBackground(Void... params) {
            return fetchMessages(params);
        }

        @Override
        protected void onPostExecute(ArrayList<InfoMessage> biList) {
            // A fragment that has left its activity drops the result; the next screen fetches again.
            if (isAdded()) {
                handleMessages(biList);
            }
        }
    }

    private void refreshMessages() {
        // The threshold is 60000 ms. For example, after a fetch at time T, a resume at T+30000
        // uses the cache and a resume at T+70000 fetches. Since the default timestamp is 0, the
        // first run always fetches.
        if (System.currentTimeMillis() - getLastUpdated() > 1 * 60 * 1000) {
            new InfoMessagesLoader().execute();
        } else {
            showMessages(loadStoredMessages());
        }

    }

    /**
     * This also replaces the prefs field, which showUrgentMessage reads later.
     */
    private long getLastUpdated() {
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        return prefs.getLong("last_updated_infomessages", 0);
    }

    private void saveLastUpdated() {
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_updated_infomessages", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Joins only the non-urgent cached texts, separated by eight spaces. For example, A
     * non-urgent, B urgent and C non-urgent give "A        C".
     */
    private String buildInfoText() {
        String text = "";

        ArrayList<InfoMessage> stored = loadStoredMessages();
        for (InfoMessage im : stored) {
            if (!im.urgent) {
                if (text.equals("")) {
                    text = im.text;
                } else {
                    text += "        " + im.text;
                }
            }
        }

        return text;
    }

    /**
     * The default is an empty string, for which Gson returns null, so this method returns an empty
     * list instead of null.
     */
    ArrayList<InfoMessage> loadStoredMessages() {
        String serializedMessages = ReseplanerarenApplication.getAppContext().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getString("last_info_messages", "");
        Gson gson = new Gson();

        ArrayList<InfoMessage> messages = gson.fromJson(serializedMessages,
                new TypeToken<ArrayList<InfoMessage>>() {
                }.getType());

        if (messages == null) {
            messages = new ArrayList<InfoMessage>();
        }

        return messages;
    }

    /**
     * Stores the list first and then rebuilds the text from storage, which requires onCreateView
     * to have set textView.
     */
    void showMessages(ArrayList<InfoMessage> biList) {
        {
            storeMessages(biList);
            textView.setText(buildInfoText());
        }
    }

    public void showUrgentMessage(String messages[]) {
        if (messages.length == 3) {
            // Long.parseLong throws NumberFormatException if the case number is null or not
            // numeric.
            long caseno = Long.parseLong(messages[2]);

            // A new message is shown only when its case number is above the last one acknowledged.
            // The default of -1 lets any non-negative number through the first time. For example,
            // with 41 stored, 42 is shown, but 42 again is not shown until UrgentInfomessage
            // stores it.
            if (prefs.getLong("LAST_URGENT_CASENO", -1) < caseno) {
                Intent i = new Intent(ReseplanerarenApplication.getAppContext(),
                        UrgentInfomessage.class);
                i.putExtra("message", messages[0]);
                i.putExtra("CASENO", caseno);

                startActivityForResult(i, 0);
            }
        }
    }

    void storeMessages(ArrayList<InfoMessage> messages) {
        Gson gson = new Gson();
        String serializedMessages = gson.toJson(messages,
                new TypeToken<ArrayList<InfoMessage>>() {
                }.getType());

        // Store away the collection of messages
        SharedPreferences.Editor editor = ReseplanerarenApplication.getAppContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putString("last_info_messages", serializedMessages);
        // commit writes synchronously, so loadStoredMessages called straight after sees the new
        // value.
        editor.commit();
    }

    @Override
    public void onClick(View view) {
        ArrayList<InfoMessage> messages = loadStoredMessages();
        // loadStoredMessages never returns null, so only the empty check decides whether the
        // activity opens.
        if (messages != null && !messages.isEmpty()) {
            Intent intent = new Intent(getActivity(), InfoMessagesActivity.class);
            intent.putExtra("messages", messages);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.urgent_message, container, false);

        // The layout's view must be a ScrollableTextView, and a tap on it calls onClick.
        textView = (ScrollableTextView) view.findViewById(R.id.main_info_message_text);
        textView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the urgent screen can trigger another fetch once
        // a minute has passed.
        refreshMessages();
    }
}
