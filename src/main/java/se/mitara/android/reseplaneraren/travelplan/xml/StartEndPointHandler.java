package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

/**
 * SAX handler for the GetStartEndPoint SOAP reply. It uses the same path-checked state stack as
 * the other handlers. State 7 is never used.
 */
public class StartEndPointHandler extends SoapHandler{
	
	StartEndPointResult result = null;
	Point point = null;
	
	public Stack<Integer> stateStack;
	StringBuilder text;
	
	public StartEndPointResult getResult(){
		return this.result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {		
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		String currentText = text.toString();
		// Pops the state pushed by the matching startElement. 999 entries fall through the switch.
		int poppedState = stateStack.pop();
		
		switch(poppedState)
		{
			case 4: //Code (GetStartEndPointResult.Code)
				this.result.code = currentText;
				break;
			case 5: //Message (GetStartEndPointResult.Message)
				this.result.message = currentText;
				break;
			case 8: //Point (GetStartEndPointResult.StartPoints.Point)
				// The point is appended only on its closing tag, after Id, Name, Type, X and Y
				// have been set.
				this.result.startPoints.addPoint(point);
				break;
			case 9: //Id (GetStartEndPointResult.StartPoints.Point.Id)
				this.point.id = currentText;
				break;
			case 10: //Name (GetStartEndPointResult.StartPoints.Point.Name)
				this.point.name = currentText;
				break;
			case 11: //Type (GetStartEndPointResult.StartPoints.Point.Type)
				this.point.type = currentText;
				break;
			case 12: //X (GetStartEndPointResult.StartPoints.Point.X)
				// Coordinates are kept as the raw text and are not parsed here.
				this.point.x = currentText;
				break;
			case 13: //Y (GetStartEndPointResult.StartPoints.Point.Y)
				this.point.y = currentText;
				break;
		}
	}

	@Override
	public void startDocument(){
		// Creates an empty result up front, so getResult is non-null even when the reply has no
		// GetStartEndPointResult.
		this.result = new StartEndPointResult();
		stateStack = new Stack<Integer>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts){
		String element = Utils.selectBySdkLevel(qName, localName);
		int depth = this.stateStack.size(); 
		this.text = new StringBuilder();
		
		if(this.envelopeTag.equals(element) 
			&& depth == 0)
			this.stateStack.push(0); //Push the state 'Envelope' onto the state stack
		else if(this.bodyTag.equals(element) 
			&& depth == 1 
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(1); //Push the state 'Body' onto the state stack
		else if("GetStartEndPointResponse".equals(element) &&
				depth == 2
				&& this.stateStack.get(1) == 1
				&& this.stateStack.get(0) == 0)
			this.stateStack.push(2); //Push the state 'GetStartEndPointResponse' onto the state stack
		else if("GetStartEndPointResult".equals(element) 
			&& depth == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			// Replaces the startDocument result, so only the last GetStartEndPointResult in a
			// document is kept.
			this.result = new StartEndPointResult();
			this.stateStack.push(3); //Push the state 'GetStartEndPointResult' onto the state stack
		}
		else if("Code".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(4); //Push the state 'GetStartEndPointResult.Code' onto the state stack
		else if("Message".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(5); //Push the state 'GetStartEndPointResult.Message' onto the state stack
		else if("StartPoints".equals(element) 
			&& depth == 4
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			// The list is created only when StartPoints is seen, so a reply without it leaves
			// startPoints null.
			this.result.startPoints = new PointList();
			this.stateStack.push(6); //Push the state 'GetStartEndPointResult.StartPoints' onto the state stack
		}
		else if("Point".equals(element) 
			&&  depth == 5
			&& this.stateStack.get(4) == 6
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
		{
			this.point = new Point();
			this.stateStack.push(8); //Push the state 'GetStartEndPointResult.StartPoints.Point' onto the state stack
		}
		else if("Id".equals(element)
			&& depth == 6
			&& this.stateStack.get(5) == 8
			&& this.stateStack.get(4) == 6
			&& this.stateStack.get(3) == 3
			&& this.stateStack.get(2) == 2
			&& this.stateStack.get(1) == 1
			&& this.stateStack.get(0) == 0)
			this.stateStack.push(9); //Push the state 'GetStartEndPointResult.StartPoints.Point.Id' onto the state stack
		else if("Name".equals(element) 
				&& depth == 6
				&& this.stateStack.get(5) == 8
				&& this.stateStack.get(4) == 6
				&& this.stateStack.get(3) == 3
				&& this.stateStack.get(2) == 2
				&& this.stateStack.get(1) == 1
				&& this.stateStack.get(0) == 0)
			this.stateStack.push(10); //Push the state 'GetStartEndPointResult.StartPoints.Point.Name' onto the state stack
		else if("Type".equals(element) 
				&& depth == 6
				&& this.stateStack.get(5) == 8
				&& this.stateStack.get(4) == 6
				&& this.stateStack.get(3) == 3
				&& this.stateStack.get(2) == 2
				&& this.stateStack.get(1) == 1
				&& this.stateStack.get(0) == 0)
			this.stateStack.push(11); //Push the state 'GetStartEndPointResult.StartPoints.Point.Type' onto the state stack
		else if("X".equals(element) 
				&& depth == 6
				&& this.stateStack.get(5) == 8
				&& this.stateStack.get(4) == 6
				&& this.stateStack.get(3) == 3
				&& this.stateStack.get(2) == 2
				&& this.stateStack.get(1) == 1
				&& this.stateStack.get(0) == 0)
			this.stateStack.push(12); //Push the state 'GetStartEndPointResult.StartPoints.Point.X' onto the state stack
		else if("Y".equals(element) 
				&& depth == 6
				&& this.stateStack.get(5) == 8
				&& this.stateStack.get(4) == 6
				&& this.stateStack.get(3) == 3
				&& this.stateStack.get(2) == 2
				&& this.stateStack.get(1) == 1
				&& this.stateStack.get(0) == 0)
			this.stateStack.push(13); //Push the state 'GetStartEndPointResult.StartPoints.Point.Y' onto the state stack
		else
			this.stateStack.push(999); //The state is not any of the previous states. This can be ignored.
	}

}
