/*
 * Reads an animation count, then five fields per entry in order: two integer colours, an animation
 * direction, and a start and an end time. Each entry becomes a TicketPattern with its own
 * ValidTime and is appended to the caller's list. The cursor after the last field is returned so
 * the caller can continue.
 */
package se.cytatia.bim.http.model.parser.partialparsers;

import java.util.List;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.model.parser.BimParserException;

public class TicketPatternListParser extends PartialBimParser {

  public TicketPatternListParser(int startPos, String string) {
    super(startPos, string);
  }

  public int parseTicketPatternList(List<TicketPattern> ticketPatternList)
      throws BimParserException {

    final int numberOfAnimations = Integer.parseInt(parseField());
    for (int i = 0; i < numberOfAnimations; ++i) {
      TicketPattern ticketPattern = new TicketPattern();
      ticketPattern.addColor(Integer.parseInt(parseField()));
      ticketPattern.addColor(Integer.parseInt(parseField()));
      ticketPattern.setAnimationDirection(Integer.parseInt(parseField()));

      ValidTime validTime = new ValidTime();
      validTime.setStart(Long.parseLong(parseField()));
      validTime.setEnd(Long.parseLong(parseField()));
      ticketPattern.setValidTime(validTime);
      ticketPatternList.add(ticketPattern);
    }
    return mStartPos;
  }
}
