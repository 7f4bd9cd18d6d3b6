/*
 * Keeps InfoMessage objects in the order they are added, and getMessages returns the live list
 * itself rather than a copy.
 */
package se.mitara.android.reseplaneraren.info.xml;

import java.util.ArrayList;

public class InfoMessages {
	ArrayList<InfoMessage> messages;
	
	public InfoMessages() {
		messages = new ArrayList<InfoMessage>();
	}
	
	public ArrayList<InfoMessage> getMessages() {
		return messages;
	}
	
	public void addMessage(InfoMessage message) {
		messages.add(message);
	}
}
