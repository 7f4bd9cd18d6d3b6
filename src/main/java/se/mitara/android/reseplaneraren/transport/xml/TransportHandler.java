/*
 * Builds a TransportInfo from SAX events. startDocument creates the empty result. startElement
 * resets the text buffer and raises the flag for any tag it knows, characters appends text, and
 * endElement stores the buffered text in whichever flag is raised and then clears that flag. A
 * mode element starts a new TrafficMean, and its Id, Name and DefaultChecked children fill it in.
 * The mode's own end tag, reached when no child flag is raised, appends that TrafficMean to the
 * result. getResponse returns null until startDocument has run.
 */
package se.mitara.android.reseplaneraren.transport.xml;

import org.xml.sax.Attributes;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.helpers.SoapHandler;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class TransportHandler extends SoapHandler {
  private TransportInfo response;
  StringBuilder buffer;

  private boolean inCode = false;
  private boolean inMessage = false;

  private boolean inMode = false;
  private TrafficMean currentMode;
  private boolean inId = false;
  private boolean inName = false;
  private boolean inDefaultChecked = false;

  /**
   * The element that marks a mode depends on AppConfig.transportModeElements: "TransportMode" when
   * it is true, "LineType" otherwise.
   */
  private static final String transportModeTag =
      AppConfig.transportModeElements ? "TransportMode" : "LineType"; //$NON-NLS-1$ //$NON-NLS-2$

  public TransportInfo getResponse() {
    return response;
  }

  /**
   * Relies on startElement having run first, since buffer is only created there.
   */
  @Override
  public void characters(char[] ch, int start, int length) {
    buffer.append(ch, start, length);
  }

  /**
   * The flags are tested in priority order, so an end tag closes whichever field is open, whatever
   * its name. Inside a mode, an end tag with no child flag set counts as the end of the mode and
   * adds currentMode to the result.
   */
  @Override
  public void endElement(String uri, String localName, String qName) {
    String text = buffer.toString();

    if (this.inCode) {
      response.code = text;
      this.inCode = false;
    } else if (this.inMessage) {
      response.message = text;
      this.inMessage = false;
    } else if (this.inMode) {
      if (this.inId) {
        currentMode.id = text;
        this.inId = false;
      } else if (this.inName) {
        currentMode.name = text;
        this.inName = false;
      } else if (this.inDefaultChecked) {
        // Only the exact text "true" counts as checked; "True", "1" or an empty element all give
        // false.
        currentMode.defaultChecked = "true".equals(text); //$NON-NLS-1$
        this.inDefaultChecked = false;
      } else {
        this.inMode = false;
        response.addTransportMode(currentMode);
      }
    }
  }

  @Override
  public void startDocument() {
    response = new TransportInfo();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // localName is replaced by the result of Utils.selectBySdkLevel over qName and localName, and
    // every tag comparison below uses that value.
    localName = Utils.selectBySdkLevel(qName, localName);

    // Each element start throws away earlier text, so at an end tag the buffer holds only the text
    // since the last start tag. For a leaf element such as Name, that is exactly its content.
    buffer = new StringBuilder();
    if ("Code".equals(localName)) { //$NON-NLS-1$
      this.inCode = true;
    } else if ("Message".equals(localName)) { //$NON-NLS-1$
      this.inMessage = true;
    } else if (transportModeTag.equals(localName)) {
      this.inMode = true;
      currentMode = new TrafficMean();
    } else if (transportModeTag.equals(localName)) {
      this.inMode = true;
      currentMode = new TrafficMean();
    } else if ("Id".equals(localName)) { //$NON-NLS-1$
      this.inId = true;
    } else if ("Name".equals(localName)) { //$NON-NLS-1$
      this.inName = true;
    } else if ("DefaultChecked".equals(localName)) { //$NON-NLS-1$
      this.inDefaultChecked = true;
    }
  }
}
