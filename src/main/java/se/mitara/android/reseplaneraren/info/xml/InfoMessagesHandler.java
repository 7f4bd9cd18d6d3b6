/*
 * Parses a SOAP reply that carries information messages into an InfoMessagesResponse, using a SAX
 * state machine. startElement pushes one integer per open element to record where it sits in the
 * expected tree. endElement pops that integer and stores the collected text into the result or
 * into the message being built. startDocument must run first to create the stack. result is
 * created only when GetInfoMessageResult appears at its expected depth, so getResult returns
 * nothing new if that element never appears.
 */
package se.mitara.android.reseplaneraren.info.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class InfoMessagesHandler extends SoapHandler {
    /**
     * One code per open element, with the root at the bottom: 0 Envelope, 1 Body, 2
     * GetInfoMessageResponse, 3 GetInfoMessageResult, 4 Code, 5 Message, 6 InfoMessages, 7
     * InfoMessage, 8 CaseNo, 9 Text, 10 Urgent and 999 for anything else.
     */
    public Stack<Integer> elementStack;
	/**
	 * Holds the text of the element opened most recently; it is replaced on every startElement, so
	 * a leaf's value is exactly its own character data.
	 */
	StringBuilder text;
    InfoMessagesResponse result;    

	private InfoMessage currentMessage;

	public InfoMessagesResponse getResult() {
		return result;
	}
	
    @Override
    public void characters(char[] ch, int start, int length){
    	// SAX may split one text node over several calls, so each chunk is appended rather than
    	// assigned.
    	text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName){
    	String value = text.toString();
    	// Popping here keeps the stack depth equal to the current nesting, which the depth checks
    	// in startElement rely on; elements coded 999 and the containers 0–3 and 6 are popped
    	// without storing anything.
    	int delCandidateType = elementStack.pop();
        switch (delCandidateType){
	        case 4: // Code
	        	result.code = value;
	        	break;
	        case 5: // Message
	        	result.message = value;
	        	break;
	        case 7: // InfoMessage
	        	// The message is added only at its closing tag, after CaseNo, Text and Urgent have
	        	// filled currentMessage.
	        	result.infoMessages.addMessage(currentMessage);
	        	break;
	        case 8: // CaseNo
	        	currentMessage.caseNo = value;
	        	break;
	        case 9: // Text
	        	currentMessage.text = value;
	        	break;
	        case 10: // Urgent
	        	// parseBoolean gives true only for "true" in any letter case; any other text,
	        	// including empty text, gives false.
	        	currentMessage.urgent = Boolean.parseBoolean(value);
	        	break;
		}
    }

    @Override
    public void startDocument() throws SAXException{
        super.startDocument();
        // A fresh stack is made per document; startElement calls size() on it, so it must exist
        // before the first element arrives.
        elementStack = new Stack<Integer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes){
    	// Utils.selectBySdkLevel picks either qName or localName as the name matched below.
    	String elementName = Utils.selectBySdkLevel(qName, localName);
    	
    	int elementStackSize = elementStack.size();
    	// The buffer is reset before any check, so every element, known or not, starts with empty
    	// text.
    	text = new StringBuilder();

    	// Envelope
    	if(envelopeTag.equals(elementName) && elementStackSize == 0)
    		// Mother Envelope.
    		elementStack.push(0); 
    	// Body
    	else if(bodyTag.equals(elementName) && elementStackSize == 1 && elementStack.get(0).intValue() == 0)
    		// Body for Mother Envelope.
    		elementStack.push(1);
    	// GetInfoMessageResponse
    	else if("GetInfoMessageResponse".equals(elementName) && elementStackSize == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0)
    		elementStack.push(2);
    	// GetInfoMessageResult
    	else if("GetInfoMessageResult".equals(elementName) && elementStackSize == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		// The response object is created here rather than in startDocument, so a document
    		// without this element leaves result as it was.
    		result = new InfoMessagesResponse();
    		elementStack.push(3);
    	// Code
    	} else if("Code".equals(elementName) && elementStackSize == 4 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		// Each match requires both the exact depth and the whole chain of ancestor codes. For
    		// example, a Code element inside an InfoMessage sits at depth 6 under code 7, so it
    		// fails this test and gets 999.
    		elementStack.push(4);
    	// Message
    	} else if("Message".equals(elementName) && elementStackSize == 4 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		elementStack.push(5);
    	// InfoMessages
    	} else if("InfoMessages".equals(elementName) && elementStackSize == 4 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		// The list is created only when this element is present; without it no InfoMessage can
    		// match, because that test needs a 6 beneath it.
    		result.infoMessages = new InfoMessages();
    		elementStack.push(6);
    	// InfoMessage
    	} else if("InfoMessage".equals(elementName) && elementStackSize == 5 && elementStack.get(4).intValue() == 6 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		// A new object is made per InfoMessage, so each list entry is distinct.
    		currentMessage = new InfoMessage();
    		elementStack.push(7);
    	// CaseNo
    	} else if("CaseNo".equals(elementName) && elementStackSize == 6 && elementStack.get(5).intValue() == 7 && elementStack.get(4).intValue() == 6 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		elementStack.push(8);
	    // Text
    	} else if("Text".equals(elementName) && elementStackSize == 6 && elementStack.get(5).intValue() == 7 && elementStack.get(4).intValue() == 6 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		elementStack.push(9);
	    // Urgent
    	} else if("Urgent".equals(elementName) && elementStackSize == 6 && elementStack.get(5).intValue() == 7 && elementStack.get(4).intValue() == 6 && elementStack.get(3).intValue() == 3 && elementStack.get(2).intValue() == 2 && elementStack.get(1).intValue() == 1 && elementStack.get(0).intValue() == 0){
    		elementStack.push(10);
    	// Unknown (or irrelevant) element.
    	} else {
    		// 999 is pushed so that pops stay paired with pushes. Children of an unknown element
    		// also get 999, because their ancestor chain holds 999 where the expected code should
    		// be.
    		elementStack.push(999); // 999 marks irrelevant elements.
    	}
    } 
}
