import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Base for callouts that run partner scripts. A script runs only if its partner and file name
 * appear in the allowedScripts list loaded by the constructor.
 */
public abstract class ScriptCallout extends Callout
{
	/**
	 * Cached after the first load, so the properties file is read once per JVM. It stays null
	 * while the file cannot be opened, so each lookup retries the open.
	 */
	private static Properties constants = null;
	/**
	 * Static and set by each constructor, so all instances share one value: ".cmd" on Windows,
	 * otherwise empty.
	 */
	protected static String fileExt = "";
	protected static final String OS_NAME = System.getProperty("os.name");

	private Vector allowedScripts = new Vector();
	
	protected File[] scriptLoc;


	public ScriptCallout()
		{
			super();

			debug("ScriptCallout constructor");

			// Make sure calloutLog file is trimmed appropriately
			debug("  About to call trimCalloutLog");
			// Runs before the allowed-script list is loaded, so the log is rotated even if that
			// list is missing.
			trimCalloutLog();
			debug("  Returned from trimCalloutLog");			

			// set file extension to appropriate bindings
			// Windows uses .cmd by default. 
			// all others use no extension

			if ( OS_NAME.indexOf("Windows") != -1)
				fileExt = ".cmd";

			loadAllowedScripts();
			
		}

	
	/**
	 * Exact, case-sensitive match on both fields with a linear scan. Duplicate entries are
	 * harmless.
	 */
	public boolean allowScript( String partner,
								String script )
		{
			debug( "Checking to see if " + partner + " script " + script + " is allowed to run");
			Enumeration allowed = allowedScripts.elements();
			while( allowed.hasMoreElements() )
				{
					PartnerScript permittedScript = (PartnerScript) allowed.nextElement();
					if( partner.equals( permittedScript.partner ) &&
						script.equals( permittedScript.script ) )
						{
							debug( "  " + partner + " script " + script + " is allowed to run");
							return true;
						}
				}

			debug( "  " + partner + " script " + script + " is not allowed to run");
			return false;
		}

	public static void debug(String message)
		{
			// A missing key gives "", so debugging stays off. Each call then also prints a
			// not-found message to stderr.
			if (getConstant("DEBUGCALLOUTS").equals("true"))
				{
					System.out.println(message);
					System.out.flush();
				}

			return;
		}


	/**
	 * Never returns null. A missing file or key gives "", so callers parsing numbers get a
	 * NumberFormatException and fall back to their defaults.
	 */
	protected static String getConstant( String s )
		{
			Properties mypropfile = getConstants();
			if ( mypropfile == null )
				return "";

			String retVal = mypropfile.getProperty( s );
			if ( retVal == null )
				{
					System.err.println( "Could not find " + s + " in property file." );
					return "";
				}

			return retVal;
		}	


	private static Properties getConstants()
		{
			FileInputStream propFileStream;

			// If the constants are already set up, they should be in
			// constants, so just return that.		
			if (constants != null)
				return constants;
			
			try 
				{
					propFileStream = new FileInputStream ( new File( getRemoteSupportConfigDir() + File.separator + "ISEEConstants.properties" ) );
				}			
			catch ( FileNotFoundException e )
				{
					System.err.println( "Unable to find ISEEConstants.properties: " + e.getMessage() );
					return null;
				}

         	constants = new Properties();	

			try 
				{
					constants.load( propFileStream );

				}
			catch ( IOException e )
				{
					System.err.println("Unable to load ISEEConstants.properties.  Major problem" + e.getMessage());
					return null;
				}

         	return constants;
		}							
	

	/**
	 * Windows resolves to motRoot/../RemoteSupport/config; other systems resolve to
	 * motRoot/RemoteSupport/config.
	 */
	protected static String getRemoteSupportConfigDir()
		{
			// Under windows, enclosed callouts will be installed
			// in <motRoot>/../RemoteSupport
			if ( OS_NAME.indexOf("Windows") != -1)
				return motRoot + File.separator + ".." + 
					File.separator + "RemoteSupport" + File.separator + "config";
			
			// Under unix RemoteSupport is put in <motRoot>.
			else
				return motRoot + File.separator + "RemoteSupport" + 
					File.separator + "config";	
		}

	/**
	 * Returns one entry per name under the contrib directory, each with "config" appended. Off
	 * Windows, one extra last slot holds RemoteSupport/config. If the listing fails, the array is
	 * empty on Windows and holds only that last entry elsewhere.
	 */
	protected File[] getScriptLocs()
		{
			// Build an array that contains all the script locations.
			debug("  In getScriptLocs()");

			String contribString = "";

			debug("    OS_NAME is " + OS_NAME);

			if ( OS_NAME.indexOf("Windows") == -1)
				{
					debug("     OS_NAME does not contain \"Windows\".  Setting contrib string to \"contrib\"");
					contribString = "contrib";
				}
			// Windows keeps the enclosed dir one layer higher
			else
				{
					debug("     OS_NAME contains \"Windows\".  Setting contrib string to \"..\"");
					contribString = "..";
				}
				
			//add all the dirs in the /contrib
			debug("    building file object for " + motRoot + File.separator + contribString);
			File contribDir = new File( motRoot + File.separator + contribString );
			debug("    done.  Getting listing of this directory...");
			
			String[] contribLocs = contribDir.list();
		
			int pos = 0;

			if ( contribLocs != null)
				pos = contribLocs.length;
		
			File[] returnVal = null;

			// If we are running on a unix box, the returnVal must
			// have room for an extra element,
			// since we want to add the RemoteSupport/config
			// directory location to it.
			if ( OS_NAME.indexOf("Windows") == -1)
				{
					debug("    done getting list.  Creating file array of length " + 
						  (pos + 1) );
					// The extra slot is filled after the loop, at index pos.
					returnVal = new File[ pos + 1 ];

					debug("    done creating file array.  Going to walk array to fill with partner config dirs");
				}
			else
				{
					debug("    done getting list.  Creating file array of length " +
						  pos );
					returnVal = new File[ pos ];

					debug("    done creating file array.  Going to walk array to fill with partner config dirs");
				}

			for ( int i = 0; i < pos; i++)
				{
					debug("    Filling array with ..." + "<contribString>" + File.separator + contribLocs[i] );
					returnVal[i] = new File( contribDir.getAbsolutePath() + File.separator + 
											 contribLocs[i] + File.separator + "config" );
				}
			
			// Under Windows, the scripts are right up against the bundled
			// enclosed callouts, so we are done.  For other OS's we need
			// to add the RemoteSupport/config directory to this array
			// now
			if ( OS_NAME.indexOf("Windows") == -1)
				{
					debug("    Adding RemoteSupport/config directory as last element of scriptLocs array");
					returnVal[returnVal.length - 1] = new File( getRemoteSupportConfigDir() );
				}

			return returnVal;
		}

	
	protected static String getTmpDir()
		{
			return motRoot + File.separator + "tmp";
		}

	/**
	 * Each line has the form "partner,script". It is split at the first comma and both sides are
	 * trimmed. Lines without a comma are skipped. A read error ends the load and keeps the entries
	 * read so far.
	 */
	private void loadAllowedScripts()
		{	
			String filename = getRemoteSupportConfigDir() + File.separator + "allowedScripts";
			FileInputStream fileIn;

			debug("Attempting to load the list of allowed scripts");
			
			try
				{
					fileIn = new FileInputStream( filename );
				}
			catch ( FileNotFoundException e )
				{
					System.err.println( "Unable to find allowedScripts: " + e.getMessage() );
					return ;	
				}
			
			String line;
			InputStreamReader fileInReader = new InputStreamReader( fileIn );
			BufferedReader fileInReaderBuff = new BufferedReader( fileInReader );

			debug("  Loading the list of allowed scripts");
			do
				{
					try
						{
							line = fileInReaderBuff.readLine();
						}
					catch ( IOException e )
						{
							System.err.println( "Error reading allowedScripts file: " + e.getMessage() );
							line = null;
						}

					// If we have a line read in, then put it on this store if it is
					// in the right format.
					if( line != null )
						{
							int commaPos = line.indexOf( ',' );
							if( commaPos == -1 )
								{
									System.err.println( "Invalid format (no comma) for line: " + line );
									// In a do-while, continue jumps to the loop test. The line is
									// non-null here, so reading goes on with the next line.
									continue;
								}

							String partner = line.substring( 0, commaPos );
							if( partner != null )
								partner = partner.trim();
							String script = line.substring( commaPos + 1 );
							if( script != null )
								script = script.trim();

							PartnerScript permittedScript = new PartnerScript( partner, script );
							debug("  " + partner + " script " + script + " will be allowed to run when called");
							allowedScripts.addElement( permittedScript );
						}
				}
			while( line != null );

			return ;
		}

	
	// Replaces every occurrence of oldText with newText in the
	// given file and writes the result back to that file.
	protected static void modifyFileText( String pathToFile,
										  String oldText,
										  String newText )
		throws IOException, FileNotFoundException
		{
			debug("In modifyFileText");

			// An empty oldText would match at every index. Returning here leaves the file
			// untouched.
			if( oldText.length() == 0 )
				{
					debug("  No text specified to change...exiting");
					return;
				}

			// get a handle to a file object that we want to modify.
			debug("  creating file object to represent " + pathToFile);
			FileInputStream fIn = new FileInputStream(pathToFile);
			debug("  done creating file object.");

			byte[] fileData;
			
			// allocate a byte array to hold the file contents
			fileData = new byte[fIn.available()];
			
			// read in the entire file.
			debug("  reading in file...");			
			fIn.read(fileData);
			debug("  done reading in file");			

			// turn fileData into a string
			String allFile = new String(fileData);
			
			debug("  closing input stream");			
			fIn.close();
			
			// walk allFile and make a substitution 
			// every time we find one of the old Strings.
			int foundPos = allFile.indexOf( oldText, 0 );
			debug("  walking file contents to switch instance of text");			
			while( foundPos != -1 )
				{
					debug("    Found one instance of " + oldText + " at position " + foundPos);
					allFile = allFile.substring( 0, foundPos ) +
						newText +
						allFile.substring( foundPos + oldText.length(), allFile.length() );
					debug("    Stored modified file text in memory");			

					// Searching resumes after the inserted text, so a newText that contains
					// oldText is not matched again. Example: oldText "a", newText "aa", file "a"
					// gives "aa", and the next search starts at 2, so the loop ends.
					foundPos = allFile.indexOf( oldText, foundPos + newText.length() );
				}
		
			// Now write back out to that File
			debug("  Creating output stream to store file");			
			FileOutputStream fOut = new FileOutputStream ( pathToFile );
			debug("  Writing file to disk.");			
			fOut.write(allFile.getBytes());
		
			debug("  finished writing to disk...flushing stream");			
			fOut.flush();
			debug("  finished flushing stream...closing stream");					
			fOut.close();
			debug("  stream is closed.  Returning.");					
		}


	protected int runScript( String cmd ) throws Exception
		{
			return runScript( cmd, true);
		}


	// Runs the script if it is in the list of allowed scripts.  When
	// waitForExit is set, waits up to PARTNERSCRIPTTIMEOUT milliseconds
	// for it to finish.
	protected int runScript( String cmd,
							 boolean waitForExit )
		throws Exception
		{
			debug("In ScriptCallout:runScript");

			File theScript = new File( cmd );
			// The partner is the name of the script's grandparent directory, so
			// /x/partnerA/bin/run gives partner "partnerA". The path needs two parent levels, or
			// new File(null) throws a NullPointerException.
			File modDir = new File( theScript.getParent() );
			File partnerDir = new File( modDir.getParent() );
			String partner = partnerDir.getName();
			String scriptName = theScript.getName();

			debug("  Setting up to run " + partner + " script " + scriptName);

			String[] execString = null;


			// Both branches pass motRoot to the script as its last argument.
			if ( OS_NAME.indexOf("Windows") != -1 )
				{
					// For Windows, we will just call it
					execString = new String[] {"cmd", "/c", cmd, motRoot };

				}

			// All other systems run the script through the configured shell
			else
				{

					String shellFile = getConstant( "SHELLFILE" );

					// check if it exists
					File shell = new File( shellFile );
					if ( shell.exists() )
						{
							execString = new String[] { shellFile, cmd, motRoot };
						}
					else
						{
							System.err.println( "Unable to find UNIX shell interpreter: " + shellFile );
							System.err.println( "  Not attempting to run any bundled shell scripts." );

							// Returns -1 when the shell is missing, before checking whether the
							// script exists or is allowed.
							return -1;
						}

				}
					


			
			debug("  Checking that script file exists");
			
			if ( theScript.exists() )
				{
					System.out.println("  Attempting to run: " + cmd );

					// Checked only after the file exists, so a missing script returns -1 without
					// any allow-list message.
					if( allowScript( partner, scriptName ) == false )
						{
							System.err.println( partner + " script " + scriptName +
												" is not in the list of allowed scripts." );
							return -1;
						}

					Process p = null;
					
					debug("  Launching script " + cmd);
					// Nothing reads the script's output: discard it, so that a full pipe can't stall the script
					p = new ProcessBuilder( execString ).redirectOutput( ProcessBuilder.Redirect.DISCARD )
						.redirectError( ProcessBuilder.Redirect.DISCARD ).start();
					
					int retValue = 0;
					
					if( waitForExit )
						{
							int timeDelta = 0;
							// Used when PARTNERSCRIPTTIMEOUT is missing or not an integer.
							Integer timeoutValue = new Integer( 30000 );

							// It is possible that the timeout value in the config
							// file could be malformed...run a try/catch around
							// it
							try
								{
									timeoutValue = new Integer( getConstant( "PARTNERSCRIPTTIMEOUT" ) );
								}
							catch ( NumberFormatException e )
								{
									System.err.println( "Unable to get PARTNERSCRIPTTIMEOUT from config file.  " +
														"Defaulting to " + timeoutValue + " miliseconds");
								}

							
							
							// We will only check if the process is complete for timeout value
							while( timeDelta < timeoutValue.intValue() )
								{
									try 
										{
											// If no exception is thrown, then
											// the process has exited.
											retValue = p.exitValue();

											System.out.println("  " + cmd + 
															   " completed...Exit code was " +
															   retValue	 );
											
											// Assume we are done.
											return retValue;

										}
									catch ( IllegalThreadStateException e )
										{
											// sleep for a very short period
											// of time.
											Thread.sleep( 100 );

											// increment the timeDelta
											timeDelta += 100;
										}
								}

							// If we got here, then we timed out (which happens
							// when the loop falls through above into this section.
							System.err.println( "  " + cmd + " exceeded the script timeout of " +
												timeoutValue.intValue() + " miliseconds." );

							// Destroy the running process
							p.destroy();
							
							System.err.println ( "  " + cmd + " was forcibly destroyed." );

							// set the return value to -1.
							return -1;

						 }
					
					// we will not block and wait for the exit
					// of this script.
					else
						{
							// we are going to check if it has already exited here
							try 
								{
									// If no exception is thrown, then
									// the process has exited.
									retValue = p.exitValue();

									System.out.println("  " + cmd + 
													   " completed...Exit code was " +
													   retValue	 );
												
								}
							catch ( IllegalThreadStateException e )
								{
									// Since it has not exited, just return 0
									return 0;
								}

							// Return the retValue.  If we get here, an exit value must have
							// been found...return it.
							return retValue;
							
						}
				}
			else
				{
					debug("  " + cmd + " does not exist");
					return -1;
				}
		}

	
	protected void trimCalloutLog()
		{
			debug("In trimCalloutLog");

			// build String for all trailing error messages of this funciton
			String errorPrefix = "Trimming callout logfile: ";


			// first, let's build the file name
			debug("  Creating new calloutLogFile Object");			
			// With CALLOUTLOGFILE missing, the name resolves to the log directory itself.
			File calloutLogFile = new File( motRoot + File.separator + "log" + File.separator + 
											getConstant("CALLOUTLOGFILE") );
			debug("  Done creating new calloutLogFileObject");			

			// store the original path to the log file
			String absPath = calloutLogFile.getAbsolutePath();

			// get the constant which tells us the max size to allow it to grow to.
			Long maxLogSize = new Long( -1 );

			// flag which tells us if we had trouble resolving from the config file
			// and need to use a default
			boolean usedDefaultMaxLogSize = false;

			// In case the entry in the constants file is malformed, use a try/catch block
			// here.  The default that we will automatically populate maxLogSize with
			// in the catch(), will only be used in the event that it wasn't in the config
			// file.
			try
				{
					debug("  Getting maximum callout log file size");			
					// If we can't retrieve a number, then just use the default value
					maxLogSize = new Long( getConstant( "MAXLOGFILESIZE" ) );
					
					debug("  Maximum callout log file size is " + maxLogSize);			
				}
			catch ( NumberFormatException e)
				{
					// 100000 bytes is used when MAXLOGFILESIZE is missing or not a number.
					maxLogSize = new Long( 100000 );
					usedDefaultMaxLogSize = true;
					debug("  Caught NumberFormatException when determining log file size.  Using default of " + maxLogSize);			
				}


			// next, we will get the maximum size that we will allow this log file to grow to ...in bytes
			long byteMaximumLength = maxLogSize.longValue();

			long currentLogFileSize = -1;

			// We have to protect file-system calls here, because they
			// can be denied for security reasons
			try {
				debug("  Determining length of current Log File");			
				// File.length() returns 0 for a missing file, so nothing is trimmed in that case.
				currentLogFileSize = calloutLogFile.length();
				debug("  Length of current Log File is " + currentLogFileSize);			
			}
			catch ( SecurityException e)
				{
					// Without the ability to view the file square in the
					// face this will have to fail.
					System.err.println( errorPrefix +
										"Unable to determine current size of callout log file" );
					return;
				}


			// Strictly greater: a log of exactly the maximum size is kept.
			if ( currentLogFileSize > byteMaximumLength )
				{
					if( usedDefaultMaxLogSize == true )
						{
							System.err.println( "WARNING:  Could not read max logfile size from config file." );
							System.err.println( "          Trimming log file because it exceeded the default " );
							System.err.println( "          maximum file size of " + maxLogSize + " bytes." );
						}
					else
						{
							System.out.println( "Trimming logfile because it has exceeded " + maxLogSize + " bytes" );
						}

					try 
						{ 
							debug("  Renaming log file");										
							// Only one old generation is kept. An earlier ".1" file is
							// overwritten, and no new log file is created here.
							Files.move( calloutLogFile.toPath(), new File(absPath + ".1").toPath(),
										StandardCopyOption.REPLACE_EXISTING );
							debug("  Done renaming log file");										
						}
					catch ( SecurityException | IOException e )
						{
							System.err.println( errorPrefix +
												"Logfile has exceeded " +
												byteMaximumLength +
												"bytes, but error was encountered renaming it: " +
												e.getMessage() );
						}
				}
		}


	/**
	 * Non-static inner class, so each instance holds a reference to its ScriptCallout.
	 */
	private class PartnerScript
	{
		public String partner;
		public String script;
		public PartnerScript( String partner, String script )
			{
				this.partner = partner;
				this.script = script;
			}
	} // end of class
}
