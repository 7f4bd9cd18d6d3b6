/*
 * A SAX handler that turns a SOAP response listing subscriptions into a SubscriptionResponse,
 * using the same state-stack scheme as LineParser. startElement pushes a state number when a tag
 * sits at its expected path under the envelope and body, and 999 otherwise. endElement pops that
 * state and writes the buffered text to the response or to the current SubscriptionInfo.
 * Subscriptions are added to the list only when their Item closes.
 */
package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.push.SubscriptionInfo;

public class SubscriptionParser extends SoapHandler {

	StringBuilder textBuffer;
	/**
	 * States: 0 envelope, 1 body, 3 Result, 4 Code, 5 Message, 6 Items, 7 Item, then 8 to 13 for
	 * Seq, FromName, ToName, FromTime, ToTime and Weekdays, and 999 for any other element.
	 */
	public Stack<Integer> stateStack;
	private SubscriptionResponse result;
	private SubscriptionInfo currentSubscription;

	public SubscriptionResponse getResult() {
		return result;
	}
	
	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several chunks per element, so each chunk is appended to the buffer
		// that startElement created.
		textBuffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		String text = textBuffer.toString();
		switch (stateStack.pop()) {
		case 4 /* Code */:
			// Code, Seq and Weekdays must be integer text, otherwise parseInt throws
			// NumberFormatException and parsing stops.
			result.code = Integer.parseInt(text);
			break;
		case 5 /* Message */:
			result.message = text;
			break;
		case 7 /* Item */:
			// Item is matched only inside Items, which created the list, so subscriptions is
			// non-null here. The entry is added once all its child fields have been read.
			result.subscriptions.add(currentSubscription);
			break;
		case 8 /* Seq */:
			currentSubscription.seq = Integer.parseInt(text);
			break;
		case 9 /* FromName */:
			currentSubscription.from = text;
			break;
		case 10 /* ToName */:
			currentSubscription.to = text;
			break;
		case 11 /* FromTime */:
			// Times are stored as the raw text, with no parsing or checking of the format.
			currentSubscription.startTime = text;
			break;
		case 12 /* ToTime */:
			currentSubscription.endTime = text;
			break;
		case 13 /* Weekdays */:
			currentSubscription.days = Integer.parseInt(text);
			break;
		// States 0, 1, 3, 6 and 999 carry no text of their own and are only popped.
		default:
			break;
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh stack for each document keeps states from an earlier parse from affecting this
		// one.
		stateStack = new Stack<Integer>();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String tagName = Utils.selectBySdkLevel(qName, localName);
		int stackSize = stateStack.size();
		// The buffer is reset on each start tag, so any text an Item holds before its first child
		// never reaches a field.
		textBuffer = new StringBuilder();

		// Top-level element
		if (envelopeTag.equals(tagName) && stackSize == 0) {
			stateStack.push(0);
		} else if (bodyTag.equals(tagName) && stackSize == 1 && stateStack.get(0) == 0) {
			stateStack.push(1);
		} else if ("Result".equals(tagName) && stackSize == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// A new response object is created per Result element. getResult returns null if no
			// Result element appears.
			result = new SubscriptionResponse();
			stateStack.push(3);
		} else if ("Code".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(4);
		} else if ("Message".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(5);
		} else if ("Items".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(6);
			result.subscriptions = new ArrayList<SubscriptionInfo>();
		} else if ("Item".equals(tagName) && stackSize == 4 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			currentSubscription = new SubscriptionInfo();
			stateStack.push(7);
		} else if ("Seq".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(8);
		} else if ("FromName".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(9);
		} else if ("ToName".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(10);
		} else if ("FromTime".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(11);
		} else if ("ToTime".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(12);
		} else if ("Weekdays".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(13);
		} else 
			stateStack.push(999);
	}
}
