/*
 * Parses the year out of a date string, keeping its sign.
 */
package melritia.common;

/**
 * A stored date, written YYYY-MM-DD or as a bare year, with a leading minus for years before the
 * common era. Only the year is read.
 */
public class Date {

	public int year;

	/**
	 * Throws NumberFormatException when the string does not start with a year.
	 */
	public Date(String date) {
		// The year ends at the first minus after a possible leading one.
		int end = date.indexOf('-', 1);
		// For "-0480-08-20" the search from index 1 finds the minus at 5, so "-0480" parses to
		// -480.
		year = Integer.parseInt(end < 0 ? date : date.substring(0, end));
	}
}
