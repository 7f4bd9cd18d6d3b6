/*
 * Collects form fields in call order through chained append calls; getList returns the same live
 * list, so later appends still show in it.
 */
package se.cytatia.bim.util.datastructure;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an ordered, mutable list of form fields; a name may repeat.
 */
public class NameValuePairListBuilder {

	private final List<NameValuePair> mList = new ArrayList<NameValuePair>();

	public static NameValuePairListBuilder createBuilder() {
		return new NameValuePairListBuilder();
	}

	/**
	 * Duplicate names and null values are kept as given.
	 */
	public NameValuePairListBuilder append(String name, String value) {
		mList.add(new BasicNameValuePair(name, value));
		return this;
	}

	public List<NameValuePair> getList() {
		return mList;
	}
}
