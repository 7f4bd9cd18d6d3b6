/*
 * Contract the confirm screen offers its activity for showing the payment outcome and the receipt
 * state.
 */
package se.cytatia.bim.fragment;

public interface TicketPurchaseConfirmView {
    void showCouldntSendReceiptError(String emailAddress);
    void updateReceiptInformation(String receiptEmail);
    void showPaymentFailure(String title, String description);
    void showPaymentSuccess(String title, String description, String receiptEmail);
}
