/*
 * Detects pending updates in a patch directory and applies them. Jar replacements come from a list
 * file on every OS, and .rtp binary patches are handled on Windows only. Callers run isUpdates
 * first, which loads or rebuilds the ini settings and sets jarUpdate, then doUpdates, then
 * commitIniChanges to persist the ini. doUpdates uses each ini section's name patterns to decide
 * which applications to shut down through chained actions. It then rebuilds and swaps the affected
 * jars with backup and rollback, runs the patches, and restarts applications using the action
 * chain stored under the key for the shutdown's exit code. Progress goes through updateOutput,
 * which writes to a text area or stdout and to a log under the outbox directory.
 */
package com.priraria.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.swing.JTextArea;

/**
 * Applies jar and RTPatch updates from the patch directory
 */
public class Updater
{
	/**
	 * Resolved under the run path in the constructor. It holds the list file, the patch jars the
	 * list names, the rebuilt jars before they are moved, and the .rtp files.
	 */
	private File mPatchDir;				// dir of updates
	private File mJarDir;				// dir of jar files
	private File mBinDir;				// dir of binaries
	private File mPatchListFile;			// lst file of updates
	/**
	 * Used as a set: keys are jar names from the list file and every value is "true". These patch
	 * jars in the patch dir are deleted after a successful jar phase.
	 */
	private Hashtable mInJarHash;		// small "in" jars
	/**
	 * Also a set; each key is an installed jar name that doUpdates rebuilds and replaces in turn.
	 */
	private Hashtable mOutJarHash;		// big "out" jars
	/**
	 * Names already written to the jar being rebuilt, so copying the installed jar's other entries
	 * can skip them. It must be emptied between jars.
	 */
	private Hashtable mOutEntriesHash;	// all entries in out jar
	private boolean mUseTextArea=false;
	private JTextArea mOutArea;
	private static String ME="Example Auto-Updater";
	/**
	 * Set by isUpdates when the list file exists; doUpdates runs its jar phase only when it is
	 * true, so isUpdates has to be called first.
	 */
	private boolean jarUpdate=false;
	private boolean isWin=false;
	private boolean isMac=false;
	private boolean isNix=false;
	/**
	 * True when the ini's stored version differed from this updater's; it makes commitIniChanges
	 * also save a copy into the outbox directory.
	 */
	private boolean goingToSendIni=false;
	/**
	 * Install root taken from a system property, or "." when unset; every path here and each
	 * <userDir> in ini actions resolves against it.
	 */
	private String stRunPath;

	private IniFile iniUpdater;

	private static final String CHECKVERSION_DELIMITER = ",";
	private static String iniFileName="update.ini";
	/**
	 * Returned by the wait action so performAppLaunch leaves the chain's status unchanged; it is
	 * distinct from -1 (failure) and from ordinary exit codes.
	 */
	private static final int STATUS_NOOP=-99;
	private static final String MAIN_INI_SECTION_NAME="Main";
	private static final String SHUTDOWN_APP_INI_KEY_NAME="ShutdownApp";
	private static final String JAR_PATTERN_INI_KEY_NAME="JarPatchPattern";
	private static final String RT_PATTERN_INI_KEY_NAME="RTPatchPattern";
	private static final String ERROR_LEVEL_INI_KEY_NAME="OnErrorLevel";
	private static final String OUTBOX_NAME="outbox";
	/**
	 * Splits three things: the names in an ini pattern, the actions in an ini action chain, and
	 * the fields of each list file line.
	 */
	private static final String PATTERN_DELIMITER="|";

	/**
	 * Prefixes that select the action type in performSingleAction; the text after the prefix is
	 * that action's argument string.
	 */
	private static final String ACTION_LAUNCH = "launch:";
	private static final String ACTION_WAIT = "wait:";
	private static final String ACTION_CHECKVERSION = "checkversion:";
	// Placeholder, not a real action
	private static final String ACTION_NONE = "<noAction>";

	private static final String SECTION_REPORT_VIEWER = "ReportViewer";
	private static final String SECTION_SCHEDULER = "Scheduler";

	/**
	 * Token in ini action strings that simpleSubstitute replaces with stRunPath.
	 */
	private static final String SUBST_RUN_PATH = "<userDir>";

	/**
	 * Computed once per instance, so every jar backed up in one run gets the same timestamp
	 * suffix, e.g. client.jar becomes client.jar-<yyyyMMddHHmmss>.
	 */
	private String stBackupExt = "-"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	/**
	 * Appended to the backup name when rollBack sets the newly installed file aside.
	 */
	private String stRolledExt = "-ROLLED";		// Means a rollback was needed
	/**
	 * The last message passed to updateOutput. It stays null until the first call, which is how
	 * updateOutput knows to start the log file afresh.
	 */
	private String stLastUpdateMessage = null;

	private static final String BAD_VERSION_INI="1.1.0";		// This would have created a bad update.ini
	/**
	 * Maps each replaced jar's File to its backup File; rollBack walks it to undo earlier
	 * replacements when a later one fails.
	 */
	private Hashtable htSuccessfullyCopiedFiles=new Hashtable();

	/**
	 * Constructor
	 */
	public Updater(String patchDir, String jarDir)
	{
		// The paths below are built on this root rather than on the working directory.
		stRunPath = System.getProperty("lax.root.install.dir");
		if (stRunPath == null)
			stRunPath = ".";
		
		mPatchDir = new File(stRunPath + File.separator + patchDir);
		mJarDir = new File(stRunPath + File.separator + jarDir);
		mBinDir = new File(stRunPath + File.separator + "bin");
		mPatchListFile = new File(mPatchDir.getAbsolutePath()+File.separator+"propatch.lst");
		mInJarHash = new Hashtable();
		mOutJarHash = new Hashtable();
		mOutEntriesHash = new Hashtable();
		
		// Removes an update.log left at the install root; this run's log is written under the
		// outbox directory by updateOutput.
		File fl = new File(stRunPath + File.separator + "update.log");
		fl.delete();
		
		// Exactly one of the three OS flags is set; anything that is neither Windows nor starting
		// with "mac" counts as Unix-like.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
			isWin = true;
		else if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
			isMac = true;
		else 
			isNix = true;

		// Load ini file
		iniUpdater = new IniFile(stRunPath + File.separator + iniFileName);
	}

	/**
	 * checks to see if an update is in place
	 */
	public boolean isUpdates()
	{
		// Load and populate (if necessary) the ini file
		try
		{
			// Any load failure, such as a missing file, falls back to the built-in defaults for
			// this OS.
			iniUpdater.load();
		}
		catch (Exception ex)
		{
			// Assume it doesn't exist and fill in default values
			updateOutput("Error opening "+iniFileName+". Using defaults");
			createIniDefaults();
		}

		// Look for evidence that the app has been auto-updated, if so update our file
		String stIniVersion = iniUpdater.get(MAIN_INI_SECTION_NAME, "Version");
		// A missing or different stored version means this updater is newer or running for the
		// first time, so the version is rewritten and the ini is queued for the outbox.
		if ( (stIniVersion == null) || (!stIniVersion.equals(UpdateFrame.VERSION)))
		{
			goingToSendIni = true;

			// An ini file written by this version is known to be bad
			if ( (BAD_VERSION_INI.equals(stIniVersion)) && (!isWin) )	// A bad update.ini, so start over
			{
				// Outside Windows, an ini stamped with BAD_VERSION_INI is wiped and rebuilt from
				// the defaults before the new version is stored.
				updateOutput("Found bad "+iniFileName+" file.  Re-creating");
				iniUpdater.clear();

				// Set defaults for everything
				createIniDefaults();
			}

			iniUpdater.set(MAIN_INI_SECTION_NAME, "Version", UpdateFrame.VERSION);
		}

		// A present list file means a jar update. The method returns true at once without looking
		// for .rtp files, and jarUpdate tells doUpdates to run the jar phase.
		if (mPatchListFile.exists()) // jar's are applying
		{
			updateOutput(ME+" v"+UpdateFrame.VERSION+" found an update!");
			jarUpdate=true;
			return true; // we no longer need to check for rtp files
		}
		if (isWin)	// RTPatch files are only handled on Windows
		{
			// Any file whose lower-cased name contains ".rtp" counts as a pending binary patch.
			String fileList[] = mPatchDir.list();	// null when the patch dir is missing
			for (int i = 0; fileList != null && i < fileList.length; i++)
			{
				if ( fileList[i].toLowerCase().indexOf(".rtp") != -1 )
				{
					updateOutput(ME+" v"+UpdateFrame.VERSION+" found a helper update!");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * do jar and RTPatch updates
	 */
	public void doUpdates()
	{
		try
		{
			// Load all the section names from the ini file
			Vector vecSectionNames = (Vector) iniUpdater.getSectionNames().clone();
			// Every remaining section describes one application: its jar or .rtp pattern, its
			// shutdown action chain, and restart chains keyed by exit code.
			vecSectionNames.removeElement(MAIN_INI_SECTION_NAME);	// Our one fake section (the version/common info)

			// Maps a section name to the key "OnErrorLevel<n>" built from its shutdown status. A
			// section's presence here also marks it as already shut down, so the .rtp phase does
			// not shut it down twice.
			Hashtable htRetVals=new Hashtable();

			// Handle jar files first
			if (jarUpdate)
			{
				// Fills the in and out jar sets from the list file; this must come before the
				// section check, which matches against the out jar names.
				popJarTables();

				for (int i=0; i < vecSectionNames.size(); i++)
				{
					String stSectionName = (String) vecSectionNames.elementAt(i);
					updateOutput("Checking to see if "+stSectionName+" will be affected by this update");
					
					// See if any out jar matches this section's jar pattern
					boolean isAffected=false;
					Enumeration enumOutJars = mOutJarHash.keys();
					// Stops at the first out jar that matches. Example: out jar loader.jar checked
					// against the pattern client.jar|loader.jar|rmapp.jar matches through the
					// middle case of patternMatch.
					while (enumOutJars.hasMoreElements() && (!isAffected)) // each out jar
					{
						String stOutJarName = (String) enumOutJars.nextElement();

						String stJarPattern = iniUpdater.get(stSectionName, JAR_PATTERN_INI_KEY_NAME);
						if (stJarPattern != null)
							updateOutput("Check "+stOutJarName+" against "+stJarPattern);
						isAffected = patternMatch(stOutJarName, stJarPattern);
					}
					if (isAffected)
					{
						updateOutput(stSectionName+" is affected. Performing action in "+SHUTDOWN_APP_INI_KEY_NAME);
						String stAction = iniUpdater.get(stSectionName, SHUTDOWN_APP_INI_KEY_NAME);

						// If ini file specified this app be launched, do so
						if (stAction != null)
						{
							// Runs the shutdown chain and waits for each launched process. A
							// status of -1 means the chain failed or a version check refused, and
							// nothing is recorded, so the section is not restarted later. Any
							// other value is stored, e.g. exit code 2 is stored as OnErrorLevel2.
							int launchStatus = performAppLaunch(stAction, true);
							if (launchStatus != -1)
							{
								updateOutput(stSectionName+"'s shutdown returned with error level "+launchStatus);
								htRetVals.put(stSectionName, ERROR_LEVEL_INI_KEY_NAME+launchStatus);
							}
						}
					}
					else
						updateOutput(stSectionName+" is not affected by this update");
				}

				Enumeration outJars = mOutJarHash.keys();
				boolean success=true;
				while (outJars.hasMoreElements())
				{
					String outJarName = (String) outJars.nextElement();

					// Each rebuilt jar is written into the patch dir under the installed jar's
					// name, then moved over the installed one by replaceJarFile.
					JarOutputStream jos = new JarOutputStream(
							new FileOutputStream ( mPatchDir.getAbsolutePath() + File.separator + outJarName ));

					success = updateOutJar(jos,outJarName);
					jos.close();
					// Clear the hashtable that keeps track of out entries
					// so we always have a fresh start for every jar
					mOutEntriesHash.clear();
					// On the first failed rebuild or replacement, every jar already swapped is
					// restored and the remaining out jars are left untouched.
					if (success)
						success=replaceJarFile(outJarName);
					if (success == false)
					{
						updateOutput("Error updating "+outJarName+". Performing RollBack");
						rollBack();
						break;	// Forget the rest
					}
				}
				if (success)
				{
					// Delete the patch jars when successful
					Enumeration inJars = mInJarHash.keys();
					while (inJars.hasMoreElements())
					{
						String inJarName = (String) inJars.nextElement();
						// success is overwritten by each delete, so the list file below is removed
						// only if the delete made last succeeded.
						success = deletePatchFile(inJarName);
					}
				}

				// With the list file gone, the next isUpdates no longer reports a jar update.
				if (success)
				{
					deletePatchFile(mPatchListFile.getName());
					updateOutput("Update successful");
				}
				else
					updateOutput("Update did not complete");
			}

			if (isWin)
			{
				// Second phase, Windows only, run after any jar phase. Each .rtp file first shuts
				// down matching sections that were not already shut down, then is patched, and is
				// deleted when patchBinFile returns true.
				String fileList[] = mPatchDir.list();

				for (int i = 0; i < fileList.length; i++)
				{
					if ( fileList[i].toLowerCase().indexOf(".rtp") != -1 ) // rtp found
					{
						for (int j=0; j < vecSectionNames.size(); j++)
						{
							String stSectionName = (String) vecSectionNames.elementAt(j);
							if (htRetVals.containsKey(stSectionName))
								continue;	// This app has already been shut down, so don't do it again

							// Look for the section based on the RTPatch file name (from the INI files)
							String stRTPatchPattern = iniUpdater.get(stSectionName, RT_PATTERN_INI_KEY_NAME);
							if (stRTPatchPattern != null)
							{
								// Example: the file scheduler.rtp against the pattern
								// scheduler.rtp is an exact, case-insensitive match.
								if (patternMatch(fileList[i], stRTPatchPattern))
								{
									updateOutput(stSectionName+" is affected. Performing action in "+SHUTDOWN_APP_INI_KEY_NAME);
									String stAction = iniUpdater.get(stSectionName, SHUTDOWN_APP_INI_KEY_NAME);
									
									if (stAction != null)
									{
										int launchStatus = performAppLaunch(stAction, true);
										if (launchStatus != -1)
										{
											updateOutput(stSectionName+"'s shutdown returned with error level "+launchStatus);
											htRetVals.put(stSectionName, ERROR_LEVEL_INI_KEY_NAME+launchStatus);
										}
									}
								}
							}
						}

						// WIN ONLY
						if ( patchBinFile(fileList[i]) )
							deletePatchFile(fileList[i]);
					}
				}
			}


			// Final phase: for each section with a recorded status, the chain stored under that
			// OnErrorLevel key is launched without waiting. Sections with no recorded status, or
			// with no such key, are left alone.
			boolean needToStartSomething=false;
			updateOutput("Looking to see if we need to re-start any apps");
			for (int i=0; i < vecSectionNames.size(); i++)
			{
				String stSectionName = (String) vecSectionNames.elementAt(i);
				String stErrorLevelKey = (String) htRetVals.get(stSectionName);

				if (stErrorLevelKey != null)	// App previously shutdown, so now check to see if anything must be started
				{
					updateOutput("Checking "+stErrorLevelKey+" for "+stSectionName);
					// If we have a related error level key, see if there's anything defined therein
					String stAppLaunch = iniUpdater.get(stSectionName, stErrorLevelKey);
					if (stAppLaunch != null)
					{
						needToStartSomething=true;
						updateOutput("Processing "+stAppLaunch);
						performAppLaunch(stAppLaunch, false);
					}
				}	// May be a NOOP
			}
			if (!needToStartSomething)
				updateOutput("Nothing needs to be restarted");
			else
				updateOutput("Application restarting complete");

		}
		catch(Exception e)
		{
			// Any exception ends the remaining phases at that point; doUpdates returns nothing to
			// its caller either way.
			e.printStackTrace();
		}
	}

	/**
	 * Saves the ini back to its file, and when isUpdates saw a version change it also saves a copy
	 * into the outbox directory. Errors are only logged. Call this after doUpdates so that
	 * defaults and the version set earlier are kept.
	 */
	public void commitIniChanges()
	{
		try
		{
			iniUpdater.save();

			if (goingToSendIni)
			{
				iniUpdater.save(new File(stRunPath + File.separator + OUTBOX_NAME + File.separator +iniFileName));
			}
		}
		catch (Exception ex)
		{
			updateOutput("Error saving Ini file changes");
		}
	}

	/**
	 * Runs a |-separated chain in order and returns the last status that was not STATUS_NOOP, or 0
	 * if there was none. A -1 stops the chain, so a failed checkversion prevents the launch after
	 * it. Example: checkversion:...|launch:...,-SHUTDOWN|wait:5 with the version passing and exit
	 * code 2 gives 0, then 2, and the wait leaves 2.
	 */
	private int performAppLaunch(String stAction, boolean waitForProcsToFinish)
	{
		StringTokenizer stok = new StringTokenizer(stAction, PATTERN_DELIMITER);
		int status=0;
		while (stok.hasMoreTokens() && status != -1)
		{
			int statTmp = performSingleAction(stok.nextToken(),waitForProcsToFinish);
			if (statTmp != STATUS_NOOP)
				status = statTmp;
		}
		return status;
	}
	/**
	 * Runs one action and returns its status. A waited launch gives the exit code; an unwaited
	 * launch, a passed version check or <noAction> gives 0. Failures, refusals and unrecognised
	 * text give -1, and a wait gives STATUS_NOOP.
	 */
	private int performSingleAction(String action, boolean waitForProcsToFinish)
	{
		int status=-1;
		// L A U N C H
		if (action.startsWith(ACTION_LAUNCH))	// Launch
		{
			action = action.substring(ACTION_LAUNCH.length()); // strip out the action type
			// Example: launch:<userDir>\bin\rmApp.exe,-SHUTDOWN with run path "." yields the array
			// [.\bin\rmApp.exe, -SHUTDOWN].
			StringTokenizer stok = new StringTokenizer(action, CHECKVERSION_DELIMITER);	// Commas delimit the command and its arguments

			String command=null;
			String saCmdAndArgs[] = new String[stok.countTokens()];
			int args=0;

			while (stok.hasMoreTokens())
			{
				String stTmp = stok.nextToken();
				stTmp = simpleSubstitute(stTmp, SUBST_RUN_PATH, stRunPath);
				saCmdAndArgs[args++] = stTmp;
			}

			String stMsg="Executing:";
			for (int i=0; i< saCmdAndArgs.length; i++)
				stMsg += " "+saCmdAndArgs[i];
			updateOutput(stMsg);

			try // to run shutdown cmd
			{
				// Each token is passed as a separate argument, with no shell parsing, and the
				// error stream is merged into standard output, so one read drains both.
				Process psShutdown = new ProcessBuilder(saCmdAndArgs).redirectErrorStream(true).start();

				if (waitForProcsToFinish)
				{
					// If we don't read from the launched app's stdout or stderr, it may never
					// exit on some platforms.
					InputStream is = psShutdown.getInputStream();
					int ch = -1;
					String stOutput = "";
					// Collects the whole output, byte by byte as chars, until the process closes
					// it.
					while ( ( ch = is.read() ) != -1)
						stOutput += (char) ch;

					updateOutput("---BEGIN Launched App Output---");
					updateOutput(stOutput);
					updateOutput("----END Launched App Output----");

					// The exit code becomes the status, which doUpdates turns into an OnErrorLevel
					// key.
					status = psShutdown.waitFor();
				}
				else
					status=0;

				updateOutput("Process exit status: "+status);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				status = -1;
			}
		}
		// C H E C K  V E R S I O N
		else if (action.startsWith(ACTION_CHECKVERSION))
		{
			action = action.substring(ACTION_CHECKVERSION.length()); // strip out the action type
			StringTokenizer stkMinVers = new StringTokenizer(action, CHECKVERSION_DELIMITER);	// Input format is file,string,number

			// Any token count other than three fails the check with -1.
			if (stkMinVers.countTokens() == 3)
			{
				String stVersionFileName = simpleSubstitute(stkMinVers.nextToken(), SUBST_RUN_PATH, stRunPath);
				String stSearchString = stkMinVers.nextToken();
				String stMinVersion = stkMinVers.nextToken();

				File flVersion = new File(stVersionFileName);

				if (flVersion.exists())
				{
					// If reading throws, the status keeps its initial -1.
					try
					{
						BufferedReader brIn = new BufferedReader( new InputStreamReader(new FileInputStream(flVersion)));

						// Look for the search string (e.g. version=)
						String stLine=null;
						String stAppVersion=null;
						// Keeps the text after the search string on the last matching line, so a
						// later line overrides an earlier one.
						while ((stLine = brIn.readLine()) != null)
						{
							if (stLine.startsWith(stSearchString))
								stAppVersion = stLine.substring(stSearchString.length());
						}

						if (stAppVersion != null)
						{
							VersionNumber vnApp = new VersionNumber(stAppVersion);
							VersionNumber vnMin = new VersionNumber(stMinVersion);

							System.out.println(vnApp.getVersionString() + " is "+VersionNumber.comparisonText(vnApp.compareTo(vnMin))+" "+vnMin.getVersionString());

							// Only a compareTo result of VERSION_LESS_THAN counts as older. Example:
							// found 3.0.0 against minimum 3.0.1 gives it, the chain stops before
							// the shutdown launch, and doUpdates records nothing for the section.
							if ( vnApp.compareTo(vnMin) == VersionNumber.VERSION_LESS_THAN) // The app is not upgraded enough to be shut down/started this way
							{
								updateOutput("The current app is only "+vnApp.getVersionString()+" but needs to be "+vnMin.getVersionString()+" to be able to shutdown/start-up.  Performing patch old way");		
								status = -1;
							}
							else
								status=0;
						}
						else
						{
							updateOutput("No version info found in "+stVersionFileName);
							status = -1;
						}
						brIn.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						updateOutput(ex.toString());
					}
				}
				else
				{
					updateOutput(stVersionFileName + " does not exist.  I am guessing the app isn't installed");	
					status = -1;
				}
			}
			else
				status=-1;
		}
		// W A I T 
		else if (action.startsWith(ACTION_WAIT))
		{
			// Simple wait that might make sense after launching an exe
			action = action.substring(ACTION_WAIT.length()); // strip out the action type
			try
			{
				// The value is in seconds
				int waitSecs = (new Integer(action)).intValue();
				// Seconds are converted to milliseconds, and the thread waits on this object's
				// monitor, which wait requires it to hold.
				synchronized (this)
				{
					try
					{
						// Wait that many seconds
						wait(waitSecs*1000);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (NumberFormatException nfex)
			{
				updateOutput("Invalid value for wait command");
			}
			// STATUS_NOOP is returned even for an invalid value, so a wait never changes the
			// chain's status.
			status = STATUS_NOOP;
		}
		else if (action.equals(ACTION_NONE))
			status=0;
		
		return status;
	}

	/**
	 * Case-insensitive test of whether needle is one whole |-separated name in hayStack. Example:
	 * loader.jar matches client.jar|loader.jar|rmapp.jar through the middle check, while jar alone
	 * matches nothing, because each check needs a delimiter or a string end on both sides. A null
	 * hayStack, as for a section without the key, never matches.
	 */
	private boolean patternMatch(String needle, String hayStack)
	{
		if (hayStack==null) return false;

		if (hayStack.toLowerCase().equals(needle.toLowerCase()))	// Exact match
			return true;

		if (hayStack.toLowerCase().startsWith(needle.toLowerCase()+PATTERN_DELIMITER))		// Match at beginning
			return true;
		if (hayStack.toLowerCase().endsWith(PATTERN_DELIMITER+needle.toLowerCase()))		// Match at end
			return true;
		if (hayStack.toLowerCase().indexOf(PATTERN_DELIMITER+needle.toLowerCase()+PATTERN_DELIMITER) != -1)	// In the middle
			return true;
		return false;
	}

	/**
	 * Reads every list file line, each of the form inJar!inEntry|outJar!outEntry|message, and
	 * records the jar names in the two sets, where duplicates collapse. Any error is printed, the
	 * list is closed, and the sets stay as filled so far.
	 */
	private void popJarTables()
	{
		String inputLine;
		BufferedReader listIn = null;
		try
		{
			// Read the list file
			listIn = new BufferedReader(
					new FileReader (mPatchListFile)
				);
			while ((inputLine = listIn.readLine()) != null) // read each line of list
			{
				// Parse list
				// listLine[0] == infile!infileentry
				// listLine[1] == outfile!outfileentry
				// listLine[2] == message
				// |
				StringTokenizer tok = new StringTokenizer(inputLine,PATTERN_DELIMITER);

				// A line with fewer than three fields makes nextToken throw
				// NoSuchElementException, which ends the whole read.
				String inPart = tok.nextToken();
				String outPart = tok.nextToken();
				String listMessage = tok.nextToken();

				updateOutput("Patch contains "+listMessage);

				// Separate in field
				StringTokenizer inTok = new StringTokenizer(inPart,"!");

				String inJar = inTok.nextToken();

				// Separate out field
				StringTokenizer outTok = new StringTokenizer(outPart,"!");

				String outJar = outTok.nextToken();

				mInJarHash.put(inJar,"true");
				mOutJarHash.put(outJar,"true");

			}
			listIn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeQuietly(listIn);
		}
	}

	/**
	 * Writes the new content of one installed jar. First come the list entries whose out jar
	 * equals outJarName, copied from their patch jars; then each entry of the installed jar in
	 * mJarDir whose name was not just written. Example: the line
	 * a.jar!X.class|client.jar!com/X.class|msg writes com/X.class from a.jar, and the old
	 * com/X.class is then skipped. Returns false, with the jar left incomplete, on any error.
	 */
	private boolean updateOutJar(JarOutputStream jos, String outJarName)
	{
		String inputLine;
		BufferedReader listIn = null;
		try
		{
			// Read the list file
			listIn = new BufferedReader(
					new FileReader (mPatchListFile)
				);
			while ((inputLine = listIn.readLine()) != null) // read each line of list
			{
				// Parse list
				// listLine[0] == infile!infileentry
				// listLine[1] == outfile!outfileentry
				// listLine[2] == message
				// |
				StringTokenizer tok = new StringTokenizer(inputLine,PATTERN_DELIMITER);

				String inPart = tok.nextToken();
				String outPart = tok.nextToken();
				String listMessage = tok.nextToken();

				// Separate in field
				StringTokenizer inTok = new StringTokenizer(inPart,"!");

				String inJar = inTok.nextToken();
				String inEntry = inTok.nextToken();

				// Separate out field
				StringTokenizer outTok = new StringTokenizer(outPart,"!");

				String outJar = outTok.nextToken();
				String outEntry = outTok.nextToken();

				// Exact, case-sensitive name comparison, unlike patternMatch.
				if (outJar.compareTo(outJarName) == 0)
				{
					// Update it
					if (!putJarEntry(jos,inJar,inEntry,outJar,outEntry,listMessage))
						throw new Exception("Could not put "+inPart+" into "+outPart);
				}
			}
			// Now copy all the entries in the jar and check against our
			// hash of already updated ones
			JarFile jar = new JarFile(mJarDir.getAbsolutePath() + File.separator + outJarName);
			Enumeration entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = (JarEntry) entries.nextElement();
				if (!mOutEntriesHash.containsKey(entry.getName()))
				{
					// Copy it to the jos
					InputStream entryStream = jar.getInputStream(entry);
					// Reuses the installed jar's original entry object, keeping its name and
					// metadata; its compressed size is cleared, as recompressing may change it.
					entry.setCompressedSize(-1);
					jos.putNextEntry(entry);
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = entryStream.read(buffer)) != -1)
					{
						jos.write(buffer,0,bytesRead);
					}
					entryStream.close();
				}
			}
			jar.close();
			listIn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeQuietly(listIn);
			return false;
		}
		return true;
	}

	/**
	 * Copies one entry from the patch jar inJar in the patch dir into jos under outEntryName. It
	 * records that name so updateOutJar will not also copy the installed jar's old entry of the
	 * same name. Returns false on any error, such as an entry missing from the patch jar.
	 */
	private boolean putJarEntry(JarOutputStream jos, String inJar, String inEntryName, String outJar, String outEntryName, String listMessage)
	{
		try
		{
			// Update a jar file with an infile...
			updateOutput("Updated "+listMessage);
			
			// Put this entry in our hash, so that we know
			// the entries that have already been added to the jar
			mOutEntriesHash.put(outEntryName,"true");

			JarFile jf  = new JarFile(mPatchDir.getAbsolutePath() + File.separator + inJar);
			JarEntry je = new JarEntry(inEntryName);

			jos.putNextEntry(new JarEntry(outEntryName));

			InputStream jis = jf.getInputStream(je);

			byte[] buffer = new byte[1024];
			int bytesRead;

			while ((bytesRead = jis.read(buffer)) != -1)
			{
				jos.write(buffer,0,bytesRead);
			}

			jis.close();
			jf.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Closes a list reader that an error left open; a null reader or a failed close is ignored.
	 */
	private static void closeQuietly(BufferedReader reader)
	{
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * After this call, updateOutput writes to the given area instead of stdout.
	 */
	public void registerOutArea(JTextArea outArea)
	{
		mOutArea = outArea;
		mUseTextArea = true;
	}

	/**
	 * Shows a message on the text area or stdout and writes it to outbox/update.log; the first
	 * message of a run truncates the log and later ones append. Only an immediate repeat is
	 * dropped: A, A, B logs A and B, but A, B, A logs all three.
	 */
	public void updateOutput(String message)
	{
		if (message.equals(stLastUpdateMessage))	// Duplicate, don't bother saving
			return;

		if (mUseTextArea)
		{
			mOutArea.append(message + "\n");
			// Moves the caret to the end so the area scrolls to the newest line.
			mOutArea.setCaretPosition(mOutArea.getText().length());
		}
		else
			System.out.println(message);

		// Log this as well
		try
		{
			FileWriter lastRun=null;
			if (stLastUpdateMessage==null)	// First time we are saving anything
				lastRun = new FileWriter(stRunPath + File.separator + OUTBOX_NAME + File.separator + "update.log");	// Start new file
			else
				lastRun = new FileWriter(stRunPath + File.separator + OUTBOX_NAME + File.separator + "update.log",true);	// Append

			lastRun.write(message+"\r\n");
			lastRun.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Save this off, so that we can check to see if we would otherwise log a duplicate message
		stLastUpdateMessage=message;
	}
	
	/**
	 * Replace out jar files with new ones from patch dir
	 */
	private boolean replaceJarFile(String filename)
	{
		// Three steps in order: delete an existing backup with the same stamp, rename the
		// installed jar to the backup name, then rename the rebuilt jar from the patch dir into
		// place. Each step runs only if the previous one succeeded, so a failure leaves the later
		// steps undone; when the last one fails, the backup is renamed back to the installed name.
		File tempFile = new File(mPatchDir.getAbsolutePath()+File.separator+filename);
		String backupFileName = mJarDir.getAbsolutePath()+File.separator+filename+stBackupExt;
		String outFileName = mJarDir.getAbsolutePath()+File.separator+filename;

		File backupFile = new File(backupFileName);
		File outFile = new File(outFileName);

		boolean success=true;

		// Remove old backup (if any) and backup current version of file

		if (new File(backupFileName).exists())
		{
			updateOutput("Removing old backup of "+filename);
			success = backupFile.delete();
		}

		if (success)
		{
			updateOutput("Backing up most recent "+filename);
			success = outFile.renameTo(new File(backupFileName));
		}

		if (success)
		{
			// Now copy the new file into place
			updateOutput("Putting new "+filename+" in place");
			success = tempFile.renameTo(new File(outFileName));
			if (!success)	// Put the installed jar back
				backupFile.renameTo(outFile);
		}

		if (success)
		{
			updateOutput(filename+" successfully updated");
			// Only fully swapped jars are recorded, so rollBack restores just those.
			htSuccessfullyCopiedFiles.put(new File(outFileName), new File(backupFileName));
		}
		else
			updateOutput("Problems updating "+filename+". Either you do not have permission to update the existing file, or it is in use.");
		return success;
	}

	/**
	 * Use patch to patch bin files with new ones from patch dir
	 */
	private boolean patchBinFile(String patchFileName)
	{
		updateOutput("Launching RTPatch for "+patchFileName);

		try{
		Process patchProc = Runtime.getRuntime().
				exec("bin" + File.separator + "patch bin patch" + File.separator + patchFileName);

		BufferedReader br = new BufferedReader( new InputStreamReader(patchProc.getInputStream()) );
		String inputLine;
		boolean showOutput=false;

		// Only show the output if there's a blank line in the
		// stream from the patch program.  This may represent
		// an error
		while ((inputLine = br.readLine()) != null)
		{
			// Output is echoed from the first blank line on; everything before it is read and
			// dropped.
			if (inputLine.compareTo("") == 0)
				showOutput = true;
			if (showOutput)
				updateOutput(inputLine);
		}

		patchProc.waitFor();
		int patchExitValue = patchProc.exitValue();

		System.out.println("Exit value: "+patchExitValue);
		// Either exit value leads to true, so the .rtp file gets deleted; false comes only from an
		// exception.
		if (patchExitValue == 0)
			return true;
		else // A patch error is not treated as a failure
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the named file from the patch dir and returns File.delete's result, which is false
	 * for a missing file.
	 */
	private boolean deletePatchFile(String filename)
	{
		boolean delStatus;
		System.out.println("Cleaning up "+filename);
		delStatus = new File(mPatchDir.getAbsolutePath() + File.separator + filename).delete();
		return delStatus;
	}

	/**
	 * Replaces every occurrence of stBefore in stOrig with stAfter, rescanning from the start
	 * after each replacement; a null stAfter counts as empty. Example: <userDir>/bin/loader with
	 * stAfter /opt/app gives /opt/app/bin/loader.
	 */
	public static String simpleSubstitute(String stOrig, String stBefore, String stAfter)
	{
		if (stAfter == null)
			stAfter = "";
		String stTmp = stOrig;
		int index = -1;
		while ( (index = stTmp.indexOf(stBefore)) != -1)
		{
			String stStart = stTmp.substring(0, index);
			String stEnd = stTmp.substring(index+stBefore.length());
			stTmp = stStart + stAfter + stEnd;
		}
		return stTmp;
	}

	/**
	 * Fills in the application sections for the detected OS, then stamps the current version. On
	 * each OS the report viewer section gets a jar pattern, a shutdown chain that starts with a
	 * minimum version check, and restart chains under OnErrorLevel0 to 3. Only Windows also gets
	 * the scheduler section, matched by .rtp name. Example: a shutdown exit code of 2 selects the
	 * OnErrorLevel2 chain of launch, wait 10 seconds, launch.
	 */
	private void createIniDefaults()
	{

		if (isWin)
		{
			iniUpdater.set(SECTION_REPORT_VIEWER, JAR_PATTERN_INI_KEY_NAME, "client.jar|loader.jar|rmapp.jar");
			iniUpdater.set(SECTION_REPORT_VIEWER, SHUTDOWN_APP_INI_KEY_NAME, ACTION_CHECKVERSION+SUBST_RUN_PATH+"\\reptman.ini"+CHECKVERSION_DELIMITER+"version="+CHECKVERSION_DELIMITER+"3.0.1"+PATTERN_DELIMITER+ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\rmApp.exe"+CHECKVERSION_DELIMITER+"-SHUTDOWN");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"0", "<none>");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"1", ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\loader.exe");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"2", ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\rmApp.exe"+PATTERN_DELIMITER+ACTION_WAIT+"10"+PATTERN_DELIMITER+ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\loader.exe");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"3", ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\rmApp.exe");

			iniUpdater.set(SECTION_SCHEDULER, RT_PATTERN_INI_KEY_NAME, "scheduler.rtp");
			iniUpdater.set(SECTION_SCHEDULER, SHUTDOWN_APP_INI_KEY_NAME, ACTION_CHECKVERSION+SUBST_RUN_PATH+"\\bin\\pmsched.ini"+CHECKVERSION_DELIMITER+"Version="+CHECKVERSION_DELIMITER+"1.0.1.3"+PATTERN_DELIMITER+ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\scheduler.exe"+CHECKVERSION_DELIMITER+"-k"+PATTERN_DELIMITER+ACTION_WAIT+"5");
			iniUpdater.set(SECTION_SCHEDULER, ERROR_LEVEL_INI_KEY_NAME+"0", ACTION_LAUNCH+SUBST_RUN_PATH+"\\bin\\scheduler.exe");
			iniUpdater.set(SECTION_SCHEDULER, ERROR_LEVEL_INI_KEY_NAME+"1", "<none>");
		}
		else if (isMac)
		{
			iniUpdater.set(SECTION_REPORT_VIEWER, JAR_PATTERN_INI_KEY_NAME, "client.jar|loader.jar|rmapp.jar");
			iniUpdater.set(SECTION_REPORT_VIEWER, SHUTDOWN_APP_INI_KEY_NAME, ACTION_CHECKVERSION+SUBST_RUN_PATH+"/reptman.ini"+CHECKVERSION_DELIMITER+"Version="+CHECKVERSION_DELIMITER+"3.0.1"+PATTERN_DELIMITER+ACTION_LAUNCH+"java"+CHECKVERSION_DELIMITER+"-cp"+CHECKVERSION_DELIMITER+SUBST_RUN_PATH+"/lib/rmApp.jar:"+SUBST_RUN_PATH+"/lib/client.jar"+CHECKVERSION_DELIMITER+"rmApp"+CHECKVERSION_DELIMITER+"-SHUTDOWN"+PATTERN_DELIMITER+ACTION_WAIT+"5");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"0", "<none>");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"1", ACTION_LAUNCH+"open"+CHECKVERSION_DELIMITER+SUBST_RUN_PATH+"/bin/loader.app");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"2", ACTION_LAUNCH+"open"+CHECKVERSION_DELIMITER+SUBST_RUN_PATH+"/bin/rmApp.app"+PATTERN_DELIMITER+ACTION_WAIT+"10"+PATTERN_DELIMITER+ACTION_LAUNCH+"open"+CHECKVERSION_DELIMITER+SUBST_RUN_PATH+"/bin/loader.app");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"3", ACTION_LAUNCH+"open"+CHECKVERSION_DELIMITER+SUBST_RUN_PATH+"/bin/rmApp.app");
		}
		else if (isNix)
		{
			iniUpdater.set(SECTION_REPORT_VIEWER, JAR_PATTERN_INI_KEY_NAME, "client.jar|loader.jar|rmapp.jar");
			iniUpdater.set(SECTION_REPORT_VIEWER, SHUTDOWN_APP_INI_KEY_NAME, ACTION_CHECKVERSION+SUBST_RUN_PATH+"/reptman.ini"+CHECKVERSION_DELIMITER+"Version="+CHECKVERSION_DELIMITER+"3.0.1"+PATTERN_DELIMITER+ACTION_LAUNCH+SUBST_RUN_PATH+"/bin/rmApp"+CHECKVERSION_DELIMITER+"-SHUTDOWN"+PATTERN_DELIMITER+ACTION_WAIT+"5");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"0", "<none>");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"1", ACTION_LAUNCH+SUBST_RUN_PATH+"/bin/loader");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"2", ACTION_LAUNCH+SUBST_RUN_PATH+"/bin/rmApp"+PATTERN_DELIMITER+ACTION_WAIT+"10"+PATTERN_DELIMITER+ACTION_LAUNCH+SUBST_RUN_PATH+"/bin/loader");
			iniUpdater.set(SECTION_REPORT_VIEWER, ERROR_LEVEL_INI_KEY_NAME+"3", ACTION_LAUNCH+SUBST_RUN_PATH+"/bin/rmApp");
		}

		iniUpdater.set(MAIN_INI_SECTION_NAME, "Version", UpdateFrame.VERSION);
	}

	/**
	 * Restore the backups of all successfully replaced files.  This is necessary when
	 * replacing a later file fails
	 */
	private void rollBack()
	{
		// For each replaced jar, the new file is first renamed to <backup>-ROLLED, then the backup
		// is renamed back to the original name; if the first rename fails, that is logged and the
		// restore is still tried. Example: client.jar becomes client.jar-<stamp>-ROLLED, and
		// client.jar-<stamp> becomes client.jar again.
		Enumeration enumCopiedFiles = htSuccessfullyCopiedFiles.keys();
		while (enumCopiedFiles.hasMoreElements())
		{
			File flNewFile = (File) enumCopiedFiles.nextElement();
			File flBackupFile = (File) htSuccessfullyCopiedFiles.get(flNewFile);
			if (flNewFile.renameTo(new File(flBackupFile.getAbsolutePath()+stRolledExt)) == false)
				updateOutput("Could not make pre-rollback copy of updated file. (Disk space?). Going to continue anyway");
			else
				updateOutput("Made a copy of "+flNewFile.getName()+" before rolling back");

			if (flBackupFile.renameTo(flNewFile) == false)
				updateOutput("Problem rolling back to the original "+flNewFile.getName()+". (File in use between starting patch and now?)");
			else
				updateOutput("File: "+flNewFile.getName()+" successfully rolled back");
		}
	}
}
