/*
 * Value holder for an error's code, label and optional detail label; equality and hash use only
 * code and label, so two errors that differ only in detail are equal.
 */
package se.cytatia.bim.http;

public class SHError {
	private String code = "";
	private String label = "";
	private String detailLabel = "";
	
	/**
	 * Both constructors trim their arguments, so a null argument throws NullPointerException;
	 * detailLabel stays empty here.
	 */
	public SHError(String code, String label){
		this.code  = code.trim();
		this.label = label.trim();
	}
	
	public SHError(String code, String label, String detailLabel){
		this.code  = code.trim();
		this.label = label.trim();
		this.detailLabel = detailLabel.trim();
	}        
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SHError other = (SHError) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		return true;
	}
	public String getCode() {
		return code;
	}


	public String getDetailLabel() {
		return detailLabel;
	}


	public String getLabel() {
		return label;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}
	public void setCode(String code) {
		this.code = code.trim();
	}

	/**
	 * Stored as given, unlike code and label, which their setters trim.
	 */
	public void setDetailLabel(String detailLabel) {
		this.detailLabel = detailLabel;
	}


	public void setLabel(String label) {
		this.label = label.trim();
	}
	
	@Override
	public String toString() {
		// Starts with a newline, e.g. code "E1", label "Bad" and no detail give "Error{E1, Bad,
		// }".
		return "\nError{" + code + ", " + label + ", " + detailLabel + "}";
	} 
    
    

}
