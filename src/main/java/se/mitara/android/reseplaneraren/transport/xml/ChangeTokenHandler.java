/*
 * Reads a Code and a Message from a SAX stream whose root is Result, tracking nesting with a stack
 * of markers. startElement pushes one marker per element: 1 for a root Result, 2 or 3 for a Code
 * or Message directly under it, and 999 for anything else. endElement pops the marker and stores
 * the buffered text according to it, so text at other depths or in other elements is ignored.
 */
package se.mitara.android.reseplaneraren.transport.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class ChangeTokenHandler extends SoapHandler {
  private int code;
  private String message;
  StringBuilder buffer;
  public Stack<Integer> depthStack;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    buffer.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String text = buffer.toString();

    switch (depthStack.pop()) {
      case 1: // Result
        break;
      case 2: // Code
        // Integer.parseInt throws NumberFormatException when the Code text is empty or not
        // numeric, and that exception leaves the parser.
        code = Integer.parseInt(text);
        break;
      case 3: // Message
        message = text;
    }
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    // A fresh stack for each document, so markers never carry over between parses. It must exist
    // before startElement runs.
    depthStack = new Stack<>();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    localName = Utils.selectBySdkLevel(qName, localName);

    // Depth is the number of elements still open. For Result/Code, Code starts at depth 1 with
    // marker 1 at the bottom, so 2 is pushed. For Result/X/Code, Code starts at depth 2 and gets
    // 999.
    int depth = depthStack.size();
    buffer = new StringBuilder();
    if ("Result".equals(localName) && depth == 0) { //$NON-NLS-1$
      depthStack.push(1); // Result
    } else if ("Code".equals(localName) && depth == 1 && depthStack.get(0) == 1) { //$NON-NLS-1$
      // Result
      depthStack.push(2); // Code
    } else if ("Message".equals(localName) && depth == 1 && depthStack.get(0) == 1) { //$NON-NLS-1$
      // Result
      depthStack.push(3); // Message
    } else {
      // Every start pushes exactly one marker, so each end tag's pop matches its own element.
      depthStack.push(999);
    }
  }
}
