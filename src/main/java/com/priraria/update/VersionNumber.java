/*
 * Parses separator-delimited version strings into a Vector of Integers and orders two versions
 * component by component. The constructors store the string, the separator and the parsed vector;
 * compareTo reads only the vectors and returns one of the three public constants, which
 * comparisonText turns into words. Parsing happens once, at construction, so a non-numeric
 * component makes the constructor throw NumberFormatException.
 */
package com.priraria.update;

import java.util.StringTokenizer;
import java.util.Vector;

public class VersionNumber {
	
	public final static int VERSION_EQUAL_TO = 0;
	public final static int VERSION_LESS_THAN = -1;
	public final static int VERSION_GREATER_THAN = 1;
	private static String DEFAULT_VERSION_SEPARATOR = ".";
	private String stSeparator = null;
	private String stVersion = null;
	/**
	 * Parsed components in string order, one Integer per token.
	 */
	private Vector vecVersion = null;
	
	
	public VersionNumber( String version ) throws NumberFormatException {
		this( version, DEFAULT_VERSION_SEPARATOR );
	}
	
	public VersionNumber( String version, String separator ) throws NumberFormatException {
		stVersion = version;
		stSeparator = separator;
		vecVersion = createVersionVector( stVersion, stSeparator );
	}
	
	public static Vector createVersionVector( String version ) {
		return createVersionVector( version, DEFAULT_VERSION_SEPARATOR );
	}
	
	/**
	 * StringTokenizer treats every character of separator as a delimiter and skips empty tokens,
	 * so "3..1" parses to [3, 1] and an empty string to an empty vector. Each token is parsed as
	 * an Integer, so "3.0b" throws NumberFormatException.
	 */
	public static Vector createVersionVector( String version, String separator ) throws NumberFormatException {
		Vector vecRet = new Vector();
		StringTokenizer stkVersion = new StringTokenizer( version, separator );
		while ( stkVersion.hasMoreTokens() ) {
			String stNumber = stkVersion.nextToken();
			Integer nNum = new Integer( stNumber );
			vecRet.addElement( nNum );
		}
		return vecRet;
	}
	
	public String getVersionString() {
		return stVersion;
	}
	
	public Vector getVersionVector() {
		return vecVersion;
	}
	
	/**
	 * Walks the components of vn, skipping positions past the end of this version. The first
	 * unequal pair decides: 3.0.1 against 3.1 stops at index 1 with 0 < 1, giving LESS THAN. If
	 * every shared component matched, the longer version is greater, so 3.0 is less than 3.0.0 and
	 * 3.0.1 is less than 3.0.1.1.
	 */
	public int compareTo( VersionNumber vn ) {
		// Stays EQUAL TO when no shared component differs, so the length tiebreak below also
		// orders versions with no components.
		int retVal = VERSION_EQUAL_TO;
		for (int i=0; i < vn.getVersionVector().size(); i++) {
			if (vecVersion.size() > i) {
				int myVerNumber = ((Integer) vecVersion.elementAt(i)).intValue();
				int compVerNumber = ((Integer) vn.getVersionVector().elementAt(i)).intValue();
				if (myVerNumber != compVerNumber) {
					if (myVerNumber > compVerNumber) {
						retVal = VERSION_GREATER_THAN;
					} else {
						retVal = VERSION_LESS_THAN;
					}
					break;
				} else {
					retVal = VERSION_EQUAL_TO;
					continue;
				}
			}
		}
		// The length tiebreak applies only when all shared positions were equal; a decided
		// comparison keeps its result.
		if ( (vecVersion.size() > vn.getVersionVector().size()) && retVal == VERSION_EQUAL_TO ) {
			retVal = VERSION_GREATER_THAN;
		}
		if ( (vecVersion.size() < vn.getVersionVector().size()) && retVal == VERSION_EQUAL_TO ) {
			retVal = VERSION_LESS_THAN;
		}
		return retVal;
	}
	
	public static void main( String[] args ) {
		try {
			VersionNumber ver = new VersionNumber( "3.0.1" );
			VersionNumber ver2 = new VersionNumber( "3.0.0" );
			VersionNumber ver3 = new VersionNumber( "3.1.0" );
			VersionNumber ver4 = new VersionNumber( "4.1.0" );
			VersionNumber ver5 = new VersionNumber( "4.0" );
			VersionNumber ver6 = new VersionNumber( "3.0" );
			VersionNumber ver7 = new VersionNumber( "3.1" );
			VersionNumber ver8 = new VersionNumber( "3.0.1.1" );
			VersionNumber ver9 = new VersionNumber( "3.0.1" );
			VersionNumber ver10 = new VersionNumber( "3.0.0.1" );
			
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver2 ) ) + " " + ver2.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver3 ) ) + " " + ver3.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver4 ) ) + " " + ver4.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver5 ) ) + " " + ver5.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver6 ) ) + " " + ver6.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver7 ) ) + " " + ver7.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver8 ) ) + " " + ver8.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver9 ) ) + " " + ver9.getVersionString() );
			System.out.println( ver.getVersionString() + " is " + comparisonText( ver.compareTo( ver10 ) ) + " " + ver10.getVersionString() );
		} catch ( NumberFormatException nfex ) {
			nfex.printStackTrace();
		}
	}
	
	/**
	 * Maps the three compareTo results to words; any other int gives the fallback text.
	 */
	public static String comparisonText( int compVal ) {
		String stRet = null;
		switch (compVal) {
		case VERSION_LESS_THAN:
			stRet = "LESS THAN";
			break;
		case VERSION_EQUAL_TO:
			stRet = "EQUAL TO";
			break;
		case VERSION_GREATER_THAN:
			stRet = "GREATER THAN";
			break;
		default:
			stRet = "DOES NOT COMPUTE!";
		}
		return stRet;
	}
}
