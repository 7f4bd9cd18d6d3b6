/*
 * Plain holder for the result code, message and lines that LineParser reads.
 */
package se.mitara.android.reseplaneraren.push.data;

import java.util.ArrayList;

public class LineResponse {
	public int code;
	public String message;
	public ArrayList<PushLine> lines;
}
