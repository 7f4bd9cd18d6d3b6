/*
 * Parses a SOAP nearest-stop-area reply with SAX into a NearestStopResponse, which is read through
 * getResponse once parsing ends. For each element, startElement checks its name together with the
 * codes of all its ancestors and pushes a code for it. endElement pops that code to decide which
 * field receives the text that characters collected. Stop-area fields fill currentStopArea, which
 * is appended to the response when its own element closes, while Code and Message go straight onto
 * the response. startDocument must run first, since it creates both the response and the stack.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class StopsHandler extends SoapHandler {
    /**
     * Created fresh by startDocument, so it is null until a document starts.
     */
    private NearestStopResponse response;
    private NearestStopAreaResult result;
    /**
     * The stop area whose child elements are being read; it is replaced at each NearestStopArea
     * start.
     */
    private NearestStopArea currentStopArea;

    // Holds the path of recognised elements down to the current one; 999 marks an unrecognised element.
    public Stack<Integer> elementStack;
    /**
     * Replaced at every element start, so each leaf element's text begins empty.
     */
    StringBuilder textBuffer;

    public NearestStopResponse getResponse() {
        return response;
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        // SAX may split one text node over several calls, so text is appended rather than
        // assigned.
        textBuffer.append(buffer, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Holds the text since the latest element start, which for a leaf element such as Name is
        // exactly its content.
        String elementContents = textBuffer.toString();

        // Every start pushes exactly one code, 999 included, so this pop always returns the code
        // of the element now closing.
        switch (elementStack.pop()) {
            case 8:
                currentStopArea.id = elementContents;
                break;
            case 9:
                currentStopArea.name = elementContents;
                break;
            case 10:
                currentStopArea.x = elementContents;
                break;
            case 11:
                currentStopArea.y = elementContents;
                break;
            case 12:
                // Integer.parseInt throws NumberFormatException if the Distance text is empty or
                // not a whole number.
                currentStopArea.distance = Integer.parseInt(elementContents);
                break;
            // Code 7 closes NearestStopArea after its Id, Name, X, Y and Distance children have
            // been stored, so the finished area is added here.
            case 7:
                response.addStopArea(currentStopArea);
                break;
            case 4:
                response.errorCode = elementContents;
                break;
            case 5:
                response.errorMessage = elementContents;
                break;
            // Codes 0 to 3, 6 and 999 only mark structure and carry no text to store.
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void startDocument() {
        // Resetting here gives each parsed document a new response and an empty stack.
        response = new NearestStopResponse();
        elementStack = new Stack<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Utils.selectBySdkLevel picks between the qualified and the local name, and every name
        // test below uses the result.
        localName = Utils.selectBySdkLevel(qName, localName);
        int elements = elementStack.size();

        textBuffer = new StringBuilder();
        // A tag matches only at its exact depth and beneath the exact chain of codes. For example,
        // Name is accepted only when the stack reads 0,1,2,3,6,7, after which it becomes
        // 0,1,2,3,6,7,9.
        if (envelopeTag.equals(localName) && elements == 0) {
            elementStack.push(0);
        } else if (bodyTag.equals(localName) && elements == 1 && elementStack.get(0) == 0) {
            elementStack.push(1);
        } else if ("GetNearestStopAreaResponse".equals(localName) && elements == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(2);
        } else if ("GetNearestStopAreaResult".equals(localName) && elements == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            result = new NearestStopAreaResult();
            elementStack.push(3);
        } else if ("Code".equals(localName) && elements == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(4);
        } else if ("Message".equals(localName) && elements == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(5);
        } else if ("NearestStopAreas".equals(localName) && elements == 4 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            result.nearestStopAreas = new NearestStopResponse();
            elementStack.push(6);
        } else if ("NearestStopArea".equals(localName) && elements == 5 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            // A new object for each NearestStopArea keeps every added area separate from the next.
            currentStopArea = new NearestStopArea();
            elementStack.push(7);
        } else if ("Id".equals(localName) && elements == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(8);
        } else if ("Name".equals(localName) && elements == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(9);
        } else if ("X".equals(localName) && elements == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(10);
        } else if ("Y".equals(localName) && elements == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(11);
        } else if ("Distance".equals(localName) && elements == 6 && elementStack.get(5) == 7 && elementStack.get(4) == 6 && elementStack.get(3) == 3 && elementStack.get(2) == 2 && elementStack.get(1) == 1 && elementStack.get(0) == 0) {
            elementStack.push(12);
        } else {
            // Unknown elements get 999. Because every deeper test checks its ancestors, all
            // elements inside an unknown one also get 999 and are ignored.
            elementStack.push(999);
        }
    }

}
