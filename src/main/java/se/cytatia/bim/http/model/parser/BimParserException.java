package se.cytatia.bim.http.model.parser;

/**
 * Simple exception class for exceptions thrown during the parsing of the
 * server response.
 * 
 */
public class BimParserException extends Exception {
	private static final long serialVersionUID = 3324540603454171886L;

	/**
	 * Thrown when a record is expected but no separator remains.
	 */
	public BimParserException(String msg) {
		super(msg);
	}

}
