/*
 * Parses a SOAP timetable response with SAX into a TimetableResponse. startElement pushes an
 * integer code for each element onto elementStack, choosing a known code only when the tag sits at
 * the expected depth under the expected ancestors, and UNKNOWN otherwise. endElement pops that
 * code and stores the collected text into the response or into the current TimetableInfo. The
 * response is created at TimetableQueryResult, each TimetableInfo at its own start tag, and a
 * finished TimetableInfo is appended when its end tag pops. startDocument must run first, because
 * it creates the stack.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TimetableResponseHandler extends SoapHandler {
    /**
     * Codes pushed on elementStack, which must be distinct because endElement switches on them.
     * ENVELOPE through TIMETABLE_INFO_ELEMENT mark path levels, and the rest mark leaf fields.
     */
    private final static int ENVELOPE = 0;
    private final static int BODY = 1;

    private final static int TIMETABLE_QUERY_RESPONSE = 2;
    private final static int TIMETABLE_QUERY_RESULT = 3;

    private final static int CODE = 4;
    private final static int MESSAGE = 5;

    private final static int TIMETABLE_INFO = 6;

    private final static int LINETYPE_KEY = 9;
    private final static int NAME = 10;
    private final static int HEADER= 11;
    private final static int VALID_FROM_DATE= 12;
    private final static int VALID_TO_DATE= 13;
    private final static int TIMETABLE_REF= 14;
    private final static int TIMETABLE_NAME= 15;
    private final static int URL= 16;

    private final static int TIMETABLE_INFO_ELEMENT = 8;

    /**
     * Pushed for any unmatched tag, so every end tag still has one code to pop and the stack stays
     * aligned with the nesting.
     */
    private final static int UNKNOWN = 999;

    /**
     * Codes of the currently open elements, with index 0 the outermost; its size is the current
     * depth.
     */
    public Stack<Integer> elementStack;
    /**
     * Reset at every start tag, so at an end tag it holds the text since the most recent start
     * tag, which for a leaf element is its whole content.
     */
    StringBuilder textBuffer;

    /**
     * Stays null until a TimetableQueryResult element is seen at depth 3, so getResponse returns
     * null for a document without one.
     */
    private TimetableResponse response;

    /**
     * The TimetableInfo being filled; it is replaced at each TimetableInfo start tag.
     */
    private TimetableInfo currentInfo;

    public TimetableResponse getResponse() {
        return response;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Example: for <URL> under
        // Envelope/Body/TimetableQueryResponse/TimetableQueryResult/Timetables/TimetableInfo the
        // stack is [0,1,2,3,6,8,16], and popping 16 sends the buffered text to setUrl. Unknown and
        // container codes fall through the switch without storing anything.
        String text = textBuffer.toString();
        switch(elementStack.pop()) {
            case CODE:
                response.code = text;
                break;
            case MESSAGE:
                response.message = text;
                break;
            case LINETYPE_KEY:
                currentInfo.setLineTypeKey(text);
                break;
            case NAME:
                currentInfo.setName(text);
                break;
            case HEADER:
                currentInfo.setHeader(text);
                break;
            case VALID_FROM_DATE:
                currentInfo.setValidFromDate(text);
                break;
            case VALID_TO_DATE:
                currentInfo.setValidToDate(text);
                break;
            case TIMETABLE_REF:
                currentInfo.setTimetableRef(text);
                break;
            case TIMETABLE_NAME:
                currentInfo.setTimetableName(text);
                break;
            case URL:
                currentInfo.setUrl(text);
                break;
            // Adds the TimetableInfo only after all its child fields have been set, so the list
            // keeps document order.
            case TIMETABLE_INFO_ELEMENT:
                response.timetables.add(currentInfo);
                break;
        }

    }


    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        elementStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Utils.selectBySdkLevel picks between the qualified and the local name. envelopeTag and
        // bodyTag are inherited from SoapHandler.
        String tag = Utils.selectBySdkLevel(qName, localName);
        int elementCount = elementStack.size();

        // Cleared here so that any text of a parent before this child does not leak into the
        // child's value.
        textBuffer = new StringBuilder();
        // Most branches compare the tag, the current depth and each ancestor code. For those
        // branches, a known name inside an unknown element or at another depth gets UNKNOWN.
        if (	envelopeTag.equals(tag) &&
                elementCount == 0) {
            // Start ENVELOPE
            elementStack.push(ENVELOPE);
        } else if ( bodyTag.equals(tag) &&
                elementCount == 1 &&
                elementStack.get(0) == ENVELOPE) {
            // Start BODY
            elementStack.push(BODY);
        } else if ( "TimetableQueryResponse".equals(tag) ||
                "TimetableUpdatesResponse".equals(tag) &&
                elementCount == 2 &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_QUERY_RESPONSE
            elementStack.push(TIMETABLE_QUERY_RESPONSE);
        } else if ( "TimetableQueryResult".equals(tag) &&
                elementCount == 3 &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_QUERY_RESULT
            response = new TimetableResponse();
            // A new TimetableResponse is created here, replacing any earlier one. Code, Message
            // and Timetables are accepted only one level below this element.
            elementStack.push(TIMETABLE_QUERY_RESULT);
        } else if ( "Code".equals(tag) &&
                elementCount == 4 &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start CODE
            elementStack.push(CODE);
        } else if ( "Message".equals(tag) &&
                elementCount == 4 &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start MESSAGE
            elementStack.push(MESSAGE);
        } else if ( "Timetables".equals(tag) &&
                elementCount == 4 &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_INFO
            elementStack.push(TIMETABLE_INFO);
        } else if ( "TimetableInfo".equals(tag) &&
                elementCount == 5 &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_INFO_ELEMENT
            currentInfo = new TimetableInfo();
            // At this point the stack is [ENVELOPE, BODY, TIMETABLE_QUERY_RESPONSE,
            // TIMETABLE_QUERY_RESULT, TIMETABLE_INFO] with size 5. The field branches that follow
            // need size 6 with TIMETABLE_INFO_ELEMENT on top.
            elementStack.push(TIMETABLE_INFO_ELEMENT);
        } else if ( "LineTypeKey".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start LINETYPE_KEY
            elementStack.push(LINETYPE_KEY);
        } else if ( "Name".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start NAME
            elementStack.push(NAME);
        } else if ( "Header".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start HEADER
            elementStack.push(HEADER);
        } else if ( "ValidFromDate".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start VALID_FROM_DATE
            elementStack.push(VALID_FROM_DATE);
        } else if ( "ValidToDate".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start VALID_TO_DATE
            elementStack.push(VALID_TO_DATE);
        } else if ( "TimetableRef".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_REF
            elementStack.push(TIMETABLE_REF);
        } else if ( "TimetableName".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start TIMETABLE_NAME
            elementStack.push(TIMETABLE_NAME);
        } else if ( "URL".equals(tag) &&
                elementCount == 6 &&
                elementStack.get(5) == TIMETABLE_INFO_ELEMENT &&
                elementStack.get(4) == TIMETABLE_INFO &&
                elementStack.get(3) == TIMETABLE_QUERY_RESULT &&
                elementStack.get(2) == TIMETABLE_QUERY_RESPONSE &&
                elementStack.get(1) == BODY &&
                elementStack.get(0) == ENVELOPE) {
            // Start URL
            elementStack.push(URL);
        } else {
            // Still pushed so that endElement pops a matching code; the text of such an element is
            // ignored.
            elementStack.push(UNKNOWN);
        }
    }
}
