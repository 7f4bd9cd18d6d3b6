/*
 * Parses a SOAP response that lists line types and municipalities into a TimetableLookupResult,
 * using SAX callbacks. startElement checks each element name against the exact chain of codes
 * already on elementStack and pushes a numeric code (0–17, or 999 for anything unmatched).
 * endElement pops that code and stores the buffered text into the result, the current LineType or
 * the current Municipality. startDocument must run first, because it creates the stack and result
 * that both other callbacks use. A LineType or Municipality is created when its start tag is
 * matched and added to its parent list when its end tag pops.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TimetableTypesHandler extends SoapHandler {
	/**
	 * Line type being filled; replaced on each matched LineType start tag and appended to
	 * result.lineTypes on its end tag.
	 */
	private LineType lineType;
	/**
	 * Municipality being filled, shared by both nesting paths (under a LineType and under
	 * AllMunicipalities); the popped code decides which list receives it.
	 */
	private Municipality municipality;
	private TimetableLookupResult result;
	/**
	 * Codes of the open elements, with the root at index 0; its size is the current depth and lets
	 * startElement check the full ancestry of a tag.
	 */
	public Stack<Integer> elementStack;
	/**
	 * Text buffer for the innermost element; it is recreated on every start tag, so an end tag
	 * sees only the text after the last start tag.
	 */
	StringBuilder text;
	/**
	 * Passed to every new LineType and Municipality.
	 */
	private Context context;

	public TimetableTypesHandler(Context context)
	{
		this.context = context;
	}
	
	public TimetableLookupResult getResult() {
		return result;
	}
	
	// Event Handlers
	@Override
	public void characters(char[] ch, int start, int length) {
		// Append all the characters for the current element (it should be only text)
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
		// Read before popping; for a container element this holds any text since its last child
		// started, which the container cases ignore.
		String val = text.toString();
		// Popping keeps the stack depth in step with the document, so every start tag, including
		// unmatched ones pushed as 999, is balanced here.
		int currentElem = elementStack.pop();
		switch (currentElem) {
			case 0:
				// Envelope element
				break;
			case 1:
				// Body element
				break;
			case 2:
				// GetLineTypesResponse element
				break;
			case 3:
				// GetLineTypesResult element
				break;
			case 4:
				// Code
				result.code = val;
				break;
			case 5:
				// Message
				result.message = val;
				break;
			case 6:
				// LineTypes element
				break;
			case 7:
				// LineType element
				result.lineTypes.add(lineType);
				break;
			case 8:
				// LineTypeKey
				lineType.setLineTypeKey(val);
				break;
			case 9:
				// Name
				lineType.setName(val);
				break;
			case 10:
				// Municipalities element
				break;
			case 11:
				// Municipality element
				lineType.addMunicipality(municipality);
				break;
			case 12:
				// Id
				municipality.setId(Integer.parseInt(val)); 
				break;
			case 13:
				// Name
				municipality.setName(val); 
				break;
			case 14:
				// AllMunicipalities element
				break;
			case 15:
				// Municipality element (child of AllMunicipalities)
				result.municipalities.add(municipality);
				break;
			case 16:
				// Id
				municipality.setId(Integer.parseInt(val)); 
				break;
			case 17:
				// Name
				municipality.setName(val); 
				break;
			// Elements outside the known paths carry no data; their code only keeps the stack
			// balanced.
			case 999:
				// Unknown element...
				break;
			default:
				break;
		}	
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A fresh stack and result for each document, so reusing the handler for another parse
		// starts empty.
		elementStack = new Stack<Integer>();
		result = new TimetableLookupResult();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes attr) {
		// Utils.selectBySdkLevel chooses between qName and localName; every comparison below uses
		// its result.
		localName = Utils.selectBySdkLevel(qName, localName);
		
		int stackSize = elementStack.size();
		
		// Reset the text buffer...
		text = new StringBuilder();
		// Each branch requires both the name and the exact stack contents, so Name maps to 9, 13
		// or 17 depending on its parents. Example: Name at depth 6 with codes 0,1,2,3,6,7 below it
		// pushes 9.
		if (envelopeTag.equals(localName) && stackSize == 0)
		{
			elementStack.push(0);
		}
		else if (bodyTag.equals(localName) && stackSize == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(1);
		}
		else if ("GetLineTypesResponse".equals(localName) && stackSize == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(2);
		}
		else if ("GetLineTypesResult".equals(localName) && stackSize == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(3);
		}
		else if ("Code".equals(localName) && stackSize == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(4);
		}
		else if ("Message".equals(localName) && stackSize == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(5);
		}
		else if ("LineTypes".equals(localName) && stackSize == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(6);
		}
		else if ("LineType".equals(localName) && stackSize == 5 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			// A new LineType for each LineType start tag, so its children fill a fresh object.
			lineType = new LineType(context);
			elementStack.push(7);
		}
		else if ("LineTypeKey".equals(localName) && stackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(8);
		}
		else if ("Name".equals(localName) && stackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(9);
		}
		else if ("Municipalities".equals(localName) && stackSize == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(10);
		}
		else if ("Municipality".equals(localName) && stackSize == 7 && elementStack.get(6) == 10 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(11);
			municipality = new Municipality(context);
		}
		else if ("Id".equals(localName) && stackSize == 8 && elementStack.get(7) == 11 && elementStack.get(6) == 10 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(12);
		}
		else if ("Name".equals(localName) && stackSize == 8 && elementStack.get(7) == 11 && elementStack.get(6) == 10 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(13);
		}
		else if ("AllMunicipalities".equals(localName) && stackSize == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(14);
		}
		else if ("Municipality".equals(localName) && stackSize == 5 && elementStack.get(4) == 14 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(15);
			municipality = new Municipality(context);
		}
		else if ("Id".equals(localName) && stackSize == 6 && elementStack.get(5) == 15 && elementStack.get(4) == 14 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(16);
		}
		else if ("Name".equals(localName) && stackSize == 6 && elementStack.get(5) == 15 && elementStack.get(4) == 14 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0)
		{
			elementStack.push(17);
		}
		else
		{ 
			// Anything else, including known names at unexpected depths, is pushed as 999 and
			// ignored on pop; its descendants also land here because their parent chain no longer
			// matches.
			elementStack.push(999);
		}
	}
}
