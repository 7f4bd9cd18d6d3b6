/*
 * Reads one field holding a Base64 image, which may have a prefix ending in a comma, and decodes
 * it to bytes. It also reports where the next field starts, so a caller sharing the same string
 * can continue from there.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import android.text.TextUtils;

import se.cytatia.bim.http.model.parser.BimParserException;
import se.cytatia.bim.util.IoUtils;

public class AztecImageParser extends PartialBimParser {

  public AztecImageParser(final int startPos, final String string) {
    super(startPos, string);
  }

  public ParserResponse parse() throws BimParserException {
    final ParserResponse parserResponse = new ParserResponse();
    final String imageWithTag = parseField();
    if (TextUtils.isEmpty(imageWithTag)) {
      parserResponse.aztecImage = null;
    } else {
      // Keeps only the text after the first comma, so "data:image/png;base64,QUJD" becomes "QUJD".
      // With no comma, indexOf gives -1 and substring(0) keeps the whole field.
      String imageWithoutTag = imageWithTag.substring(imageWithTag.indexOf(",") + 1);
      parserResponse.aztecImage = IoUtils.convertBase64StringToBytes(imageWithoutTag);
    }
    parserResponse.nextStartPos = mStartPos;
    return parserResponse;
  }

  public static class ParserResponse {
    public byte[] aztecImage;
    public int nextStartPos;
  }
}
