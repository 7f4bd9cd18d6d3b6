/*
 * Plain holder for the result code, message and subscriptions that SubscriptionParser reads.
 * subscriptions stays null when the response has no Items element.
 */
package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.push.SubscriptionInfo;

public class SubscriptionResponse {
	public int code;
	public String message;
	public ArrayList<SubscriptionInfo> subscriptions;
}
