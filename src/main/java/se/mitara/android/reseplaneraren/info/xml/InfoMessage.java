/*
 * Holds one parsed information message: its case number, its text and an urgency flag; toString
 * shows only the text.
 */
package se.mitara.android.reseplaneraren.info.xml;

import java.io.Serializable;

public class InfoMessage implements Serializable {
	  public String caseNo;
	  public String text;
	  public boolean urgent;
	  
	  @Override
	  public String toString() {
		  return text;
	  }
}
