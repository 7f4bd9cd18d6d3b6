/*
 * Reads a SOAP journey-path reply into a JourneyPathResult, keeping Code and Message. startElement
 * pushes one integer state per element, matched against the full ancestor path Envelope, Body,
 * GetJourneyPathResponse, GetJourneyPathResult. endElement pops that state and copies the text
 * collected since that start. envelopeTag and bodyTag come from SoapHandler, and startDocument
 * must run before any element to create the stack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class JourneyPathXmlHandler extends SoapHandler {
	private JourneyPathResult result;
	StringBuilder text;
	public Stack<Integer> stateStack;

	public JourneyPathResult getResult() {
		return result;
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) {
		String v = text.toString();
		switch(stateStack.pop()) {
		case 4:
			result.code = v;
			break;
		case 5:
			result.message = v;
			break;
		default: // do nothing
			break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		stateStack = new Stack<Integer>();
	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes) {
		String elString = Utils.selectBySdkLevel(qName, localName);
		final int size = stateStack.size();
		text = new StringBuilder();

		// Stack size is the element depth and get(0) the outermost state, so Code matches only
		// with the stack [0, 1, 2, 3].
		if (envelopeTag.equals(elString)&& size == 0) {
			stateStack.push(0);
		}
		else if (bodyTag.equals(elString)
				&&size == 1 && stateStack.get(0)==0) {
			stateStack.push(1);
		}
		else if ("GetJourneyPathResponse".equals(elString)
				&&size ==2 && stateStack.get(1)==1&& stateStack.get(0) == 0) {
			stateStack.push(2);
		}
		else if ("GetJourneyPathResult".equals(elString)
				&&size ==3 && stateStack.get(2)==2&& stateStack.get(1)==1&& stateStack.get(0) == 0) {
			// The result is created only when GetJourneyPathResult is reached at depth 3;
			// otherwise no result is built.
			result = new JourneyPathResult();
			stateStack.push(3);
		}
		else if ("Code".equals(elString)
				&&size ==4&&stateStack.get(3)==3&& stateStack.get(2) == 2&& stateStack.get(1)==1&& stateStack.get(0) == 0) {
			stateStack.push(4);
		}
		else if ("Message".equals(elString)
				&&size ==4&&stateStack.get(3)==3&& stateStack.get(2) == 2&& stateStack.get(1)==1&& stateStack.get(0) == 0) {
			stateStack.push(5);
		}
		else if ("ResultXML".equals(elString)
				&&size ==4&&stateStack.get(3)==3&& stateStack.get(2) == 2&& stateStack.get(1)==1&& stateStack.get(0) == 0) {
			stateStack.push(6);
		}
		else {
			// Pushing a state here too keeps every start paired with one pop in endElement.
			stateStack.push(999); // dummy
		}

	}
}
