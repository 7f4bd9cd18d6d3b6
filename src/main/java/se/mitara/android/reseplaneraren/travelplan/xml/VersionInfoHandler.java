package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

/**
 * SAX handler for GetVersionInfo. It uses the same path-checked state stack as the other handlers.
 */
public class VersionInfoHandler extends SoapHandler{

	public Stack<Integer> stateStack;
	StringBuilder text;
	
	/**
	 * Null until GetVersionInfoResult opens. Unlike StartEndPointHandler, nothing creates it in
	 * startDocument.
	 */
	private VersionInfo result;
	
	public VersionInfo getResult(){
		return this.result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Text comes from the last started element only, because startElement resets the builder.
		String currentText = text.toString();
		int poppedState = stateStack.pop();
		
		switch(poppedState)
		{
			case 4: //Code (GetVersionInfoResult.Code)
				this.result.code = currentText;
				break;
			case 5: //Message (GetVersionInfoResult.Message)
				this.result.message = currentText;
				break;
			case 6: //DatabaseValidFromDate (GetVersionInfoResult.DatabaseValidFromDate)
				// The date text is stored as received, with no parsing or validation.
				this.result.validFromDate = currentText;
				break;
			case 7: //DatabaseValidToDate (GetVersionInfoResult.DatabaseValidToDate)
				this.result.validToDate = currentText;
				break;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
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
				&& this.stateStack.get(0).intValue() == 0)
				this.stateStack.push(1); //Push the state 'Body' onto the state stack
		else if("GetVersionInfoResponse".equals(element) 
				&& depth == 2
				&& this.stateStack.get(1).intValue() == 1
				&& this.stateStack.get(0).intValue() == 0)
				this.stateStack.push(2); //Push the state 'GetVersionInfoResponse' onto the state stack
		else if("GetVersionInfoResult".equals(element) 
				&& depth == 3
				&& this.stateStack.get(2).intValue() == 2 
				&& this.stateStack.get(1).intValue() == 1 
				&& this.stateStack.get(0).intValue() == 0)
				{
					// A second GetVersionInfoResult replaces the first.
					this.result = new VersionInfo();
					this.stateStack.push(3); //Push the state 'GetVersionInfoResult' onto the state stack
				}
		else if("Code".equals(element)
				&& depth == 4
				&& this.stateStack.get(3).intValue() == 3
				&& this.stateStack.get(2).intValue() == 2 
				&& this.stateStack.get(1).intValue() == 1 
				&& this.stateStack.get(0).intValue() == 0)
				this.stateStack.push(4); //Push the state 'GetVersionInfoResult.Code' onto the state stack
		else if("Message".equals(element)
			&& depth == 4
			&& this.stateStack.get(3).intValue() == 3
			&& this.stateStack.get(2).intValue() == 2
			&& this.stateStack.get(1).intValue() == 1
			&& this.stateStack.get(0).intValue() == 0)
			this.stateStack.push(5); //Push the state 'GetVersionInfoResult.Message' onto the state stack
		else if("DatabaseValidFromDate".equals(element)
				&& depth == 4
				&& this.stateStack.get(3).intValue() == 3
				&& this.stateStack.get(2).intValue() == 2
				&& this.stateStack.get(1).intValue() == 1
				&& this.stateStack.get(0).intValue() == 0)
				this.stateStack.push(6); //Push the state 'GetVersionInfoResult.DatabaseValidFromDate' onto the state stack
		else if("DatabaseValidToDate".equals(element)
				&& depth == 4
				&& this.stateStack.get(3).intValue() == 3
				&& this.stateStack.get(2).intValue() == 2
				&& this.stateStack.get(1).intValue() == 1
				&& this.stateStack.get(0).intValue() == 0)
				this.stateStack.push(7); //Push the state 'GetVersionInfoResult.DatabaseValidToDate' onto the state stack
		else
			this.stateStack.push(999); //The state is not any of the previous states. This can be ignored.
	}
}
