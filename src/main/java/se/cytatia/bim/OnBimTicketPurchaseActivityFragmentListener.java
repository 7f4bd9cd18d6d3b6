/*
 * Activity callbacks a ticket-purchase fragment uses to report errors, Klarna payment outcomes,
 * changed prices, an unregistered user or a new agreement needing consent, and to toggle the
 * action bar.
 */
package se.cytatia.bim;

import se.cytatia.bim.domain.model.PaymentStatus;

public interface OnBimTicketPurchaseActivityFragmentListener extends OnBimActivityFragmentListener
{
    public abstract void enableActionBar(boolean isActivated);

    public abstract void onPurchaseError(int errorCode, String title, String message);

    public abstract void onBuyTicketWithKlarnaSuccess(PaymentStatus response);

    public abstract void onBuyTicketWithKlarnaFailure();

    void onPurchasePricesHaveChanged(String errorTitle, String errorMessage);

    void onPurchaseWithUnregisteredUser(String errorTitle, String errorMessage);

    void onPurchaseNewCurrentAgreement(String errorTitle, String errorMessage, int consentAgreementId);
}
