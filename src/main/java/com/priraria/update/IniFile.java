/*
 * Reads a line-based file of bracketed section headers and key=value lines into memory, lets
 * callers read and change values, and writes them back out. Values live in a Hashtable of
 * per-section Hashtables keyed by section name, while a Vector keeps section names in the order
 * they were added so that save can write them in that order. load must run before get, set,
 * getSection or clear, because both collections stay null until it creates them. The one-argument
 * get and set use the section last stored by setCurrentSection.
 */
package com.priraria.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IniFile {
	private File flIni = null;
	private String stCurrentSectionName = null;
	private Hashtable htIniSections = null;
	/**
	 * Section names in the order addNewSection received them; a repeated header adds the name
	 * again.
	 */
	private Vector vecSections;
	private static final String SECTION_KEY_START = "[";
	private static final String SECTION_KEY_END = "]";
	private static final String KEY_VALUE_SEPARATOR = "=";

	public IniFile(String stIniFileName) {
		flIni = new File(stIniFileName);
	}
	
	public static void main( String[] args ) {
		// Even when the file is missing, load has already created empty tables before opening it,
		// so the get below prints null instead of failing.
		IniFile iniFile = new IniFile("test3.ini");
		try {
			try {
				iniFile.load();
			} catch( FileNotFoundException fnfex ) {
				System.out.println("No file exists");
			} 
			System.out.println("Looking for Scheduler/RTPatchPattern:");
			System.out.println(iniFile.get("Scheduler", "RTPatchPattern"));
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	
	public void load() throws Exception{
		load( flIni );
	}
	
	public void load(File flLoadFile) throws Exception {
		// Both collections are replaced before the file is opened, so a failed load leaves empty
		// tables rather than the previous contents.
		vecSections = new Vector();
		htIniSections = new Hashtable();
		BufferedReader brIni = new BufferedReader( new InputStreamReader( new FileInputStream( flLoadFile ) ) );
		String stIniLine = null;
		String stSectionName = null;
		int lineNum=0;
		while( (stIniLine = brIni.readLine()) != null ) {
			lineNum++;
			// Nothing is trimmed: "[A] x" gives section "A", and "k = v" gives key "k " and value
			// " v".
			if ( stIniLine.startsWith( SECTION_KEY_START ) ) {  
				// is a section key
				int sectionKeyEndPos = stIniLine.indexOf( SECTION_KEY_END );
				if (sectionKeyEndPos == -1) {
					brIni.close();
					throw new Exception( "Illegal IniFile Section Name on line " + lineNum );
				} else {
					stSectionName = stIniLine.substring( 1, sectionKeyEndPos );
					addNewSection( stSectionName );
				}
			} else { // not a section key, so must be a key/value
				int keyValueSeparatorPos = stIniLine.indexOf( KEY_VALUE_SEPARATOR );
				// Splits at the first "=", so "path=a=b" gives key "path" and value "a=b". Lines
				// with no "=", including blank lines, are skipped. A pair before any header passes
				// a null section name, which Hashtable rejects with NullPointerException.
				if ( keyValueSeparatorPos > 0 ) {
					String stKey = stIniLine.substring( 0 , keyValueSeparatorPos );
					String stValue = stIniLine.substring( keyValueSeparatorPos + 1 );
					set( stSectionName, stKey, stValue );
				} else if ( keyValueSeparatorPos == 0 ) {
					brIni.close();
					throw new Exception( "Illegal IniFile key/value pair on line " + lineNum );
				}
			}
		}
		brIni.close();
	}
	
	public void save()  throws Exception {
		save( flIni );
	}
		
	/**
	 * A name seen again gets a new empty table that replaces its earlier one.
	 */
	public void addNewSection(String sectionName) {
		Hashtable htSection = new Hashtable();
		htIniSections.put( sectionName, htSection );
		vecSections.addElement( sectionName );
	}
	
	
	/**
	 * Overwrites the file; keys follow Hashtable enumeration order, not file order, and lines
	 * skipped by load are not written back.
	 */
	public void save(File flSaveFile) throws Exception {	
		PrintStream out = new PrintStream(new FileOutputStream( flSaveFile ) );
		
		Enumeration enumSections = getSectionNames().elements();
		while( enumSections.hasMoreElements() ) {
			String stSectionName = (String) enumSections.nextElement();
			out.println( SECTION_KEY_START + stSectionName + SECTION_KEY_END );
			Hashtable htSection = getSection( stSectionName );
			Enumeration enumKeys = htSection.keys();
			while( enumKeys.hasMoreElements() ) {
				String stKey = (String) enumKeys.nextElement();
				String stValue = (String) htSection.get( stKey );
				out.println( stKey + KEY_VALUE_SEPARATOR + stValue );
			}
			out.println();
		}
		out.close();
	}
	
	public void setCurrentSection( String stSection ) {
		stCurrentSectionName = stSection;
	}
	
	public String get( String stSection, String stKey ) {
		Hashtable htSection = (Hashtable) htIniSections.get( stSection );
		if (htSection == null) {
			return null;
		} else {
			return (String) htSection.get( stKey );
		}
	}
	
	/**
	 * With no current section set, the lookup uses a null key and throws.
	 */
	public String get(String stKey) {
		return get( stCurrentSectionName, stKey );
	}
	
	/**
	 * Returns the live table, so changes through it reach get and save; null for an unknown
	 * section.
	 */
	public Hashtable getSection( String stSection ) {
		return (Hashtable) htIniSections.get(stSection);
	}
	
	/**
	 * An unknown section is created here and goes to the end of the save order.
	 */
	public void set(String stSection, String stKey, String stValue) {
		Hashtable htSection = (Hashtable) htIniSections.get( stSection );
		if (htSection == null) {
			addNewSection(stSection);
			htSection = getSection( stSection );
		}
		htSection.put( stKey, stValue );
	}
	
	public Vector getSectionNames() {
		return vecSections;
	}
		
	
	public void set(String stKey, String stValue) {
		set( stCurrentSectionName, stKey, stValue );
	}
	
	public void clear() {
	  htIniSections.clear();	
	  vecSections.clear();
	}
}
