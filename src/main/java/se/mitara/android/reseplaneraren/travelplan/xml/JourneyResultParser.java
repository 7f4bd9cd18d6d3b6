/*
 * Builds a JourneyResult from a SOAP journey-search response by handling SAX callbacks. For each
 * opening tag, startElement picks an integer state from the element name and the states of all its
 * open ancestors, pushes that state, and creates the object or list the element will fill. For
 * each closing tag, endElement pops the state and either stores the buffered text into the current
 * object or attaches a finished child to its parent. The two callbacks share one "current" field
 * for each kind of object, so a child is fully filled before its closing tag adds it to its
 * parent. startDocument must run first because it creates the stack, and resolveOriginJourneys is
 * meant to be called after parsing to fold journeys flagged as origin journeys into the journey
 * that follows each one.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

/**
 * The envelopeTag and bodyTag names used in startElement are not declared here, so they come from
 * SoapHandler.
 */
public class JourneyResultParser extends SoapHandler {

	// Numeric state of every open element; 999 marks an element that is not handled
	public Stack<Integer> stateStack;
	/**
	 * Replaced at every element start and appended to by characters, so at an element's end it
	 * holds only the text received since the most recent start tag.
	 */
	StringBuilder textBuffer;

	/**
	 * Stays null until a GetJourneyResult element opens, and every text case in endElement that
	 * touches result assumes that element came first.
	 */
	private JourneyResult result;
	/**
	 * Each list field is replaced when its container element opens, and each single-object field
	 * is replaced when its item element opens. The list is attached to its parent when the
	 * container closes, and the item is appended to the list when the item closes.
	 */
	private ArrayList<Journey> journeys;
	/**
	 * The one journey currently being filled. Child cases 9 to 19 and 30 to 112 write into
	 * whichever Journey was created most recently.
	 */
	private Journey journey;
	private ArrayList<PriceInfo> priceInfos;
	private PriceInfo priceInfo;
	private ArrayList<CountyInfo> countyInfos;
	private CountyInfo countyInfo;
	/**
	 * The route links of the current journey. They are only reachable at depth 7 under a Journey
	 * (state 8).
	 */
	private ArrayList<RouteLink> routeLinks;
	private RouteLink routeLink;
	private ArrayList<PriceZone> priceZones;
	private PriceZone priceZone;
	/**
	 * One RealTime exists per RouteLink. It gathers both RealTimeInfo entries and road-info
	 * records through its add methods.
	 */
	private RealTime realTime;
	private RealTimeInfo realTimeInfo;
	/**
	 * Filled positionally from the Road, Reason and Info elements, into first, second and third.
	 */
	private ThreeFieldRecord roadInfo;
	private From from;
	private To to;
	private Line line;
	private ArrayList<FootNote> footNotes;
	private FootNote footNote;
	/**
	 * Filled positionally from the Id, Name, StopPoint, ArrDateTime, ArrIsTimingPoint and Distance
	 * elements, into first through sixth.
	 */
	private ArrayList<SixFieldRecord> pointsOnRoute;
	private SixFieldRecord pointOnRoute;
	/**
	 * Deviations belong to a RouteLink. Each Deviation can carry its own scope list and web-link
	 * list.
	 */
	private ArrayList<Deviation> deviations;
	private Deviation deviation;
	private ArrayList<DeviationScope> deviationScopes;
	private DeviationScope deviationScope;
	private ArrayList<WebLink> webLinks;
	private WebLink webLink;

	@Override
	public void startDocument() throws SAXException {
		// The superclass runs first. A new stack is then made for each document, so a second parse
		// on the same handler starts again at depth 0.
		super.startDocument();
		stateStack = new Stack<Integer>();
	}


	@Override
	public void startElement(String namespaceUri, String localName, String qName, Attributes attributeList){

		// Chooses which of qName or localName to match against, through Utils.selectBySdkLevel.
		// Every comparison below uses this single value.
		String element = Utils.selectBySdkLevel(qName, localName);
		// The depth before this element is pushed. For example, stackSize 6 means six ancestors
		// are open, so the new element will sit at index 6.
		int stackSize = stateStack.size();
		// Starting a new buffer here means a leaf element collects only its own text. Container
		// elements also reset it, but none of their cases read the text.
		textBuffer = new StringBuilder();

		// Envelope
		if (envelopeTag.equals(element) && stackSize == 0) {
			// State 0 is the root marker that every deeper test checks at index 0.
			stateStack.push(0);
		}
		// Body
		else if (bodyTag.equals(element) && stackSize == 1) {
			// If the root was not the expected envelope, it holds 999 at index 0. The Body is then
			// marked unhandled, which makes its whole subtree fail every later ancestor check.
			if (stateStack.get(0) != 0) {
				stateStack.push(999);
				return;
			}

			stateStack.push(1);
		}
		// ------------------------------------------------------------------
		// Top level
		// ------------------------------------------------------------------
		else if ("GetJourneyResponse".equals(element)
				|| ("GetOriginJourneyResponse".equals(element) && stackSize == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0)) {
			// Either response wrapper pushes state 2. The GetJourneyResult test below requires
			// state 2 at index 2, so both wrappers lead into the same parsing path.
			stateStack.push(2);
		} else if ("GetJourneyResult".equals(element) && stackSize == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// This creates the single result object that the Code, Message, JourneyResultKey and
			// Journeys cases write into when they close.
			result = new JourneyResult();
			stateStack.push(3);
		} else if ("Code".equals(element) && stackSize == 4 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Code, Message and JourneyResultKey map to result.title, result.subtitle and
			// result.summary in endElement (states 4, 5 and 6).
			stateStack.push(4);
		} else if ("Message".equals(element) && stackSize == 4 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(5);
		} else if ("JourneyResultKey".equals(element) && stackSize == 4 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(6);
		} else if ("Journeys".equals(element) && stackSize == 4 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// This is a fresh list for each Journeys element. It is assigned to result.journeys
			// when Journeys closes (state 7).
			journeys = new ArrayList<Journey>();
			stateStack.push(7);
		} else if ("Journey".equals(element) && stackSize == 5 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			journey = new Journey();
			stateStack.push(8);
		} else if ("SequenceNo".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(9);
		} else if ("DepDateTime".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(10);
		} else if ("ArrDateTime".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(11);
		} else if ("DepWalkDist".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(12);
		} else if ("ArrWalkDist".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(13);
		} else if ("NoOfChanges".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(14);
		} else if ("Guaranteed".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(15);
		} else if ("CO2factor".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(16);
		} else if ("NoOfZones".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(17);
		} else if ("PriceZoneList".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// PriceZoneList is a plain text field of the journey (state 18). It is separate from
			// the PriceZones list under a RouteLink (state 39).
			stateStack.push(18);
		} else if ("FareType".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(19);
		} else if ("Prices".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// This is a new price list per Prices element. It becomes journey.prices when state 20
			// closes.
			priceInfos = new ArrayList<PriceInfo>();
			stateStack.push(20);
		} else if ("PriceInfo".equals(element) && stackSize == 7 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			priceInfo = new PriceInfo();
			stateStack.push(21);
		} else if ("PriceType".equals(element) && stackSize == 8 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(22);
		} else if ("Price".equals(element) && stackSize == 8 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// A Price directly under PriceInfo gets state 23 and goes through priceInfo.setPrice.
			// The same element name under CountyInfo gets state 29 instead.
			stateStack.push(23);
		} else if ("VAT".equals(element) && stackSize == 8 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(24);
		} else if ("JourneyTicketKey".equals(element) && stackSize == 8 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(25);
		} else if ("Counties".equals(element) && stackSize == 8 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// The county list belongs to the current PriceInfo and is attached to it when Counties
			// closes (state 26).
			countyInfos = new ArrayList<CountyInfo>();
			stateStack.push(26);
		} else if ("CountyInfo".equals(element) && stackSize == 9 && stateStack.get(8) == 26 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			countyInfo = new CountyInfo();
			stateStack.push(27);
		} else if ("CountyCode".equals(element) && stackSize == 10 && stateStack.get(9) == 27 && stateStack.get(8) == 26 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(28);
		} else if ("Price".equals(element) && stackSize == 10 && stateStack.get(9) == 27 && stateStack.get(8) == 26 && stateStack.get(7) == 21 && stateStack.get(6) == 20 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Example: inside Journey > Prices > PriceInfo > Counties > CountyInfo the stack size
			// is 10 with 27 on top, so Price pushes 29 and its text goes to countyInfo.price as a
			// string.
			stateStack.push(29);
		} else if ("JourneyKey".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// No two branches can match the same element, because each needs a distinct
			// combination of name, depth and ancestor states. This branch returns to journey level
			// (depth 6) after the deeper price branches without any conflict.
			stateStack.push(30);
		} else if ("RouteLinks".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			routeLinks = new ArrayList<RouteLink>();
			// This is a new route-link list per journey. Route links sit at depth 7 with 31 on top
			// and become journey.routeLinks when state 31 closes.
			stateStack.push(31);
		} else if ("RouteLink".equals(element) && stackSize == 7 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			routeLink = new RouteLink();
			stateStack.push(32);
		} else if ("RouteLinkKey".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(33);
		} else if ("DepDateTime".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// DepDateTime here, at depth 8 under a RouteLink, gets 34 and fills
			// routeLink.depDateTime. At depth 6 under a Journey it gets 10 and fills
			// journey.depDateTime.
			stateStack.push(34);
		} else if ("DepIsTimingPoint".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(35);
		} else if ("ArrDateTime".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(36);
		} else if ("ArrIsTimingPoint".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(37);
		} else if ("CallTrip".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(38);
		} else if ("PriceZones".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// This is a price-zone list for the current RouteLink, set as routeLink.priceZones
			// when state 39 closes.
			priceZones = new ArrayList<PriceZone>();
			stateStack.push(39);
		} else if ("PriceZone".equals(element) && stackSize == 9 && stateStack.get(8) == 39 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			priceZone = new PriceZone();
			stateStack.push(40);
		} else if ("Id".equals(element) && stackSize == 10 && stateStack.get(9) == 40 && stateStack.get(8) == 39 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Id under PriceZone is state 41. Id under From, To and PointOnRouteLink gets 56, 60
			// and 81, each chosen by the state directly above it.
			stateStack.push(41);
		} else if ("RealTime".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			realTime = new RealTime();
			// A RealTime created here is stored in routeLink.realTime only when state 42 closes.
			// Its RealTimeInfo and RealTimeRoadInfo children are added to it as each one closes.
			stateStack.push(42);
		} else if ("RealTimeInfo".equals(element) && stackSize == 9 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			realTimeInfo = new RealTimeInfo();
			stateStack.push(43);
		} else if ("NewDepPoint".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(44);
		} else if ("NewArrPoint".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(45);
		} else if ("DepTimeDeviation".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// The DepTimeDeviation and ArrTimeDeviation texts (states 46 and 48) are parsed with
			// Integer.parseInt in endElement. Any non-numeric text throws a NumberFormatException
			// out of endElement.
			stateStack.push(46);
		} else if ("DepDeviationAffect".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(47);
		} else if ("ArrTimeDeviation".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(48);
		} else if ("ArrDeviationAffect".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(49);
		} else if ("Canceled".equals(element) && stackSize == 10 && stateStack.get(9) == 43 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(50);
		} else if ("RealTimeRoadInfo".equals(element) && stackSize == 9 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// A new three-field record is made for each RealTimeRoadInfo. It is handed to
			// realTime.addRealTimeRoadInfo when state 51 closes.
			roadInfo = new ThreeFieldRecord();
			stateStack.push(51);
		} else if ("Road".equals(element) && stackSize == 10 && stateStack.get(9) == 51 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(52);
		} else if ("Reason".equals(element) && stackSize == 10 && stateStack.get(9) == 51 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(53);
		} else if ("Info".equals(element) && stackSize == 10 && stateStack.get(9) == 51 && stateStack.get(8) == 42 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(54);
		} else if ("From".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// The From object is attached as routeLink.from when state 55 closes. Its Id, Name and
			// StopPoint are states 56 to 58.
			from = new From();
			stateStack.push(55);
		} else if ("Id".equals(element) && stackSize == 9 && stateStack.get(8) == 55 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(56);
		} else if ("Name".equals(element) && stackSize == 9 && stateStack.get(8) == 55 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(57);
		} else if ("StopPoint".equals(element) && stackSize == 9 && stateStack.get(8) == 55 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(58);
		} else if ("To".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// The To object mirrors From, with states 59 to 62, and becomes routeLink.to.
			to = new To();
			stateStack.push(59);
		} else if ("Id".equals(element) && stackSize == 9 && stateStack.get(8) == 59 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(60);
		} else if ("Name".equals(element) && stackSize == 9 && stateStack.get(8) == 59 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(61);
		} else if ("StopPoint".equals(element) && stackSize == 9 && stateStack.get(8) == 59 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(62);
		} else if ("Line".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// A Line holds the deepest run of children under a RouteLink: scalar fields (states 64
			// to 74), a footnote list (75 to 78), and points on the route link (79 to 86).
			line = new Line();
			stateStack.push(63);
		} else if ("Name".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(64);
		} else if ("No".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(65);
		} else if ("RunNo".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(66);
		} else if ("LineTypeId".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(67);
		} else if ("LineTypeName".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(68);
		} else if ("TransportModeId".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(69);
		} else if ("TransportModeName".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(70);
		} else if ("TrainNo".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(71);
		} else if ("Towards".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(72);
		} else if ("OperatorId".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(73);
		} else if ("OperatorName".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(74);
		} else if ("FootNotes".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			footNotes = new ArrayList<FootNote>();
			// The footnote list belongs to the current Line (index 8 is 63). It becomes
			// line.footNotes when state 75 closes.
			stateStack.push(75);
		} else if ("FootNote".equals(element) && stackSize == 10 && stateStack.get(9) == 75 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			footNote = new FootNote();
			stateStack.push(76);
		} else if ("Index".equals(element) && stackSize == 11 && stateStack.get(10) == 76 && stateStack.get(9) == 75 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(77);
		} else if ("Text".equals(element) && stackSize == 11 && stateStack.get(10) == 76 && stateStack.get(9) == 75 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(78);
		} else if ("PointsOnRouteLink".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			pointsOnRoute = new ArrayList<SixFieldRecord>();
			// This is a list of six-field records for the current Line, set as
			// line.pointsOnRouteLink when state 79 closes.
			stateStack.push(79);
		} else if ("PointOnRouteLink".equals(element) && stackSize == 10 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			pointOnRoute = new SixFieldRecord();
			stateStack.push(80);
		} else if ("Id".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(81);
		} else if ("Name".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(82);
		} else if ("StopPoint".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(83);
		} else if ("ArrDateTime".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(84);
		} else if ("ArrIsTimingPoint".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(85);
		} else if ("Distance".equals(element) && stackSize == 11 && stateStack.get(10) == 80 && stateStack.get(9) == 79 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Distance under PointOnRouteLink gets 86 and fills pointOnRoute.sixth. At journey
			// level, Distance gets 107 and fills journey.distance.
			stateStack.push(86);
		} else if ("Provider".equals(element) && stackSize == 9 && stateStack.get(8) == 63 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(87);
		} else if ("Deviations".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			deviations = new ArrayList<Deviation>();
			// This is a deviation list for the current RouteLink, set as routeLink.deviations when
			// state 88 closes.
			stateStack.push(88);
		} else if ("Deviation".equals(element) && stackSize == 9 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			deviation = new Deviation();
			stateStack.push(89);
		} else if ("DeviationScopes".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			deviationScopes = new ArrayList<DeviationScope>();
			// Scopes nest one level deeper than the deviation's other children, so ScopeAttribute,
			// FromDateTime and ToDateTime are tested at stack size 12.
			stateStack.push(90);
		} else if ("DeviationScope".equals(element) && stackSize == 11 && stateStack.get(10) == 90 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			deviationScope = new DeviationScope();
			stateStack.push(91);
		} else if ("ScopeAttribute".equals(element) && stackSize == 12 && stateStack.get(11) == 91 && stateStack.get(10) == 90 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Stack size 12 is the deepest level this handler recognises. Anything below a
			// DeviationScope child falls through to 999.
			stateStack.push(92);
		} else if ("FromDateTime".equals(element) && stackSize == 12 && stateStack.get(11) == 91 && stateStack.get(10) == 90 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(93);
		} else if ("ToDateTime".equals(element) && stackSize == 12 && stateStack.get(11) == 91 && stateStack.get(10) == 90 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(94);
		} else if ("PublicNote".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(95);
		} else if ("Header".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(96);
		} else if ("Details".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(97);
		} else if ("Summary".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(98);
		} else if ("ShortText".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(99);
		} else if ("Importance".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(100);
		} else if ("Influence".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(101);
		} else if ("Urgency".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(102);
		} else if ("WebLinks".equals(element) && stackSize == 10 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			webLinks = new ArrayList<WebLink>();
			// This is a web-link list for the current Deviation. Each WebLink takes its URL text
			// from state 105.
			stateStack.push(103);
		} else if ("WebLink".equals(element) && stackSize == 11 && stateStack.get(10) == 103 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			webLink = new WebLink();
			stateStack.push(104);
		} else if ("URL".equals(element) && stackSize == 12 && stateStack.get(11) == 104 && stateStack.get(10) == 103 && stateStack.get(9) == 89 && stateStack.get(8) == 88 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(105);
		} else if ("Accessibility".equals(element) && stackSize == 8 && stateStack.get(7) == 32 && stateStack.get(6) == 31 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// Accessibility is plain text on the RouteLink (state 106), not an object.
			stateStack.push(106);
		} else if ("Distance".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(107);
		} else if ("CO2value".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(108);
		} else if ("Recalculated".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(109);
		} else if ("OriginalTime".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(110);
		} else if ("SalesRestriction".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			stateStack.push(111);
		} else if ("OriginJourney".equals(element) && stackSize == 6 && stateStack.get(5) == 8 && stateStack.get(4) == 7 && stateStack.get(3) == 3 && stateStack.get(2) == 2 && stateStack.get(1) == 1 && stateStack.get(0) == 0) {
			// OriginJourney is text at journey level. In endElement it sets the flag that
			// resolveOriginJourneys later reads.
			stateStack.push(112);
		} else {
			// Any unmatched element gets 999, and so does every descendant, because 999 in the
			// ancestor chain fails all the equality tests. An unknown subtree is therefore skipped
			// in full while the stack still stays balanced with endElement.
			stateStack.push(999);
		}
	}


	@Override
	public void characters (char ch[], int start, int length) {
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qName) {
		// The text read here is everything received since the latest start tag. For a leaf
		// element, that is exactly its content.
		String text = textBuffer.toString();
		// Every start tag pushed exactly one state, so this pop returns the state of the element
		// now closing.
		int tag = stateStack.pop();
		
		// States with no case, such as 999 and the wrapper states 0 to 3, do nothing on close.
		switch (tag) {
		case 4:
			// Code, Message and JourneyResultKey are stored as result.title, result.subtitle and
			// result.summary respectively.
			result.title = text;
			break;
		case 5:
			result.subtitle = text;
			break;
		case 6:
			result.summary = text;
			break;
		case 7:
			// The list reference is stored when Journeys closes, after each Journey has been
			// appended by case 8.
			result.journeys = journeys;
			break;
		case 8:
			// A Journey is appended only at its closing tag, so all its child fields are already
			// set.
			journeys.add(journey);
			break;
		case 9:
			journey.sequenceNo = text;
			// This copies the key taken from JourneyResultKey (state 6, kept in result.summary).
			// It relies on that element closing before the Journeys section. If it does not, the
			// journey gets whatever summary held at that moment, possibly null.
			journey.journeyResultKey = result.summary;
			break;
		case 11:
			journey.arrDateTime = text;
			break;
		case 10:
			journey.depDateTime = text;
			break;
		case 12:
			journey.depWalkDist = text;
			break;
		case 13:
			journey.arrWalkDist = text;
			break;
		case 14:
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
			// exception leaves endElement uncaught.
			journey.noOfChanges = Integer.parseInt(text);
			break;
		case 15:
			// Boolean.parseBoolean yields true only for "true" in any letter case. Empty text or
			// "1" gives false.
			journey.guaranteed = Boolean.parseBoolean(text);
			break;
		case 16:
			journey.cO2factor = text;
			break;
		case 17:
			journey.noOfZones = text;
			break;
		case 18:
			journey.priceZoneList = text;
			break;
		case 19:
			journey.fareType = text;
			break;
		case 20:
			// The priceInfos list is replaced per Prices element, so each journey gets its own
			// list.
			journey.prices = priceInfos;
			break;
		case 21:
			priceInfos.add(priceInfo);
			break;
		case 22:
			priceInfo.priceType = text;
			break;
		case 23:
			// Unlike the other price fields, this value goes through setPrice rather than a direct
			// field assignment.
			priceInfo.setPrice(text);
			break;
		case 24:
			priceInfo.vAT = text;
			break;
		case 25:
			priceInfo.journeyTicketKey = text;
			break;
		case 26:
			// The county list is attached to the PriceInfo still open above it. It is reset at
			// each new Counties element.
			priceInfo.counties = countyInfos;
			break;
		case 27:
			countyInfos.add(countyInfo);
			break;
		case 28:
			countyInfo.countyCode = text;
			break;
		case 29:
			// Inside a CountyInfo, Price is stored as raw text with no conversion.
			countyInfo.price = text;
			break;
		case 30:
			journey.journeyKey = text;
			break;
		case 31:
			// Route links are attached to the journey when the RouteLinks container closes.
			journey.routeLinks = routeLinks;
			break;
		case 32:
			routeLinks.add(routeLink);
			break;
		case 33:
			routeLink.routeLinkKey = text;
			break;
		case 36:
			routeLink.arrDateTime = text;
			break;
		case 37:
			routeLink.arrIsTimingPoint = text;
			break;
		case 34:
			routeLink.depDateTime = text;
			break;
		case 35:
			routeLink.depIsTimingPoint = text;
			break;
		case 38:
			// This follows the parseBoolean rule: any value other than "true" in some case gives
			// false.
			routeLink.callTrip = Boolean.parseBoolean(text);
			break;
		case 39:
			routeLink.priceZones = priceZones;
			break;
		case 40:
			priceZones.add(priceZone);
			break;
		case 41:
			priceZone.id = text;
			break;
		case 42:
			// The same RealTime object was filled by cases 43 and 51 before this close.
			routeLink.realTime = realTime;
			break;
		case 43:
			// Each RealTimeInfo is passed to the RealTime when it closes, so several per RealTime
			// are handed over in document order.
			realTime.addRealTimeInfo(realTimeInfo);
			break;
		case 44:
			realTimeInfo.newDepPoint = text;
			break;
		case 45:
			realTimeInfo.newArrPoint = text;
			break;
		case 46:
			realTimeInfo.depTimeDeviation = Integer.parseInt(text);
			break;
		case 47:
			// The affect text is mapped through RealTimeInfo.convertFromStringValue rather than
			// stored as is.
			realTimeInfo.depDeviationAffect = RealTimeInfo.convertFromStringValue(text);
			break;
		case 48:
			realTimeInfo.arrTimeDeviation = Integer.parseInt(text);
			break;
		case 49:
			realTimeInfo.arrDeviationAffect = RealTimeInfo.convertFromStringValue(text);
			break;
		case 50:
			realTimeInfo.canceled = Boolean.parseBoolean(text);
			break;
		case 51:
			// The road-info record is passed on only after its Road, Reason and Info children
			// (cases 52 to 54) have filled it.
			realTime.addRealTimeRoadInfo(roadInfo);
			break;
		case 52:
			roadInfo.first = text;
			break;
		case 53:
			roadInfo.second = text;
			break;
		case 54:
			roadInfo.third = text;
			break;
		case 55:
			// From is attached at its close. Its Id, Name and StopPoint were set by cases 56 to
			// 58.
			routeLink.from = from;
			break;
		case 56:
			from.id = text;
			break;
		case 57:
			from.name = text;
			break;
		case 58:
			from.stopPoint = text;
			break;
		case 59:
			routeLink.to = to;
			break;
		case 60:
			to.id = text;
			break;
		case 61:
			to.name = text;
			break;
		case 62:
			to.stopPoint = text;
			break;
		case 63:
			// The Line is attached after all of its nested children, including footnotes and
			// points on the route link, have closed.
			routeLink.line = line;
			break;
		case 64:
			line.name = text;
			break;
		case 65:
			line.no = text;
			break;
		case 66:
			line.runNo = text;
			break;
		case 67:
			// A non-numeric LineTypeId throws NumberFormatException here, the same as the other
			// integer fields.
			line.lineTypeId = Integer.parseInt(text);
			break;
		case 68:
			line.lineTypeName = text;
			// The type name is stored and then also passed to Utils.loadStopIcon.
			Utils.loadStopIcon(text);
			break;
		case 69:
			line.transportModeId = text;
			break;
		case 70:
			line.transportModeName = text;
			break;
		case 71:
			line.trainNo = text;
			break;
		case 72:
			line.towards = text;
			break;
		case 73:
			line.operatorId = text;
			break;
		case 74:
			line.operatorName = text;
			break;
		case 75:
			line.footNotes = footNotes;
			break;
		case 76:
			// Footnotes are appended in document order to the list that case 75 attaches to the
			// line.
			footNotes.add(footNote);
			break;
		case 77:
			footNote.index = text;
			break;
		case 78:
			footNote.text = text;
			break;
		case 79:
			// The point list is stored on the Line, not on the RouteLink, which matches the Line
			// ancestor check in startElement.
			line.pointsOnRouteLink = pointsOnRoute;
			break;
		case 80:
			pointsOnRoute.add(pointOnRoute);
			break;
		case 81:
			// Record positions follow element order: first is Id, then Name, StopPoint,
			// ArrDateTime and ArrIsTimingPoint, and sixth is Distance.
			pointOnRoute.first = text;
			break;
		case 82:
			pointOnRoute.second = text;
			break;
		case 83:
			pointOnRoute.third = text;
			break;
		case 84:
			pointOnRoute.fourth = text;
			break;
		case 85:
			pointOnRoute.fifth = text;
			break;
		case 86:
			pointOnRoute.sixth = text;
			break;
		case 88:
			// Deviations are attached to the RouteLink that was open when the Deviations container
			// began.
			routeLink.deviations = deviations;
			break;
		case 89:
			deviations.add(deviation);
			break;
		case 90:
			// Scopes are set on the deviation when their container closes. The Deviation itself is
			// appended to the list at case 89.
			deviation.deviationScopes = deviationScopes;
			break;
		case 91:
			deviationScopes.add(deviationScope);
			break;
		case 92:
			deviationScope.scopeAttribute = text;
			break;
		case 93:
			deviationScope.fromDateTime = text;
			break;
		case 94:
			deviationScope.toDateTime = text;
			break;
		case 95:
			deviation.publicNote = text;
			break;
		case 96:
			deviation.header = text;
			break;
		case 97:
			deviation.details = text;
			break;
		case 98:
			deviation.summary = text;
			break;
		case 99:
			// The short text is written to the debug log before it is stored.
			DebugLog.log("Deviation shortText: " + text);
			deviation.shortText = text;
			break;
		case 100:
			deviation.importance = text;
			break;
		case 101:
			deviation.influence = text;
			break;
		case 102:
			deviation.urgency = text;
			break;
		case 103:
			deviation.webLinks = webLinks;
			break;
		case 104:
			webLinks.add(webLink);
			break;
		case 105:
			// The URL text is stored on the WebLink, which case 104 then appends to the
			// deviation's link list.
			webLink.uRL = text;
			break;
		case 106:
			routeLink.accessibility = text;
			break;
		case 107:
			// Journey-level Distance (state 107), not the per-point distance of case 86.
			journey.distance = text;
			break;
		case 108:
			journey.cO2value = text;
			break;
		case 109:
			journey.recalculated = Boolean.parseBoolean(text);
			break;
		case 110:
			journey.originalTime = text;
			break;
		case 111:
			journey.salesRestriction = text;
			break;
		case 112:
			journey.isOriginJourney = Boolean.parseBoolean(text);
			// This also stores the current journeys list on the result, so result.journeys refers
			// to it even before the Journeys container closes.
			result.journeys = journeys;
			break;
		}
	}

	/**
	 * For each journey flagged isOriginJourney, links it as the originJourney of the journey
	 * directly after it, then removes every flagged journey from the list. Example: [A(origin), B,
	 * C] becomes [B, C] with B.originJourney = A. With [A(origin), B(origin), C], A is linked to B
	 * and B to C, and the list becomes [C].
	 */
	public JourneyResult resolveOriginJourneys() {
		try {
			// Removals are collected first and applied after the loop, so indices stay valid while
			// the loop still reads i+1.
			ArrayList<Journey> toRemove = new ArrayList<Journey>();
			// This throws NullPointerException, which the catch below handles, if no
			// GetJourneyResult was parsed (result is null) or no journeys list was set.
			for (int i=0; i<result.journeys.size(); i++) {
				Journey journey = result.journeys.get(i);
				if (journey.isOriginJourney) {
					// If the last journey is flagged, index i+1 is out of range. The catch then
					// runs before the removal loop, so nothing is removed.
					result.journeys.get(i+1).originJourney = journey;
					toRemove.add(journey);
				}
			}	
			// ArrayList.remove(Object) removes the first element that equals each collected
			// journey.
			for (Journey remove : toRemove)
				result.journeys.remove(remove);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The same result instance built during parsing is returned, modified in place.
		return result;
	}

}
