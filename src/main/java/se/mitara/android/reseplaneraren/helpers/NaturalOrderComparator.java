/*
 * compareNatural walks both strings with separate indexes. At the start of each chunk it skips
 * spaces and leading zeros, then hands aligned digit runs to compareNumericRuns and otherwise
 * compares one character at a time. A position past the end reads as char 0, which acts as the
 * terminator in both loops.
 */
package se.mitara.android.reseplaneraren.helpers;

import java.util.Comparator;

/**
 * A Comparator that orders Strings 1, 2, 2a, 3, 11 rather than
 * 1, 11, 2, 2a, 3. NOTE: that this orders numbers not digits!
 * So Strings are compared a chunk at a time, where a chunk is
 * either 
 * 1) A consecutive sequence of Characters.isDigit()'s
 * 2) A consecutive sequence of !Character.isDigit()'s.
 * When comparing, numeric chunks are compared by their value,
 * otherwise the Strings' chars are compared numerically.
 */
public class NaturalOrderComparator implements Comparator {
	/**
	 * Returning 0 past the end lets callers detect the end without bounds checks, so an embedded
	 * char 0 looks the same as the end of the string.
	 */
	static char charAt(String s, int i) {
	    if (i >= s.length())
		return (char)0;
	    else
		return s.charAt(i);
	}

	/**
	 * The longer digit run wins, and the first differing digit decides only when the lengths are
	 * equal. For "123" against "99", '1'<'9' sets -1, but at index 2 b's run has ended, so the
	 * result is +1.
	 */
	int compareNumericRuns(String a, String b){
	    int ret = 0;
	    for (int i = 0; ; i++){
		char ca = charAt(a,i);
		char cb = charAt(b,i);
		if (!Character.isDigit(ca) &&
		    !Character.isDigit(cb)){
		    break;
		} else if (!Character.isDigit(ca)){
		    ret = -1;
		    break;
		} else if (!Character.isDigit(cb)){
		    ret = +1;
		    break;
		} else if (ca<cb){
		    if (ret == 0){
			ret = -1;
		    }
		} else if (ca>cb){
		    if (ret == 0){
			ret = +1;
		    }
		} else if ((ca==0)&&(cb==0)){
		    break;
		}
	    }
	    return ret;
	}

	public int compareNatural(String a, String b){
	    int ia = 0, ib = 0;
	    int nza, nzb;
	    char ca, cb;
	    for (;;){
	        // leading zeros are counted per chunk
	        nza = nzb = 0;

	        ca = charAt(a, ia);
	        cb = charAt(b, ib);

		// Counts the zeros just before a chunk. A space resets the count, so only the zeros that
		// touch the digits matter.
		while (Character.isSpaceChar(ca) || ca=='0') {
		    if (ca=='0') {	    	
		    	nza++;
		    } else{
		    	nza=0;
		    }
	            ca = charAt(a, ++ia);
	        }

	        while (Character.isSpaceChar(cb) || cb=='0'){
		    if (cb=='0'){
			nzb++;
		    } else {
		    	nzb=0;
		    }
	            cb = charAt(b, ++ib);
	        }

	        // When the runs are equal in value, control falls through to the single-character
	        // comparison, which steps through the run one digit at a time.
	        if (Character.isDigit(ca) && Character.isDigit(cb)) {
	            int bias = compareNumericRuns(a.substring(ia),b.substring(ib));
	            if (bias != 0) {
	                return bias;
	            }
		}
		if (ca == 0 && cb == 0) {
		    // When both strings end, the one with more leading zeros sorts later, so "01" against
		    // "1" gives 1-0 = +1.
		    return nza - nzb;
		}

		if (ca < cb) {
		    return -1;
		} else if (ca > cb) {
		    return +1;
		}
		++ia; ++ib;
	    }
	}

	/**
	 * Casts both arguments to String, so other types throw ClassCastException.
	 */
	public int compare(Object a, Object b){
		return compareNatural((String)a,(String)b);
	}
}
