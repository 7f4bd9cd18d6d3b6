package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

/**
 * SAX handler for a GetLineStops SOAP reply. One state per open element is kept on a stack, so an
 * element is recognised only by its full path from Envelope down, and endElement pops exactly what
 * startElement pushed.
 */
public class LineStopsHandler extends SoapHandler{
	
	/**
	 * Holds one state code per open element, so its size equals the current nesting depth. Index 0
	 * is the outermost element.
	 */
	public Stack<Integer> stateStack;
	/**
	 * Replaced with a fresh builder at every element start, so it holds only the text since the
	 * most recent start tag.
	 */
	StringBuilder text;
	
	private StopAreaResult lineStops;
	private Stop stop;
	private RealTime realTime;
	private RealTimeInfo realTimeInfo;
	
	/**
	 * Null until a GetLineStopsResult element has been opened under
	 * Envelope/Body/GetLineStopsResponse.
	 */
	public StopAreaResult getLineStops(){
		return lineStops;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text can arrive in several chunks for one element, so it is appended rather than
		// assigned.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{

		// Read before the pop. For a container such as Stop this text is whatever followed the
		// last child start tag and is not used.
		String currentText = text.toString();
		// Every startElement pushes exactly one value, 999 for unknown elements, so this pop stays
		// paired with its start tag.
		int poppedState = stateStack.pop();
		
		switch(poppedState)
		{
			case 4: //"Code" in (GetLineStopsResult)
				lineStops.code = currentText;
				break;
			case 5: //"Message" in (GetLineStopsResult)
				lineStops.message = currentText;
				break;
			case 6: //"LineName" in (GetLineStopsResult)
				lineStops.lineName = currentText;
				break;
			case 7: //"LineNo" in (GetLineStopsResult)
				lineStops.lineNo = currentText;
				break;
			case 9: //"Stop" in (GetLineStopsResult.Stops)
				// The stop is added only when its end tag is seen, after its child fields have
				// filled it in.
				lineStops.stops.add(stop); //Add stop to the list of stops
				break;
			case 10: //"Id" in (GetLineStopsResult.Stops.Stop)
				stop.id = currentText;
				break;
			case 11: //"Name" in (GetLineStopsResult.Stops.Stop)
				stop.name = currentText;
				break;
			case 12: //"DepDateTime" in (GetLineStopsResult.Stops.Stop)
				stop.depDateTime = currentText;
				break;
			case 13: //"DepIsTimingPoint" in (GetLineStopsResult.Stops.Stop)
				stop.depIsTimingPoint = Boolean.parseBoolean(currentText);
				break;
			case 14: //"RealTime" in (GetLineStopsResult.Stops.Stop)
				// A stop without a RealTime element keeps realTime null, which is what
				// hasRealTimeInfo checks for.
				stop.realTime = realTime;
				break;
			case 15: //"RealTimeInfo" in (GetLineStopsResult.Stops.Stop.RealTime)
				realTime.realTimeInfoList.add(realTimeInfo);
				break;
			case 16: //"DepTimeDeviation" in (GetLineStopsResult.Stops.Stop.RealTime.RealTimeInfo)
				// Throws NumberFormatException on empty or non-numeric text. The SAX parse then
				// aborts.
				realTimeInfo.depTimeDeviation = Integer.parseInt(currentText);
				break;
			case 17: //"DepDeviationAffect" in (GetLineStopsResult.Stops.Stop.RealTime.RealTimeInfo)
				realTimeInfo.depDeviationAffect = RealTimeInfo.convertFromStringValue(currentText);
				break;
		}


	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new stack per document, so a handler reused for a second parse starts at depth 0.
		stateStack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
	  	String element = Utils.selectBySdkLevel(qName, localName);
		int depth = this.stateStack.size(); 
		// Resetting here drops whitespace between tags, so end tags of leaf elements see only
		// their own text.
		this.text = new StringBuilder();	
		
		// Each branch checks the element name, the depth, and every state below it, so a tag such
		// as Name or Id counts only in its expected path.
		if(this.envelopeTag.equals(element) 
				&& depth == 0)
			this.stateStack.push(0); //Push the state 'Envelope' onto the state stack
		else if(this.bodyTag.equals(element) 
			&& depth == 1 
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(1); //Push the state 'Body' onto the state stack
		else if("GetLineStopsResponse".equals(element) 
			&& depth == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(2); //Push the state 'GetLineStopsResponse' onto the state stack
		else if("GetLineStopsResult".equals(element) 
			&& depth == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			// A new result for each GetLineStopsResult, but the stops list is never created here.
			// StopAreaResult itself must initialise it, or the add at the Stop end tag would fail.
			this.lineStops = new StopAreaResult();
			this.stateStack.push(3); //Push the state 'GetLineStopsResult' onto the state stack
		}
		else if("Code".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(4); //Push the state 'GetLineStopsResult.Code' onto the state stack
		else if("Message".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(5); //Push the state 'GetLineStopsResult.Message' onto the state stack
		else if("LineName".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(6); //Push the state 'GetLineStopsResult.LineName' onto the state stack
		else if("LineNo".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(7); //Push the state 'GetLineStopsResult.LineNo' onto the state stack
		else if("Stops".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(8); //Push the state 'GetLineStopsResult.Stops' onto the state stack
		else if("Stop".equals(element) 
			&& depth == 5
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			this.stateStack.push(9); //Push the state 'GetLineStopsResult.Stops.Stop' onto the state stack
			// A fresh Stop per element, so fields never carry over from the previous stop.
			this.stop = new Stop();
		}	
		else if("Id".equals(element) 
			&& depth == 6
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(10); //Push the state 'GetLineStopsResult.Stops.Stop.Id' onto the state stack
		else if("Name".equals(element) 
			&& depth == 6
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(11); //Push the state 'GetLineStopsResult.Stops.Stop.Name' onto the state stack
		else if("DepDateTime".equals(element) 
			&& depth == 6
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(12); //Push the state 'GetLineStopsResult.Stops.Stop.DepDateTime' onto the state stack
		else if("DepIsTimingPoint".equals(element) 
			&& depth == 6
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(13); //Push the state 'GetLineStopsResult.Stops.Stop.DepIsTimingPoint' onto the state stack
		else if("RealTime".equals(element) 
			&& depth == 6
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			this.stateStack.push(14); //Push the state 'GetLineStopsResult.Stops.Stop.RealTime' onto the state stack
			// A new holder per RealTime element. Its info list must come initialised from
			// RealTime.
			this.realTime = new RealTime();
		}
		else if("RealTimeInfo".equals(element) 
			&& depth == 7
			&& this.stateStack.get(6) == 14
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			this.stateStack.push(15); //Push the state 'GetLineStopsResult.Stops.Stop.RealTime.RealTimeInfo' onto the state stack
			this.realTimeInfo = new RealTimeInfo();
		}	
		else if("DepTimeDeviation".equals(element) 
			&& depth == 8
			&& this.stateStack.get(7) == 15
			&& this.stateStack.get(6) == 14
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(16); //Push the state 'GetLineStopsResult.Stops.Stop.RealTime.RealTimeInfo.DepTimeDeviation' onto the state stack
		else if("DepDeviationAffect".equals(element) 
			&& depth == 8
			&& this.stateStack.get(7) == 15
			&& this.stateStack.get(6) == 14
			&& this.stateStack.get(5) == 9
			&& this.stateStack.get(4) == 8
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(17); //Push the state 'GetLineStopsResult.Stops.Stop.RealTime.RealTimeInfo.DepDeviationAffect' onto the state stack
		else
			this.stateStack.push(999); //The state is not any of the previous states. This can be ignored.
	}

}
