/*
 * SAX handler that reads a SOAP GetJourneyWidget response into a JourneyWidgetResult. startElement
 * pushes one id per opened element onto tagStack, choosing a specific id only when the element
 * name matches and every ancestor id sits at the expected depth, and UNKNOWN otherwise; endElement
 * pops that id and stores the collected text in the matching result field. Text is gathered in
 * textBuffer, which each start tag resets. Callers read getResult after parsing; it is null if no
 * GetJourneyWidgetResult element appeared in the expected place.
 */
package se.mitara.android.reseplaneraren.widget.journey;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

public class JourneyWidgetHandler extends SoapHandler {

	// Tag identifiers pushed on the tag stack while parsing
	private static final int ENVELOPE = 0;
	private static final int BODY = 1;
	private static final int GET_JOURNEY_WIDGET_RESPONSE = 2;
	private static final int GET_JOURNEY_WIDGET_RESULT = 3;
	private static final int GET_JOURNEY_WIDGET_CODE = 4;
	private static final int GET_JOURNEY_WIDGET_MESSAGE = 5;
	private static final int GET_JOURNEY_WIDGET_SERVER_DATE_TIME = 6;
	private static final int GET_JOURNEY_WIDGET_PREVIOUS_DEP_DATE_TIME = 7;
	private static final int GET_JOURNEY_WIDGET_DEP_DATE_TIME = 8;
	private static final int GET_JOURNEY_WIDGET_NEXT_DEP_DATE_TIME = 9;
	private static final int GET_JOURNEY_WIDGET_DEP_RT = 10;
	private static final int GET_JOURNEY_WIDGET_DEP_RT_NEW_DEP_POINT = 11;
	private static final int GET_JOURNEY_WIDGET_DEP_RT_DEP_TIME_DEVIATION = 12;
	private static final int GET_JOURNEY_WIDGET_DEP_RT_DEP_DEVIATION_AFFECT = 13;
	private static final int GET_JOURNEY_WIDGET_DEP_RT_CANCELED = 14;
	private static final int GET_JOURNEY_WIDGET_DEP_DEVIATIONS = 15;
	private static final int GET_JOURNEY_WIDGET_HEADER = 16;
	private static final int GET_JOURNEY_WIDGET_SHORT_TEXT = 17;
	/**
	 * Pushed for any element outside the expected paths so that every start tag still has a
	 * matching pop.
	 */
	private static final int UNKNOWN = 999;

	/**
	 * Null until a correctly nested GetJourneyWidgetResult opens; startDocument resets it, so each
	 * parse starts fresh.
	 */
	private JourneyWidgetResult result;

	public JourneyWidgetResult getResult() {
		return result;
	}
	
	/**
	 * Ids of the currently open elements, root at index 0; its size is the current depth.
	 */
	public Stack<Integer> tagStack;
	/**
	 * Recreated at every start tag, so at an end tag it holds only text since the most recent
	 * start tag; for example <Code>42</Code> leaves "42" for Code.
	 */
	StringBuilder textBuffer;

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// assigned.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String bufferStr = textBuffer.toString();
		// Every end tag pops exactly one id, matching the single push of each start tag; ids with
		// no case here, such as ENVELOPE, BODY, the DepRealTime id or UNKNOWN, are simply popped.
		switch (tagStack.pop()) {
		case GET_JOURNEY_WIDGET_CODE: {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
			// propagates out of the parse.
			result.code = Integer.parseInt(bufferStr);
			break;
		}
		case GET_JOURNEY_WIDGET_MESSAGE: {
			result.message = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_SERVER_DATE_TIME: {
			result.serverDateTime = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_PREVIOUS_DEP_DATE_TIME: {
			result.previousDepDateTime = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_DEP_DATE_TIME: {
			result.depDateTime = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_NEXT_DEP_DATE_TIME: {
			result.nextDepDateTime = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_DEP_RT_NEW_DEP_POINT: {
			// realTimeInfo exists here because NewDepPoint is only recognised directly inside
			// DepRealTime, whose start created it.
			result.realTimeInfo.newDepPoint = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_DEP_RT_DEP_TIME_DEVIATION: {
			result.realTimeInfo.depTimeDeviation = Integer
					.parseInt(bufferStr);
			break;
		}
		case GET_JOURNEY_WIDGET_DEP_RT_DEP_DEVIATION_AFFECT: {
			result.realTimeInfo.depDeviationAffect = Integer
					.parseInt(bufferStr);
			break;
		}
		case GET_JOURNEY_WIDGET_DEP_RT_CANCELED: {
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
			// including empty, gives false.
			result.realTimeInfo.canceled = Boolean.parseBoolean(bufferStr);
			break;
		}
		case GET_JOURNEY_WIDGET_HEADER: {
			// deviations was created when DepDeviations opened, since Header is only recognised
			// inside it.
			result.deviations.header = bufferStr;
			break;
		}
		case GET_JOURNEY_WIDGET_SHORT_TEXT: {
			result.deviations.shortText = bufferStr;
			break;
		}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new stack per document, so a handler reused for another parse does not inherit
		// leftover ids.
		tagStack = new Stack<Integer>();
		result = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		String tagName = Utils.selectBySdkLevel(qName, localName);
		// Depth before this element is pushed; each branch compares it and the ancestor ids by
		// index.
		int stackSize = tagStack.size();

		textBuffer = new StringBuilder();

		// The chain below recognises one fixed path: envelopeTag, bodyTag,
		// GetJourneyWidgetResponse, GetJourneyWidgetResult, then the result's fields at depth 4
		// and the children of DepRealTime and DepDeviations at depth 5. For example a Code element
		// at depth 5 fails stackSize == 4 and is pushed as UNKNOWN.
		if (envelopeTag.equals(tagName) && stackSize == 0) {
			tagStack.push(ENVELOPE);
		} else if (bodyTag.equals(tagName) && stackSize == 1
				&& tagStack.get(0) == ENVELOPE) {
			tagStack.push(BODY);
		} else if ("GetJourneyWidgetResponse".equals(tagName) && stackSize == 2
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_RESPONSE);
		} else if ("GetJourneyWidgetResult".equals(tagName) && stackSize == 3
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			// A second correctly nested GetJourneyWidgetResult would replace the first object.
			result = new JourneyWidgetResult();
			tagStack.push(GET_JOURNEY_WIDGET_RESULT);
		} else if ("Code".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_CODE);
		} else if ("Message".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_MESSAGE);
		} else if ("ServerDateTime".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_SERVER_DATE_TIME);
		} else if ("PreviousDepDateTime".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_PREVIOUS_DEP_DATE_TIME);
		} else if ("DepDateTime".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_DATE_TIME);
		} else if ("NextDepDateTime".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_NEXT_DEP_DATE_TIME);
		} else if ("DepRealTime".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_RT);
			// Created on open so its child fields can be assigned at their end tags; without a
			// DepRealTime element realTimeInfo stays null.
			result.realTimeInfo = new RealTimeInfo();
		} else if ("NewDepPoint".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_RT
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_RT_NEW_DEP_POINT);
		} else if ("DepTimeDeviation".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_RT
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_RT_DEP_TIME_DEVIATION);
		} else if ("DepDeviationAffect".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_RT
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_RT_DEP_DEVIATION_AFFECT);
		} else if ("Canceled".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_RT
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_DEP_RT_CANCELED);
		}
		else if ("DepDeviations".equals(tagName) && stackSize == 4
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			// Likewise deviations stays null unless DepDeviations appears, which hasDeviations
			// relies on.
			result.deviations = new Deviation();
			tagStack.push(GET_JOURNEY_WIDGET_DEP_DEVIATIONS);
		} else if ("Header".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_DEVIATIONS
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_HEADER);
		} else if ("ShortText".equals(tagName) && stackSize == 5
				&& tagStack.get(4) == GET_JOURNEY_WIDGET_DEP_DEVIATIONS
				&& tagStack.get(3) == GET_JOURNEY_WIDGET_RESULT
				&& tagStack.get(2) == GET_JOURNEY_WIDGET_RESPONSE
				&& tagStack.get(1) == BODY && tagStack.get(0) == ENVELOPE) {
			tagStack.push(GET_JOURNEY_WIDGET_SHORT_TEXT);
		} else {
			// Elements inside an UNKNOWN never match, since each check requires specific ids at
			// fixed indexes, so whole unknown subtrees are ignored.
			tagStack.push(UNKNOWN);
		}
	}
}
