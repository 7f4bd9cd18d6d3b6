/*
 * Serializable, mutable span holding start and end as epoch milliseconds; the no-argument
 * constructor leaves both at 0.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

/**
 * A validity span, start and end in epoch milliseconds UTC.
 */
public class ValidTime implements Serializable {

    /**
     * Fixed version id, so serialized instances keep matching this class.
     */
    private static final long serialVersionUID = 1L;

    private long start;
    private long end;

    public ValidTime() {
    }

    public ValidTime(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
