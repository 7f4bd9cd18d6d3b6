/*
 * Base for the cursor-style parsers. Each field ends at a record separator, and parseField returns
 * the text up to it while moving mStartPos past it, so subclasses must read fields strictly in
 * order.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import se.cytatia.bim.http.model.parser.BimParserException;

public class PartialBimParser {

  protected static final char RECORD_SEPARATOR = (char) 30;

  protected int mStartPos = 0;
  protected int mEndPos = 0;
  protected String mString;

  public PartialBimParser(final int startPos, final String string) {
    mStartPos = startPos;
    mString = string;
  }

  protected String parseField() throws BimParserException {
    // Two adjacent separators yield an empty field "". Text after the last separator is never
    // returned, and asking for it throws.
    mEndPos = mString.indexOf(RECORD_SEPARATOR, mStartPos);
    if (mEndPos == -1) {
      throw new BimParserException("No data to parse: " + getClass());
    }
    String item = mString.substring(mStartPos, mEndPos);
    mStartPos = mEndPos + 1;
    return item;
  }
}
