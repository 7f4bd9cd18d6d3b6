/*
 * Builds a TripResult from a ResultXML document by pushing one integer state per element and
 * popping it on close. Each Part holds From, To, Line and Coords elements. startElement creates
 * the matching RoutePart, Location2, Line or Coordinate, leaf elements fill its fields when they
 * close, and the parent's close attaches the object, so a Part is complete before it joins
 * result.parts. The working objects live in fields shared between the callbacks, and startDocument
 * must run first to create the stack.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TripXmlHandler extends SoapHandler {
	private TripResult result;
	StringBuilder text;
	public Stack<Integer> stateStack;
	private RoutePart part;
	/**
	 * Only the most recent From and To are held; each new From or To element replaces them.
	 */
	private Location2 from, to;
	private Line line;
	private Coordinate coord;
	
	public TripResult getResult() {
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
		// Every start pushes one state, so this pop names the element closing now; v is the text
		// since that element's start, because startElement resets the buffer.
		switch(stateStack.pop()) {
		case 2:
			// By now its From, To, Line and coordinates were attached by their own closing tags.
			result.parts.add(part);
			break;
		case 22:
			part.line = line;
			break;
		case 3:
			part.fromStop = from;
			break;
		case 15:
			part.toStop = to;
			break;
		case 4:
			from.id = v;
			break;
		case 5:
			from.poi = v;
			break;
		case 6:
			from.poiAlias = v;
			break;
		case 16:
			to.id = v;
			break;
		case 17:
			to.poi = v;
			break;
		case 18:
			to.poiAlias = v;
			break;
		case 7:
			from.name = v;
			break;
		case 19:
			to.name = v;
			break;
		case 8:
			// Coordinates are parsed as doubles; blank or non-numeric text throws
			// NumberFormatException.
			from.x = Double.parseDouble(v);
			break;
		case 9:
			from.y = Double.parseDouble(v);
			break;
		case 20:
			to.x = Double.parseDouble(v);
			break;
		case 21:
			to.y = Double.parseDouble(v);
			break;
		case 23:
			line.name = v;
			break;
		case 24:
			line.no = v;
			break;
		case 25:
			line.lineTypeName = v;
			break;
		case 27:
			part.coordinates.add(coord);
			break;
		case 28:
			coord.x = Double.parseDouble(v);
			break;
		case 29:
			coord.y = Double.parseDouble(v);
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
		// Stack size is the depth of the new element and get(0) the outermost state, so each
		// branch checks the whole ancestor path.
		final int size = stateStack.size();
		text = new StringBuilder();

		// ResultXML is recognised only as the outermost element; under any other root every
		// element gets 999 and no result is made.
		if ("ResultXML".equals(elString)
				&&size == 0) {
			result = new TripResult();
			stateStack.push(1);
		}
		else if ("Part".equals(elString)
				&&size == 1 && stateStack.get(0)==1) {
			part = new RoutePart();
			stateStack.push(2);
		}
		else if ("From".equals(elString)
				&&size == 2 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			from = new Location2();
			stateStack.push(3);
		}
		else if ("Id".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(4);
		}
		else if ("Name".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(7);
		}
		else if ("Poi".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(5);
		}
		else if ("PoiAlias".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(6);
		}
		else if ("X".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			// Same tag names map to different states by parent: X with stack [1, 2, 3] pushes 8
			// (from.x), with [1, 2, 15] pushes 20 (to.x), and inside a Coord at depth 4 pushes 28.
			stateStack.push(8);
		}
		else if ("Y".equals(elString)
				&&size == 3 && stateStack.get(2) == 3 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(9);
		}
		else if ("To".equals(elString)
				&&size == 2 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			to = new Location2();
			stateStack.push(15);
		}
		else if ("Id".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(16);
		}
		else if ("Name".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(19);
		}
		else if ("Poi".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(17);
		}
		else if ("PoiAlias".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(18);
		}
		else if ("X".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(20);
		}
		else if ("Y".equals(elString)
				&&size == 3 && stateStack.get(2) == 15 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(21);
		}
		
		else if ("Line".equals(elString)
				&&size == 2 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			line = new Line();
			stateStack.push(22);
		}
		else if ("Name".equals(elString)
				&&size == 3 && stateStack.get(2) == 22 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			// Under Line, Name becomes state 23 for line.name rather than a stop name.
			stateStack.push(23);
		}
		else if ("No".equals(elString)
				&&size == 3 && stateStack.get(2) == 22 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(24);
		}
		else if ("LinTName".equals(elString)
				&&size == 3 && stateStack.get(2) == 22 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(25);
		}
		
		
		else if ("Coords".equals(elString)
				&&size ==2 && stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(26);
		}
		else if ("Coord".equals(elString)
				&&size ==3 && stateStack.get(2) == 26&& stateStack.get(1)==2&& stateStack.get(0) == 1) {
			// A new Coordinate is made per Coord and added to the part only when it closes, after
			// its X and Y are set.
			coord = new Coordinate();
			stateStack.push(27);
		}
		else if ("X".equals(elString)
				&&size ==4&&stateStack.get(3)==27&& stateStack.get(2) == 26&& stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(28);
		}
		else if ("Y".equals(elString)
				&&size ==4&&stateStack.get(3)==27&& stateStack.get(2) == 26&& stateStack.get(1)==2&& stateStack.get(0) == 1) {
			stateStack.push(29);
		}
		else {
			// Unknown elements still push 999 so pushes and pops stay paired; the default case
			// ignores their close.
			stateStack.push(999); // dummy
		}

	}
}
