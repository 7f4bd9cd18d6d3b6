package se.cytatia.bim.http.model.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Abstract class that will be extended by all model specific parsers. The
 * child should override the parseAfterErrorHandling-method if they want to
 * provide any custom parsing.
 *
 */
public abstract class BimParser {
    /**
     * Debug tag, used to log to console
     */
    private static final String TAG = BimParser.class.getSimpleName();
    /**
     * Logging switch for this parser hierarchy; it is a compile-time constant.
     */
    private static final boolean DEBUG = false;


    /**
     * The record separator is used to separate one record from another in our
     * date structure.
     */
    protected static final char RECORD_SEPARATOR = 30;
    /**
     * Boolean fields arrive as the string "T"; any other value reads as false.
     */
    protected static final String TRUE = "T";
    /**
     * The first record of every response is its status: "-1" means an error title and body follow,
     * "0" means success.
     */
    protected static final String ERROR_CODE = Integer.toString(-1);
    protected static final String SUCCESS_CODE = Integer.toString(0);
    /**
     * Set only by the deprecated constructor, for subclasses that read the stream themselves.
     */
    protected InputStream is;
    /**
     * Index of the next unread character in parseData; parseString advances it past each separator
     * it consumes.
     */
    protected int startPos = 0;
    protected int endPos = 0;
    /**
     * Parsed model for subclasses whose getData returns this field.
     */
    protected Object result;

    /**
     * This class is a superclass of all parsers. It performs common tasks like
     * inspecting encoding errors and error code before passing on parsing to
     * the child classes.
     *
     * @param is The input stream to parse.
     */
    @Deprecated
    public BimParser(InputStream is) {
        this.is = is;
    }

    /**
     * The response text that is being parsed.
     */
    protected String parseData;

    /**
     * A parser made this way gets its input through parseData(InputStream).
     */
    public BimParser() {
    }

    /**
     * Generic communication error with an empty code, shown when a response cannot be read or
     * parsed.
     */
    private SHError getCommunicationError(Exception e) {
        return new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
    }

    /**
     * Parsers without a model keep this default and return null.
     */
    public Object getData() {
        return null;
    }

    /**
     * Parse to byte array and return
     *
     * @param inputStream to parse
     * @return A byte[] with data from inputStream
     */
    protected byte[] parse(InputStream inputStream) {
        // Reads the whole stream into memory one byte at a time; returns null if reading fails.
        byte[] output = null;
        ByteArrayOutputStream baos = null;
        int b;
        try {
            baos = new ByteArrayOutputStream();
            // read() returns -1 at end of stream.
            while ((b = inputStream.read()) > -1) {
                baos.write(b);
            }
            baos.flush();
            output = baos.toByteArray();
        } catch (IOException e) {
        }
        return output;
    }

    /**
     * Method that performs parsing of the input stream. This is the only
     * method that needs to be overridden in child classes.
     *
     * @return Error object
     */
    protected SHError parseAfterErrorHandling() throws BimParserException {
        return null;
    }

    /**
     * Parse the inputStream received and return an error if there is one.
     *
     * @param inputStream
     * @return SHError
     */
    public SHError parseData(InputStream inputStream) {
        // Resetting the cursor lets one parser instance be used for another response.
        startPos = 0;
        endPos = 0;
        if (inputStream == null) {
            // A missing stream is reported as an internal error, not a communication error.
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        byte[] parsed = parse(inputStream);
        if (parsed == null) {
            return getCommunicationError(null);
        }
        try {
            // The whole body is decoded as UTF-8 before any record is read.
            setParserString(new String(parsed, "UTF-8"));
            String success = parseString();
            if (ERROR_CODE.equals(success)) {
                return new SHError("", parseString(),
                        parseString());
            } else if (!SUCCESS_CODE.equals(success)) {
                return new SHError("", Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody());
            }
        } catch (BimParserException e) {
            AnalyticsTracker.getInstance().reportException(e);
            return getCommunicationError(e);
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.getInstance().reportException(e);
            return new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        try {
            // Subclass parsing starts only after the status record is consumed, so startPos points
            // at the first payload record.
            return parseAfterErrorHandling();
        } catch (Exception ex) {
            // Catching Exception also turns NumberFormatException from subclass number parsing
            // into a communication error.
            AnalyticsTracker.getInstance().reportException(ex);
            return getCommunicationError(ex);
        }
    }

    /**
     * Parse integer helper method for parsing int's, throw possible exception.
     *
     * @return The parsed int
     */
    protected int parseInt() throws BimParserException {
        // A non-numeric record such as "" or "1.5" throws NumberFormatException, not
        // BimParserException.
        String out = parseString();
        return Integer.parseInt(out);
    }


    /**
     * Parse String helper method for parsing String's, throw possible
     * exception.
     *
     * @return The parsed String
     */
    protected String parseString() throws BimParserException {
        endPos = parseData.indexOf(RECORD_SEPARATOR, startPos);
        if (endPos == -1) {
            throw new BimParserException("No data to parse: " + getClass());
        }
        String output = parseData.substring(startPos, endPos);
        startPos = endPos + 1;
        return output;
    }

    protected void setParserString(String parserString) {
        this.parseData = parserString;
    }
}
