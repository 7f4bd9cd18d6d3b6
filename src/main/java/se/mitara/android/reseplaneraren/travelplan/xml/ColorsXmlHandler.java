/*
 * Turns a SAX stream into a ColorsResult by tracking where each element sits with a stack of
 * integer states. startElement resets the text buffer and pushes one state per element, chosen by
 * tag name and the states of its ancestors. characters collects text, and endElement pops that
 * state and stores the text in the field it names. startDocument must run first, since it creates
 * the stack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class ColorsXmlHandler extends SoapHandler {
	
	private ColorsResult result;
	StringBuilder text;
	public Stack<Integer> stateStack;
	private LineTypeEntry lineType;
	
	public ColorsResult getResult() {
		return result;
	}
	
	@Override
	public void characters(final char[] ch, final int start,
			final int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(final String uri, final String localName,
			final String qName) {
		String v = text.toString();
		// Each start pushes exactly one state, so this pop always matches the element now closing,
		// and v holds only the text read since the latest start.
		switch(stateStack.pop()) {
		case 4:
			result.code = v;
			break;
		case 5:
			result.message = v;
			break;
		// Transparency is read; the line type is added once, when its LineType
		// closes.
		case 11:
			// A blank or non-numeric Transparency makes parseInt throw NumberFormatException.
			lineType.transparency = Integer.parseInt(v);
			break;
		case 7:
			result.lineTypes.add(lineType);
			break;
		case 8:
			lineType.id = v;
			break;
		case 9:
			lineType.name = v;
			break;
		case 10:
			lineType.rgb = v;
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
		// Stack size equals nesting depth and get(0) is the outermost state, so Id under LineType
		// needs the stack [3, 6, 7].
		final int currentState = stateStack.size();
		text = new StringBuilder();
		
		// GetColorsResult is recognised only as the outermost element; under a root with another
		// name nothing below matches and no result is created.
		if ("GetColorsResult".equals(elString)&& currentState == 0) {
			stateStack.push(3);
			result = new ColorsResult();
		}
		else if ("Code".equals(elString)
				&&currentState == 1 && stateStack.get(0)==3) {
			stateStack.push(4);
		}
		else if ("Message".equals(elString)
				&&currentState == 1 && stateStack.get(0)==3) {
			stateStack.push(5);
		}
		else if ("LineTypes".equals(elString)
				&&currentState == 1 && stateStack.get(0)==3) {
			stateStack.push(6);
		}
		else if ("LineType".equals(elString)
				&&currentState ==2 && stateStack.get(1)==6&& stateStack.get(0) == 3) {
			stateStack.push(7);
			lineType = new LineTypeEntry();
		}
		else if ("Id".equals(elString)
				&&currentState ==3 && stateStack.get(2) == 7 && stateStack.get(1)==6&& stateStack.get(0) == 3) {
			stateStack.push(8);
		}
		else if ("Name".equals(elString)
				&&currentState ==3 && stateStack.get(2) == 7 && stateStack.get(1)==6&& stateStack.get(0) == 3) {
			stateStack.push(9);
		}
		else if ("RGB".equals(elString)
				&&currentState ==3 && stateStack.get(2) == 7 && stateStack.get(1)==6&& stateStack.get(0) == 3) {
			stateStack.push(10);
		}
		else if ("Transparency".equals(elString)
				&&currentState ==3 && stateStack.get(2) == 7 && stateStack.get(1)==6&& stateStack.get(0) == 3) {
			stateStack.push(11);
		}
		else {
			stateStack.push(999); // dummy
		}

	}
}
