/*
 * Installs patch files by moving each entry of a patch directory into a jar directory, keeping the
 * previous copy under the same name with a trailing "~". Messages go to a registered text area or
 * standard output and are also appended to update.log in the working directory, which the
 * constructor deletes so the log covers one run. Callers check isUpdates before doUpdates.
 */
package com.priraria.update;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JTextArea;

public class LiteUpdater {
	private File mPatchDir;
	private File mJarDir;
	private boolean mUseOutArea = false;
	private JTextArea mOutArea;
	private static String ME = "PriraRia Lite Auto-Updater";
		
	public LiteUpdater( String patchDir, String jarDir ) {
		mPatchDir = new File( patchDir );
		mJarDir = new File( jarDir );
		new File("update.log").delete();
	}
	
	public boolean isUpdates() {
		String[] files = mPatchDir.list();
		// a missing patch directory means there is nothing to update
		if ( files != null && files.length > 0 ) {
			// Every entry counts, subdirectories included.
			updateOutput( ME + " v" + UpdateFrame.VERSION + " found an update!" );
			return true;
		}
		return false;
	}
	
	public void registerOutArea( JTextArea outArea ) {
		mOutArea = outArea;
		mUseOutArea = true;
	}
	
	public void doUpdates() {
		// Lists the directory again; a null list would throw here, so call only after isUpdates
		// returned true. Each file's result is ignored, so one failure does not stop the rest.
		String[] files = mPatchDir.list();
		for ( int i=0; i < files.length; i++ ) {
			replaceJarFile( files[i] );
		}
	}
	
	private void updateOutput( String message ) {
		if ( mUseOutArea ) {
			mOutArea.append( message + "\n" );
		} else {
			System.out.println( message );
		}
		// A failed log write is printed and does not interrupt the update.
		try {
			FileWriter lastRun = new FileWriter("update.log", true);
			lastRun.write( message + "\r\n" );
			lastRun.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Three steps, each only if the previous succeeded: delete jarDir/name~, rename jarDir/name to
	 * jarDir/name~, move patchDir/name to jarDir/name. A missing current jar skips the backup step
	 * without failing. A successful move leaves the patch out of the patch directory.
	 */
	private boolean replaceJarFile( String filename ) {
		File tempFile = new File( mPatchDir.getAbsolutePath() + File.separator + filename );
		String backupFileName = mJarDir.getAbsolutePath() + File.separator + filename + "~";
		String outFileName = mJarDir.getAbsolutePath() + File.separator + filename;
		File backupFile = new File( backupFileName );
		File outFile = new File( outFileName );
		boolean success = true;
		if ( backupFile.exists() ) {
			updateOutput( "Removing old backup of " + filename );
			success = backupFile.delete();
		}
		if ( success && outFile.exists() ) {
			updateOutput( "Backing up most recent " + filename );
			success = outFile.renameTo( new File( backupFileName ) );
		}
		if ( success ) {
			updateOutput( "Putting new " + filename + " in place" );
			File newOutFile = new File( outFileName );
			success = tempFile.renameTo( newOutFile );
		}
		if ( success ) {
			updateOutput( filename + " updated" );
		} else {
			updateOutput( "Problems updating " + filename );
		}
		return success;
	}
	
}
