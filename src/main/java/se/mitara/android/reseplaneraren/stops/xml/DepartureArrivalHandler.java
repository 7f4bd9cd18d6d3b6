/*
 * Parses a SOAP departure/arrival response with SAX into a DepartureArrivalResult holding a status
 * code, a message, a list of Line objects and stop-area data. startDocument creates a stack of
 * integer states. startElement pushes exactly one state per opened element, chosen by the element
 * name together with the full chain of states already on the stack. endElement pops that state and
 * stores the element's accumulated text into whichever object is currently being built. Container
 * elements create their object when they open and attach it to their parent when they close, so
 * each handler field holds the innermost object of its kind, and getResult is read once parsing
 * has ended.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.DeviationScope;
import se.mitara.android.reseplaneraren.travelplan.xml.FootNote;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTime;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.WebLink;

/*
 * SAX parser for getting Departures and arrivals.
 */
public class DepartureArrivalHandler extends SoapHandler {
    /**
     * Created only when GetDepartureArrivalResult opens directly under
     * GetDepartureArrivalResponse, Body and Envelope, so it stays null if that element never
     * appears. startDocument does not clear it, so a reused handler keeps the previous document's
     * result until a new wrapper element replaces it.
     */
    private DepartureArrivalResult result;
    /**
     * A new list is made at each Lines start. Each finished Line is appended to it, and the list
     * is handed to result when Lines closes.
     */
    private ArrayList<Line> lines;
    /**
     * The Line currently being filled. Every Line-level leaf and every nested collection writes
     * into this object until the next Line start replaces it with a fresh one.
     */
    private Line line;
    /**
     * Replaced with a new list at each FootNotes start, so each Line gets its own list instead of
     * sharing one with the previous Line.
     */
    private ArrayList<FootNote> footNotes;
    /**
     * Current foot note. Index and Text write into it, and it is appended to footNotes when its
     * FootNote element closes.
     */
    private FootNote footNote;
    /**
     * Created per RealTime element. It collects RealTimeInfo entries through addRealTimeInfo and
     * is assigned to the line when RealTime closes.
     */
    private RealTime realTime;
    /**
     * Current real-time entry. Its departure, arrival and cancel fields are filled by leaf
     * elements nested directly inside one RealTimeInfo element.
     */
    private RealTimeInfo realTimeInfo;
    /**
     * New list per Deviations element. Deviation objects are appended at each Deviation end, and
     * the list goes to line.deviations when Deviations closes.
     */
    private ArrayList<Deviation> deviations;
    /**
     * Current deviation. Its text fields, web links and scopes are attached to it before it is
     * added to deviations.
     */
    private Deviation deviation;
    /**
     * New list per DeviationScopes element, attached to the current deviation when that element
     * closes.
     */
    private ArrayList<DeviationScope> deviationScopes;
    private DeviationScope deviationScope;
    /**
     * New list per WebLinks element, attached to the current deviation when WebLinks closes.
     */
    private ArrayList<WebLink> webLinks;
    private WebLink webLink;
    /**
     * Built when StopAreaData opens. Its name and coordinates are filled from Name, X and Y
     * children, and it is attached to result when StopAreaData closes.
     */
    private StopAreaData stopAreaData;
    /**
     * Holds one state constant per open element, with index 0 as the outermost. Its size equals
     * the current nesting depth because every startElement path pushes once and every endElement
     * pops once. It is created in startDocument, so it is null before that call.
     */
    public Stack<Integer> elementStack;
    /**
     * Reset to an empty builder at every startElement and appended to by characters. At endElement
     * it therefore holds only the text seen since the most recent element start. For leaf elements
     * that is exactly their content; for containers it is whatever followed their last child's
     * start, and it is not used.
     */
    StringBuilder text;

    /**
     * Meaningful only after the parse ends, because lines and stopAreaData are attached to the
     * result only when their elements close.
     */
    public DepartureArrivalResult getResult() {
        return result;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one element's text in several chunks, so the chunks are appended rather
        // than assigned. For example, "Cen" followed by "tral" yields "Central" at endElement.
        text.append(ch, start, length);
    }

    /**
     * Pops the state pushed by the matching startElement and dispatches on it. States with no case
     * here (envelope, body, response, result wrapper and STATE_IGNORE_EVERYTHING) are simply
     * discarded. Links from child to parent are made on close rather than on open, once the child
     * object has been fully filled.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        String content = text.toString();
        // The pop happens on every end tag, including ignored ones, which keeps the stack aligned
        // with the pushes made by startElement.
        int currentState = elementStack.pop();
        switch (currentState) {
            case STATE_CODE:
                result.code = content;
                break;
            case STATE_MESSAGE:
                result.message = content;
                break;
            // The list reference is attached when Lines closes. A response without a Lines element
            // leaves result.lines null, since that field has no initializer.
            case STATE_LINES:
                result.lines = lines;
                break;
            case STATE_LINE:
                // A finished Line joins the list only at its end tag, after all of its children
                // have written into it.
                lines.add(line);
                break;
            case STATE_NAME:
                line.name = content;
                break;
            case STATE_NO:
                line.no = content;
                break;
            case STATE_JOURNEY_DATE_TIME:
                line.journeyDateTime = content;
                break;
            case STATE_IS_TIMING_POINT:
                line.isTimingPoint = content;
                break;
            case STATE_STOP_POINT:
                // Stop point text goes through the Line's setter rather than a direct field write.
                line.setStopPoint(content);
                break;
            case STATE_LINE_TYPE_ID:
                // Integer.parseInt accepts only an optionally signed decimal string. Empty or
                // padded text such as "" or " 3" throws NumberFormatException, which nothing here
                // catches, so it propagates out of endElement.
                line.lineTypeId = Integer.parseInt(content);
                break;
            case STATE_LINE_TYPE_NAME:
                line.lineTypeName = content;
                // The type name is also passed to Utils.loadStopIcon, once for every Line that
                // carries a LineTypeName element.
                Utils.loadStopIcon(content);
                break;
            case STATE_TOWARDS:
                line.towards = content;
                break;

            case STATE_FOOT_NOTES:
                // Attaches the list built since FootNotes opened. A Line without FootNotes keeps
                // whatever footNotes value Line itself starts with.
                line.footNotes = footNotes;
                break;
            case STATE_FOOT_NOTE:
                // The foot note is added only after its Index and Text children have been stored.
                footNotes.add(footNote);
                break;
            case STATE_FOOT_NOTE_INDEX:
                footNote.index = content;
                break;
            case STATE_FOOT_NOTE_TEXT:
                footNote.text = content;
                break;

            case STATE_REAL_TIME:
                // Assigned when RealTime closes, after every nested RealTimeInfo has already been
                // added.
                line.realTime = realTime;
                break;
            case STATE_REAL_TIME_INFO:
                // Entries are handed to realTime through addRealTimeInfo rather than gathered in a
                // list kept by the handler.
                realTime.addRealTimeInfo(realTimeInfo);
                break;
            case STATE_NEW_DEP_POINT:
                realTimeInfo.newDepPoint = content;
                break;
            case STATE_NEW_ARR_POINT:
                realTimeInfo.newArrPoint = content;
                break;
            case STATE_DEP_TIME_DEVIATION:
                // Same parsing rule as LineTypeId. For example, "-2" gives -2, while empty text
                // throws NumberFormatException.
                realTimeInfo.depTimeDeviation = Integer.parseInt(content);
                break;
            case STATE_DEP_DEVIATION_AFFECT:
                // The text is mapped through RealTimeInfo.convertFromStringValue rather than
                // stored raw.
                realTimeInfo.depDeviationAffect = RealTimeInfo.convertFromStringValue(content);
                break;
            case STATE_ARR_TIME_DEVIATION:
                // Parsed like DepTimeDeviation, with the same exception on empty or non-numeric
                // text.
                realTimeInfo.arrTimeDeviation = Integer.parseInt(content);
                break;
            case STATE_ARR_DEVIATION_AFFECT:
                realTimeInfo.arrDeviationAffect = RealTimeInfo.convertFromStringValue(content);
                break;
            case STATE_CANCELED:
                // Boolean.parseBoolean yields true only for "true" in any letter case. Text such
                // as "1", "yes" or an empty string gives false, and the call never throws.
                realTimeInfo.canceled = Boolean.parseBoolean(content);
                break;

            case STATE_TRAIN_NO:
                line.trainNo = content;
                break;


            case STATE_DEVIATIONS:
                // Attaches the Deviation list for this Line. A Line without Deviations leaves the
                // field as Line initializes it.
                line.deviations = deviations;
                break;
            case STATE_DEVIATION:
                // The deviation is added after all of its leaves, web links and scopes have been
                // stored on it.
                deviations.add(deviation);
                break;
            case STATE_PUBLIC_NOTE:
                deviation.publicNote = content;
                break;
            case STATE_HEADER:
                deviation.header = content;
                break;
            case STATE_DETAILS:
                deviation.details = content;
                break;
            case STATE_SUMMARY:
                deviation.summary = content;
                break;
            case STATE_SHORT_TEXT:
                // Unlike every other field, ShortText is concatenated onto deviation.shortText
                // instead of replacing it. Repeated ShortText elements within one Deviation are
                // therefore joined in document order.
                deviation.shortText += content;
                break;
            case STATE_IMPORTANCE:
                deviation.importance = content;
                break;
            case STATE_INFLUENCE:
                deviation.influence = content;
                break;
            case STATE_URGENCY:
                deviation.urgency = content;
                break;
            case STATE_WEB_LINKS:
                // The link list becomes part of the deviation only when WebLinks closes.
                deviation.webLinks = webLinks;
                break;
            case STATE_WEB_LINK:
                // The current web link is added once its URL child has been stored.
                webLinks.add(webLink);
                break;
            case STATE_URL:
                webLink.uRL = content;
                break;

            case STATE_DEVIATION_SCOPES:
                // Scopes are attached to the current deviation when DeviationScopes closes.
                deviation.deviationScopes = deviationScopes;
                break;
            case STATE_DEVIATION_SCOPE:
                // Added after ScopeAttribute, FromDateTime and ToDateTime have been written into
                // it.
                deviationScopes.add(deviationScope);
                break;
            case STATE_SCOPE_ATTRIBUTE:
                deviationScope.scopeAttribute = content;
                break;
            case STATE_FROM_DATE_TIME:
                // The date-time text is kept as a raw string, with no parsing.
                deviationScope.fromDateTime = content;
                break;
            case STATE_TO_DATE_TIME:
                deviationScope.toDateTime = content;
                break;


            case STATE_RUN_NO:
                line.runNo = content;
                break;

            case STATE_ROUTE_LINK_KEY:
                line.routeLinkKey = content;
                break;

            case STATE_STOP_AREA_DATA:
                // Attached when StopAreaData closes. If the element is absent, result.stopAreaData
                // stays null.
                result.stopAreaData = stopAreaData;
                break;
            case STATE_SA_NAME:
                // Reached only for a Name directly under StopAreaData. A Name inside a Line
                // arrives as STATE_NAME instead.
                stopAreaData.name = content;
                break;
            case STATE_SA_X:
                // Coordinates are stored as raw strings, with no numeric conversion.
                stopAreaData.x = content;
                break;
            case STATE_SA_Y:
                stopAreaData.y = content;
                break;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Calls the superclass first, then starts a fresh stack, so no states from an earlier
        // document remain on it.
        super.startDocument();
        elementStack = new Stack<Integer>();
    }

    /**
     * Maps each opening tag to one pushed state. A branch matches only when the name agrees, the
     * stack has the exact expected depth, and every entry from index 0 upward equals the expected
     * ancestor chain; otherwise STATE_IGNORE_EVERYTHING is pushed. Because each branch tests all
     * entries, an ignored element makes its whole subtree ignored: every descendant finds 999
     * somewhere in its chain. Branches are tried in order and the first match wins.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) {
        // Utils.selectBySdkLevel chooses between the qualified name and the local name, and every
        // comparison below uses the string it returns.
        String currentLocalName = Utils.selectBySdkLevel(qName, localName);
        // The depth before this element is pushed. For example, inside Envelope and Body it is 2.
        int numberOfElementsInStack = elementStack.size();
        // Clearing the buffer here means text from a parent that comes before a child does not
        // carry into the child's content.
        text = new StringBuilder();

        if (envelopeTag.equals(currentLocalName) &&
                numberOfElementsInStack == 0) {
            // Envelope, compared against the inherited envelopeTag, is accepted only as the root,
            // at depth 0.
            elementStack.push(STATE_ENVELOPE);
        } else if (bodyTag.equals(currentLocalName) &&
                numberOfElementsInStack == 1 &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Stack entries are Integer, and comparing get(i) == STATE_ENVELOPE unboxes the entry
            // to int, so the test compares values, not object identity.
            elementStack.push(STATE_BODY);

        } else if ("GetDepartureArrivalResponse".equals(currentLocalName) &&
                numberOfElementsInStack == 2 &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // The response element must sit exactly at depth 2, directly under Envelope and Body.
            elementStack.push(STATE_GET_DEPARTURE_ARRIVAL_RESPONSE);

        } else if ("GetDepartureArrivalResult".equals(currentLocalName) &&
                numberOfElementsInStack == 3 &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // The result object is created here, so a second GetDepartureArrivalResult at this
            // path would replace the first one and everything gathered into it.
            result = new DepartureArrivalResult();
            elementStack.push(STATE_GET_DEPARTURE_ARRIVAL_RESULT);

        } else if ("Code".equals(currentLocalName) &&
                numberOfElementsInStack == 4 &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Code, Message, Lines and StopAreaData are all matched at depth 4, directly inside
            // the result wrapper.
            elementStack.push(STATE_CODE);

        } else if ("Message".equals(currentLocalName) &&
                numberOfElementsInStack == 4 &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_MESSAGE);

        } else if ("Lines".equals(currentLocalName) &&
                numberOfElementsInStack == 4 &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // A fresh list is made for each Lines element.
            lines = new ArrayList<Line>();
            elementStack.push(STATE_LINES);

        } else if ("Line".equals(currentLocalName) &&
                numberOfElementsInStack == 5 &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // The new Line becomes the target for all leaves and collections at depth 6 and below
            // until the next Line starts.
            line = new Line();
            elementStack.push(STATE_LINE);

        } else if ("Name".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Matches at depth 6 with the stack [0, 1, 2, 3, 6, 7], that is Envelope, Body,
            // Response, Result, Lines, Line. The same tag at depth 5 under StopAreaData goes to
            // STATE_SA_NAME further down, and a Name anywhere else is ignored.
            elementStack.push(STATE_NAME);

        } else if ("No".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_NO);

        } else if ("JourneyDateTime".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_JOURNEY_DATE_TIME);

        } else if ("IsTimingPoint".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_IS_TIMING_POINT);

        } else if ("StopPoint".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_STOP_POINT);

        } else if ("LineTypeId".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_LINE_TYPE_ID);

        } else if ("LineTypeName".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Pushing this state makes endElement both store the text and pass it to the icon
            // loader.
            elementStack.push(STATE_LINE_TYPE_NAME);

        } else if ("Towards".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_TOWARDS);
        } else if ("FootNotes".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // A fresh list per FootNotes keeps one Line's foot notes out of the next Line's list.
            footNotes = new ArrayList<FootNote>();
            elementStack.push(STATE_FOOT_NOTES);
        } else if ("FootNote".equals(currentLocalName) &&
                numberOfElementsInStack == 7 &&
                elementStack.get(6) == STATE_FOOT_NOTES &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // A FootNote counts only at depth 7, with FootNotes on top of Line.
            footNote = new FootNote();
            elementStack.push(STATE_FOOT_NOTE);

        } else if ("Index".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_FOOT_NOTE &&
                elementStack.get(6) == STATE_FOOT_NOTES &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Index and Text are recognised only at depth 8 with a FootNote directly on top. A
            // Text element elsewhere is ignored.
            elementStack.push(STATE_FOOT_NOTE_INDEX);

        } else if ("Text".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_FOOT_NOTE &&
                elementStack.get(6) == STATE_FOOT_NOTES &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_FOOT_NOTE_TEXT);

        } else if ("RealTime".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // A new RealTime per element, so each Line gets its own instance.
            realTime = new RealTime();
            elementStack.push(STATE_REAL_TIME);


        } else if ("RealTimeInfo".equals(currentLocalName) &&
                numberOfElementsInStack == 7 &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // RealTimeInfo must sit at depth 7, directly inside RealTime.
            realTimeInfo = new RealTimeInfo();
            elementStack.push(STATE_REAL_TIME_INFO);

        } else if ("NewDepPoint".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // The real-time leaves sit at depth 8, with RealTimeInfo on top of RealTime, Line and
            // the fixed wrapper chain.
            elementStack.push(STATE_NEW_DEP_POINT);

        } else if ("NewArrPoint".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_NEW_ARR_POINT);

        } else if ("DepTimeDeviation".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_DEP_TIME_DEVIATION);

        } else if ("DepDeviationAffect".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_DEP_DEVIATION_AFFECT);

        } else if ("ArrTimeDeviation".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_ARR_TIME_DEVIATION);

        } else if ("ArrDeviationAffect".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            elementStack.push(STATE_ARR_DEVIATION_AFFECT);

        } else if ("Canceled".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_REAL_TIME_INFO &&
                elementStack.get(6) == STATE_REAL_TIME &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // Canceled shares the depth-8 RealTimeInfo path with the deviation leaves above.
            elementStack.push(STATE_CANCELED);

        } else if ("TrainNo".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // TrainNo, RunNo and RouteLinkKey are plain Line leaves at depth 6.
            elementStack.push(STATE_TRAIN_NO);

        } else if ("Deviations".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // Deviations sits at depth 6, beside the other direct children of Line.
            deviations = new ArrayList<Deviation>();
            elementStack.push(STATE_DEVIATIONS);

        } else if ("Deviation".equals(currentLocalName) &&
                numberOfElementsInStack == 7 &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // A new Deviation per element, filled by the depth-8 leaves and the nested collections
            // that follow.
            deviation = new Deviation();
            elementStack.push(STATE_DEVIATION);

        } else if ("DeviationScopes".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // DeviationScopes at depth 8 must have Deviation directly below it on the stack.
            deviationScopes = new ArrayList<DeviationScope>();
            elementStack.push(STATE_DEVIATION_SCOPES);

        } else if ("DeviationScope".equals(currentLocalName) &&
                numberOfElementsInStack == 9 &&
                elementStack.get(8) == STATE_DEVIATION_SCOPES &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // DeviationScope needs depth 9 with DeviationScopes on top.
            deviationScope = new DeviationScope();
            elementStack.push(STATE_DEVIATION_SCOPE);

        } else if ("ScopeAttribute".equals(currentLocalName) &&
                numberOfElementsInStack == 10 &&
                elementStack.get(9) == STATE_DEVIATION_SCOPE &&
                elementStack.get(8) == STATE_DEVIATION_SCOPES &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // Scope leaves are the deepest matches, at depth 10 with the stack [0, 1, 2, 3, 6, 7,
            // 30, 31, 32, 33].
            elementStack.push(STATE_SCOPE_ATTRIBUTE);

        } else if ("FromDateTime".equals(currentLocalName) &&
                numberOfElementsInStack == 10 &&
                elementStack.get(9) == STATE_DEVIATION_SCOPE &&
                elementStack.get(8) == STATE_DEVIATION_SCOPES &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_FROM_DATE_TIME);

        } else if ("ToDateTime".equals(currentLocalName) &&
                numberOfElementsInStack == 10 &&
                elementStack.get(9) == STATE_DEVIATION_SCOPE &&
                elementStack.get(8) == STATE_DEVIATION_SCOPES &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_TO_DATE_TIME);

        } else if ("PublicNote".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // The Deviation text leaves all require depth 8 with STATE_DEVIATION on top of the
            // stack.
            elementStack.push(STATE_PUBLIC_NOTE);

        } else if ("Header".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_HEADER);

        } else if ("Details".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_DETAILS);

        } else if ("Summary".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_SUMMARY);

        } else if ("ShortText".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // ShortText is matched like its siblings, but endElement concatenates its text rather
            // than replacing it.
            elementStack.push(STATE_SHORT_TEXT);

        } else if ("Importance".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_IMPORTANCE);

        } else if ("Influence".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_INFLUENCE);

        } else if ("Urgency".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_URGENCY);

        } else if ("WebLinks".equals(currentLocalName) &&
                numberOfElementsInStack == 8 &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // WebLinks sits at depth 8 inside Deviation, and a new list is made for each such
            // element.
            webLinks = new ArrayList<WebLink>();
            elementStack.push(STATE_WEB_LINKS);

        } else if ("WebLink".equals(currentLocalName) &&
                numberOfElementsInStack == 9 &&
                elementStack.get(8) == STATE_WEB_LINKS &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // WebLink needs depth 9 with WebLinks on top.
            webLink = new WebLink();
            elementStack.push(STATE_WEB_LINK);

        } else if ("URL".equals(currentLocalName) &&
                numberOfElementsInStack == 10 &&
                elementStack.get(9) == STATE_WEB_LINK &&
                elementStack.get(8) == STATE_WEB_LINKS &&
                elementStack.get(7) == STATE_DEVIATION &&
                elementStack.get(6) == STATE_DEVIATIONS &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE) {
            // URL is accepted only at depth 10 directly inside WebLink.
            elementStack.push(STATE_URL);

        } else if ("RunNo".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_RUN_NO);

        } else if ("RouteLinkKey".equals(currentLocalName) &&
                numberOfElementsInStack == 6 &&
                elementStack.get(5) == STATE_LINE &&
                elementStack.get(4) == STATE_LINES &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_ROUTE_LINK_KEY);

        } else if ("StopAreaData".equals(currentLocalName) &&
                numberOfElementsInStack == 4 &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // StopAreaData sits beside Code, Message and Lines, directly inside the result wrapper
            // at depth 4.
            stopAreaData = new StopAreaData();
            elementStack.push(STATE_STOP_AREA_DATA);

        } else if ("Name".equals(currentLocalName) &&
                numberOfElementsInStack == 5 &&
                elementStack.get(4) == STATE_STOP_AREA_DATA &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // Here Name is matched at depth 5 under StopAreaData. The earlier Name branch requires
            // depth 6, so the two cannot both match.
            elementStack.push(STATE_SA_NAME);

        } else if ("X".equals(currentLocalName) &&
                numberOfElementsInStack == 5 &&
                elementStack.get(4) == STATE_STOP_AREA_DATA &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            // X and Y share the same depth-5 StopAreaData path as the stop-area Name.
            elementStack.push(STATE_SA_X);

        } else if ("Y".equals(currentLocalName) &&
                numberOfElementsInStack == 5 &&
                elementStack.get(4) == STATE_STOP_AREA_DATA &&
                elementStack.get(3) == STATE_GET_DEPARTURE_ARRIVAL_RESULT &&
                elementStack.get(2) == STATE_GET_DEPARTURE_ARRIVAL_RESPONSE &&
                elementStack.get(1) == STATE_BODY &&
                elementStack.get(0) == STATE_ENVELOPE)

        {
            elementStack.push(STATE_SA_Y);

        } else {
            // An unrecognised tag, or a known tag at an unexpected depth or under an unexpected
            // parent, pushes 999 so that its end tag still has a state to pop. No endElement case
            // handles 999, so its text is dropped.
            elementStack.push(STATE_IGNORE_EVERYTHING);
        }
    }

    /**
     * Every state code is distinct, and 999 lies outside the range 0 to 53 used by the real
     * states.
     */
    final static int STATE_IGNORE_EVERYTHING = 999;
    /**
     * Codes 0 to 3 form the fixed wrapper chain, so for any recognised data element
     * elementStack.get(i) equals i for every i from 0 to 3.
     */
    final static int STATE_ENVELOPE = 0;
    final static int STATE_BODY = 1;
    final static int STATE_GET_DEPARTURE_ARRIVAL_RESPONSE = 2;
    final static int STATE_GET_DEPARTURE_ARRIVAL_RESULT = 3;
    final static int STATE_CODE = 4;
    final static int STATE_MESSAGE = 5;
    /**
     * Lines, Line and the other container states appear as ancestors in startElement's checks;
     * most of the remaining codes mark leaves whose text is stored on close.
     */
    final static int STATE_LINES = 6;
    final static int STATE_LINE = 7;
    final static int STATE_NAME = 8;
    final static int STATE_NO = 9;
    final static int STATE_JOURNEY_DATE_TIME = 10;
    final static int STATE_IS_TIMING_POINT = 11;
    final static int STATE_STOP_POINT = 12;
    final static int STATE_LINE_TYPE_ID = 13;
    final static int STATE_LINE_TYPE_NAME = 14;
    final static int STATE_TOWARDS = 15;

    final static int STATE_FOOT_NOTES = 16;
    final static int STATE_FOOT_NOTE = 17;
    final static int STATE_FOOT_NOTE_INDEX = 18;
    final static int STATE_FOOT_NOTE_TEXT = 19;

    final static int STATE_REAL_TIME = 20;
    final static int STATE_REAL_TIME_INFO = 21;
    final static int STATE_NEW_DEP_POINT = 22;
    final static int STATE_NEW_ARR_POINT = 23;
    final static int STATE_DEP_TIME_DEVIATION = 24;
    final static int STATE_DEP_DEVIATION_AFFECT = 25;

    final static int STATE_ARR_TIME_DEVIATION = 26;
    final static int STATE_ARR_DEVIATION_AFFECT = 27;
    final static int STATE_CANCELED = 28;

    final static int STATE_TRAIN_NO = 29;
    final static int STATE_DEVIATIONS = 30;
    final static int STATE_DEVIATION = 31;
    final static int STATE_DEVIATION_SCOPES = 32;
    final static int STATE_DEVIATION_SCOPE = 33;
    final static int STATE_SCOPE_ATTRIBUTE = 34;
    final static int STATE_FROM_DATE_TIME = 35;
    final static int STATE_TO_DATE_TIME = 36;
    final static int STATE_PUBLIC_NOTE = 37;
    final static int STATE_HEADER = 38;
    final static int STATE_DETAILS = 39;
    final static int STATE_SUMMARY = 40;
    final static int STATE_SHORT_TEXT = 41;
    final static int STATE_IMPORTANCE = 42;
    final static int STATE_INFLUENCE = 43;
    final static int STATE_URGENCY = 44;
    final static int STATE_WEB_LINKS = 45;
    final static int STATE_WEB_LINK = 46;
    final static int STATE_URL = 47;
    final static int STATE_RUN_NO = 48;

    final static int STATE_ROUTE_LINK_KEY = 49;
    final static int STATE_STOP_AREA_DATA = 50;
    final static int STATE_SA_NAME = 51;
    final static int STATE_SA_X = 52;
    final static int STATE_SA_Y = 53;

}
