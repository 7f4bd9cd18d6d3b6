/*
 * Reads a ticket count, then a fixed sequence of fields for each ticket into a Ticket.Builder, and
 * appends each built ticket to the caller's list. All reads share one cursor: parseField advances
 * mStartPos, and the nested AztecImageParser starts from a copy of it and hands back where it
 * stopped. The returned position lets the caller resume parsing after the last ticket.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import android.text.TextUtils;

import java.util.List;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.http.model.parser.BimParserException;

public class TicketListParser extends PartialBimParser {

  private static final int NON_EXPLICIT_VALIDITY_END_TIME = 0;

  public TicketListParser(int startPos, String string) {
    super(startPos, string);
  }

  public int parseTicketsList(List<Ticket> ticketList, boolean isGift) throws BimParserException {
    // A count of 0 reads nothing more and returns the position just after the count field.
    final int numberOfActiveTickets = Integer.parseInt(parseField());
    for (int i = 0; i < numberOfActiveTickets; ++i) {
      final Ticket.Builder builder = new Ticket.Builder();
      // Parse shared fields
      builder.setTicketId(parseField());
      // Hyphens are stripped, so a 36-character UUID becomes 32 characters.
      String uuid = parseField().replace("-", "");
      final long ticketCreateTime = Long.parseLong(parseField());
      final String price = parseField();
      final String from = parseField();
      final String fromBigZone = parseField();
      final String to = parseField();
      final String toBigZone = parseField();

      // Only the exact value "T" marks a ferry ticket; anything else, including "", gives false.
      final boolean isFerry = "T".equals(parseField());
      final String type = parseTypeTranslationsAndReturnTranslation();
      final int typeIconId = Integer.parseInt(parseField());

      builder.setTicketUUID(uuid)
          .setTicketCreateTime(ticketCreateTime)
          .setPrice(price)
          .setFrom(from)
          .setFromBigZone(fromBigZone)
          .setTo(to)
          .setToBigZone(toBigZone)
          .setIsFerry(isFerry)
          .setTypeName(type)
          .setTypeIconId(typeIconId);

      // Ticket validity is stored differently depending on if validity end time is explicitly
      // set or not.
      final long durationAfterValidation;
      final int validityEndTime;
      // A flag of 0 is followed by one duration field, and 1 by a duration and an end time. Any
      // other value reads no further fields here, so the next read lands on the image field.
      final int validity = Integer.parseInt(parseField());
      if (validity == NON_EXPLICIT_VALIDITY_END_TIME) {
        durationAfterValidation = Long.parseLong(parseField());
        builder.setMinimumValidityDuration(durationAfterValidation);
      } else if (validity == 1) {
        durationAfterValidation = Long.parseLong(parseField());
        validityEndTime = Integer.parseInt(parseField());
        builder.setMinimumValidityDuration(durationAfterValidation);
        builder.setExplicitValidityEndTime(validityEndTime);
      }

      // The nested parser works on a copy of the cursor, so mStartPos must be taken from its
      // response before the next parseField.
      final AztecImageParser.ParserResponse parsedData =
          new AztecImageParser(mStartPos, mString).parse();
      mStartPos = parsedData.nextStartPos;
      final byte[] aztecData = parsedData.aztecImage;
      builder.setAztecImage(aztecData);

      final String aztecTicketValidTimeUtc = parseField();
      // An empty field leaves the Aztec expiry unset on the builder.
      if (!TextUtils.isEmpty(aztecTicketValidTimeUtc)) {
        final long aztecValidityEndTime = Long.parseLong(aztecTicketValidTimeUtc);
        builder.setAztecValidityEndTimeUtc(aztecValidityEndTime);
      }

      // Parse zone list
      final int numberOfZoneCodes = Integer.parseInt(parseField());
      for (int j = 0; j < numberOfZoneCodes; ++j) {
        builder.addZone(parseField());
      }
      builder.setIsGift(isGift);
      ticketList.add(builder.build());
    }
    return mStartPos;
  }

  /**
   * Reads a count, then that many language/translation pairs, and returns the one for "sv" (the
   * last one if repeated) or "" if there is none. Every pair is consumed either way so the cursor
   * stays aligned. Any failure, including a malformed count, is rethrown as BimParserException.
   */
  protected String parseTypeTranslationsAndReturnTranslation() throws BimParserException {
    try {
      String svType = "";
      final int nbrOfTranslations = Integer.parseInt(parseField());
      for (int i = 0; i < nbrOfTranslations; ++i) {
        String language = parseField();
        String translation = parseField();
        if (language.equals("sv")) {
          svType = translation;
        }
      }
      return svType;
    } catch (Exception e) {
      throw new BimParserException("Parse error: parse type translations");
    }
  }
}
