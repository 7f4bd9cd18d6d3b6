/*
 * A SAX handler that reads a SOAP response listing lines into a LineResponse. A stack of state
 * numbers mirrors the open elements. startElement pushes a meaningful state only when the tag sits
 * at its expected path under the envelope and body, and pushes 999 otherwise. endElement pops that
 * state and stores the collected text in the result or in the current PushLine.
 */
package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class LineParser extends SoapHandler {

	StringBuilder textBuffer;
	/**
	 * States: 0 envelope, 1 body, 3 Result, 4 Code, 5 Message, 6 Items, 7 Item, 8 Id, 9 LineName,
	 * and 999 for any other element.
	 */
	public Stack<Integer> stateStack;
	private LineResponse result;
	private PushLine currentLine;

	public LineResponse getResult() {
		return result;
	}

	/**
	 * SAX may deliver one element's text in several chunks, so the chunks are appended rather than
	 * replacing each other.
	 */
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		String text = textBuffer.toString();
		switch (stateStack.pop()) {
		// Code and Id must contain integer text. Anything else makes parseInt throw
		// NumberFormatException, which ends the parse.
		case 4 /* Code */:
			result.code = Integer.parseInt(text);
			break;
		case 5 /* Message */:
			result.message = text;
			break;
		// Item is matched only inside Items, which created result.lines, so the list exists here.
		// A line is added on close, after its Id and LineName have been read.
		case 7 /* Item */:
			result.lines.add(currentLine);
			break;
		case 8 /* Id */:
			currentLine.id = Integer.parseInt(text);
			break;
		case 9 /* LineName */:
			currentLine.name = text;
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
		// The stack is reset at the start of each document so that no states from an earlier parse
		// remain.
		stateStack = new Stack<Integer>();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Utils.selectBySdkLevel picks between the qualified and the local name, and the checks
		// below compare its result with envelopeTag, bodyTag and the literal element names.
		String tagName = Utils.selectBySdkLevel(qName, localName);
		int stackSize = stateStack.size();
		// The buffer is reset on every start tag, not in endElement, so a parent's text that comes
		// before a child element is dropped.
		textBuffer = new StringBuilder();

		// Top-level element
		if (envelopeTag.equals(tagName) && stackSize == 0) {
			// Each branch checks the whole stack. For example, Id matches only when the stack is
			// [0, 1, 3, 6, 7], that is, directly inside Envelope/Body/Result/Items/Item.
			stateStack.push(0);
		} else if (bodyTag.equals(tagName) && stackSize == 1 && stateStack.get(0) == 0) {
			stateStack.push(1);
		} else if ("Result".equals(tagName) && stackSize == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Each Result element starts a new LineResponse. Its lines stay null if no Items
			// element follows, and getResult returns null if no Result was seen at all.
			result = new LineResponse();
			stateStack.push(3);
		} else if ("Code".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(4);
		} else if ("Message".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(5);
		} else if ("Items".equals(tagName) && stackSize == 3 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(6);
			result.lines = new ArrayList<PushLine>();
		} else if ("Item".equals(tagName) && stackSize == 4 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			currentLine = new PushLine();
			stateStack.push(7);
		} else if ("Id".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(8);
		} else if ("LineName".equals(tagName) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 6 && stateStack.get(2) == 3 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(9);
		} else 
			stateStack.push(999);
	}
}
