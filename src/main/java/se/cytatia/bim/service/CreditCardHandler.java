/*
 * Passes credit card and PAN hash storage calls straight to DatabaseAdapter, using the context
 * kept from construction. getInstance lazily creates one shared instance, and later calls return
 * it and ignore their context argument. Each method fetches the adapter again before delegating.
 */
package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardHandler {
    private Context context = null;
    private DatabaseAdapter dbAdapter = null;
    /**
     * Created on the first getInstance call; the check is not synchronized.
     */
    private static CreditCardHandler mInstance = null;

    /**
     * Public, so callers can also create separate instances beside the shared one.
     */
    public CreditCardHandler(Context context) {
        this.context = context;
        dbAdapter = DatabaseAdapter.getInstance(context);
    }

    public static CreditCardHandler getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new CreditCardHandler(context);
        }
        return mInstance;
    }
    
	public void addPanHash(CreditCardInfo creditCardInfo) {
		// Fetching the adapter anew each call means the handler uses whatever instance
		// DatabaseAdapter.getInstance returns for the stored context at that moment.
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.addPanHash(creditCardInfo);
	}
	
	public void deleteAllCreditCardInfoTable() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deleteAllCreditCardInfoTable();
	}

	public void deletePanHash(String panHashDB) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.deletePanHash(panHashDB);
	}
	
	public CreditCardInfo getActiveCreditCardInfo() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		CreditCardInfo creditCard = dbAdapter.getActiveCreditCardInfo();
		return creditCard;
	}

	public ArrayList<CreditCardInfo> getPanHash() {
		dbAdapter = DatabaseAdapter.getInstance(context);
		ArrayList<CreditCardInfo> panHashList = dbAdapter.getPanHash();
		return panHashList;
	}

	public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
		dbAdapter = DatabaseAdapter.getInstance(context);
		dbAdapter.setActiveCreditCardInfo(creditCardInfo);
	}
}
