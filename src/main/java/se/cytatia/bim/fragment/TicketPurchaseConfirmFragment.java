/*
 * Shows the outcome of a ticket payment, with the hosting activity deciding what to display.
 * onAttach casts the activity to the nested listener interface. onCreateView builds the views and
 * passes this fragment to the activity through onAttachUI as a TicketPurchaseConfirmView. The
 * activity then calls the show and update methods to set the title, body, icon and receipt rows.
 * The send-receipt link and the archive button report clicks back to the same listener, so
 * onAttach must run before any view exists.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import se.cytatia.bim.R;
import se.cytatia.bim.util.GUIUtils;

public class TicketPurchaseConfirmFragment extends SuperFragment implements TicketPurchaseConfirmView {

    private TextView titleTv;
    private TextView bodyTv;
    private TextView receiptInformation;
    private TextView receiptEmail;
    private TextView sendReceiptText;
    private Button archiveBtn;
    private ImageView confirmIcon;
    private View mRoot;
    private OnBimTicketPurchaseConfirmFragmentListener listener;

    public static TicketPurchaseConfirmFragment newInstance() {
        TicketPurchaseConfirmFragment f = new TicketPurchaseConfirmFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting at attach time fails at once if the activity lacks the listener, instead of
        // failing later on a click.
        try {
            listener = (OnBimTicketPurchaseConfirmFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates the views and sets their click listeners; later calls
        // return the cached mRoot with whatever text and visibility earlier calls left.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.ticket_purchase_confirm_fragment, container, false);

            titleTv = (TextView)mRoot.findViewById(R.id.ticket_purchase_fragment_title);
            bodyTv = (TextView)mRoot.findViewById(R.id.ticket_purchase_fragment_boody);
            receiptInformation = (TextView)mRoot.findViewById(R.id.ticket_purchase_receipt_information);
            // The receipt rows start hidden until the activity reports either a receipt address or
            // a send error.
            receiptInformation.setVisibility(View.GONE);
            receiptEmail = (TextView) mRoot.findViewById(R.id.ticket_purchase_receipt_email);
            receiptEmail.setVisibility(View.GONE);
            sendReceiptText = (TextView) mRoot.findViewById(R.id.ticket_purchase_send_receipt);
            sendReceiptText.setVisibility(View.GONE);
            sendReceiptText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSendReceiptButtonClicked();

                }
            });
            confirmIcon = (ImageView)mRoot.findViewById(R.id.ticket_purchase_confirm_icon);
            archiveBtn = (Button)mRoot.findViewById(R.id.ticket_purchase_confirm_list_button);
            // INVISIBLE rather than GONE keeps the button's space reserved in the layout until a
            // successful payment shows it.
            archiveBtn.setVisibility(View.INVISIBLE);
            archiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onGoToArchiveButtonClicked();
                }
            });
        }
        // This runs on every view creation, not only the first, so the activity can fill the views
        // again; it also receives savedInstanceState for its own restoring.
        listener.onAttachUI(this, savedInstanceState);
        return mRoot;
    }

    public interface OnBimTicketPurchaseConfirmFragmentListener {
        public void onAttachUI(final TicketPurchaseConfirmView view, final Bundle savedInstanceState);

        public void onSendReceiptButtonClicked();

        public void onGoToArchiveButtonClicked();
    }

    @Override
    public void showCouldntSendReceiptError(String emailAddress) {
        // Shows all three receipt rows together: the link to try sending again, the failure text
        // and the address that could not be reached.
        sendReceiptText.setVisibility(View.VISIBLE);
        receiptInformation.setVisibility(View.VISIBLE);
        receiptEmail.setVisibility(View.VISIBLE);
        receiptInformation.setText(R.string.send_receipt_couldnt_send_to);
        receiptEmail.setText(emailAddress);
    }

    @Override
    public void showPaymentFailure(String title, String description) {
        titleTv.setText(title);
        bodyTv.setText(description);
        confirmIcon.setImageResource(R.drawable.payment_confirmation_failed);
    }

    @Override
    public void showPaymentSuccess(String title, String description, String receiptEmail) {
        archiveBtn.setVisibility(View.VISIBLE);
        titleTv.setText(title);
        bodyTv.setText(description);
        int resId = R.drawable.payment_confirmation_succeeded;
        // Phones with a density below 1.5, for example 1.0, get the smaller success drawable;
        // tablets get the full one whatever their density.
        if (!GUIUtils.isTablet(getActivity()) && getActivity().getResources().getDisplayMetrics().density < 1.5) {
            resId = R.drawable.payment_confirmation_succeeded_mini;
        }
        confirmIcon.setImageResource(resId);
        updateReceiptInformation(receiptEmail);
    }

    @Override
    public void updateReceiptInformation(String receiptEmail) {
        // A null or empty address shows only the send-receipt link. Any non-empty address hides
        // the link and shows the address under the information row.
        if (TextUtils.isEmpty(receiptEmail)) {
            // We can't send email, so show sendReceiptText
            sendReceiptText.setVisibility(View.VISIBLE);
            this.receiptEmail.setVisibility(View.GONE);
            receiptInformation.setVisibility(View.GONE);
        } else {
            sendReceiptText.setVisibility(View.GONE);
            this.receiptEmail.setVisibility(View.VISIBLE);
            receiptInformation.setVisibility(View.VISIBLE);
            this.receiptEmail.setText(receiptEmail);
        }
    }
}
