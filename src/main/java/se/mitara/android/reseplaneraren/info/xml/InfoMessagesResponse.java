/*
 * Carries one parsed reply: the message list plus the reply's code and message strings.
 */
package se.mitara.android.reseplaneraren.info.xml;

public class InfoMessagesResponse {
	public InfoMessages infoMessages;
	public String message;
	public String code;
}
