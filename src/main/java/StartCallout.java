import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/** Class used to perform site-specific customizations during Motive startup
  *
  * The startup script will call into the doCallout method of this class
  * during its configuration of Motive. This allows the pre-seeding of
  * Motive's preferences, including the entitlement data of this host.
  *
  */
public class StartCallout extends ScriptCallout
{


    /** Performs the actual callout
    * 
    *  The callout returns 66 once the preferences have been set,
    *  or 0 if the client could not be set up.
    *
    *   In this callout, since we do not prompt the user for values, we 
    *    only set preferences.
    
    * @return An integer indicating whether the callout was sucessful
    * @throws Exception as declared by the callout interface
    */
    public int doCallout() throws Exception
    {
        debug("In StartCallout:doCallout()");
        try {
	    setUpClient();
	    // Both flags are OR-ed into one result. Any exception from setUpClient falls through to
	    // CALL_NO instead.
	    return CALL_ACTION | CALL_RELOAD;
            
	}
	catch (Exception e) {
	    // Display an error message to the user describing what
	    // may have happend and return 0
	    System.err.println("Unable to set up the client: "+e.getMessage());
	}
	return CALL_NO;	
    } // doCallout



    /** Generates an authentication string
     *
     * @param authStr The string to generate authentication information
     * @return An MD5 hashed authentication string 
     */      
    private String generateAuthStr(String authStr)
    {
      // On any other OS the result is an empty string, and that empty value is still stored as the
      // agent auth string.
      if (OS_NAME.indexOf("HP-UX") == -1 && OS_NAME.indexOf("Windows") == -1 && OS_NAME.indexOf("Linux") == -1  && OS_NAME.indexOf("SunOS") == -1) {
	 debug(" This is not windows, HPUX, Linux or Solaris Operating System");
         return (""); 
      }
	String am = "";
	String md5hs = "";
	byte[] authBytes;
	authBytes = authStr.getBytes();
	BASE64Encoder encoder = new BASE64Encoder();
	String encoded = encoder.encodeBuffer(authBytes);
	// strip the line breaks added by the encoder
	StringTokenizer toker = new StringTokenizer (encoded);
	while (toker.hasMoreTokens ()) {
	    am += toker.nextToken ();
	}		
	MessageDigest md5;
	// The digest covers the Base64 text of "user:password" with its line breaks removed, not the
	// raw bytes.
	authBytes = am.getBytes();
	
	try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update (authBytes);
            byte[] digest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
            {
			// Adding 0x100 forces a three-digit hex string, and substring(1) keeps the last two,
			// so every byte gives exactly two digits. For example, 0x0a gives 266, which is "10a",
			// which becomes "0a". The & 0xff maps negative bytes into 0..255 first.
			hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

	    // Windows and Linux get the byte-swapped form, while HP-UX and SunOS get the plain hex.
	    // The two results differ for the same input.
	    if (OS_NAME.indexOf("Windows") != -1 || OS_NAME.indexOf("Linux") != -1) {
			md5hs = generateWindowsAuthStr(hexString.toString());
	    } else if (OS_NAME.indexOf("HP-UX") != -1 || OS_NAME.indexOf("SunOS") != -1) {
			md5hs = hexString.toString();
	    }
         }
	catch (NoSuchAlgorithmException nsae)
        {
            // If MD5 is unavailable, the empty initial value of md5hs is returned.
            debug("Caught exception: " + nsae);
        }
	return md5hs;

    }


    /** Swaps the byte order within each 4-byte group of the md5 hash value
     *
     * @param hash md5 hash value
     * @return Swapped md5 hash value
     */
    private String generateWindowsAuthStr(String hash)
    {
	    StringBuffer buf = new StringBuffer();
	    // The hash length must be a multiple of 8, or substring throws. An MD5 hex string is
	    // always 32 characters, giving four groups.
	    for ( int i = 0; i < hash.length(); i += 8 ) {
		    String arr = hash.substring( i, i + 8 );
		    // Each 8-digit group is emitted in reverse pairs, so "12345678" becomes "78563412".
		    for ( int j = 6; j >= 0; j -= 2 ) {
			buf = buf.append( arr.substring( j, j + 2 ) ) ;
		    }
	    }	        
	    return (buf.toString());

    }

    /** Retrieves the names and IP addresses of the local machine
     *
     * @return The host names and IP addresses of the local machine
     */
    public Vector getLocalHostInfo()
    {
        debug("In StartCallout:getLocalHostname()");
        InetAddress addr; 
        debug(" Retrieving client's host name");
        String hostName = "";
        String hostIP = "";
        String hostDomain = "";
	Vector vecDets = new Vector();


        //  Try retrieving the host name and ip address using the Java API
        try{
          // The vector is filled in this order: full host name, short name, every resolved
          // address, then the loopback address. On an exception, whatever was added before the
          // failure is returned.
          addr = InetAddress.getLocalHost();
          debug("  Successfully created Inet address for localhost");
          hostName = addr.getHostName();
          debug("  Retrieved hostname of: " + hostName);
	  /* adding the client's hostname*/
	  vecDets.addElement(hostName);

          // construct non-qualified hostname
          int firstDot = hostName.indexOf(".");
          if (firstDot != -1) {
            // "host.domain" gives "host". A name starting with a dot gives an empty short name,
            // which is skipped.
            String nonQualifiedHostName = hostName.substring(0,firstDot);
            if (!nonQualifiedHostName.equals("")){
              debug("  Retrieved non-qualified hostname of: " + nonQualifiedHostName);
	      /* adding short hostname of client to vector*/

              vecDets.addElement(nonQualifiedHostName);
            }
          }

            InetAddress[] myIpAddresses = InetAddress.getAllByName(hostName);
            debug("  Retrieved "+myIpAddresses.length+" IP address(es)");
            for (int i=0; i<myIpAddresses.length; i++){
		                hostIP = myIpAddresses[i].getHostAddress();
		                vecDets.addElement(hostIP);
                debug("  Retrieved ip address of: " + hostIP);                
            }
          vecDets.addElement("127.0.0.1");
        }
        catch (UnknownHostException uhe){
            System.out.println("Caught exception retrieving host name: "+uhe.toString());
        }
        catch (SecurityException se){
            System.out.println("Caught exception retrieving host name: "+se.toString());
        }
	/* return the values collected so far: hostname, short hostname
	   and ip addresses */

	return vecDets;
    }

    /** Retrieves a token from the specified tokenizer
     *
     * This method retrieves a token from the given tokenizer. If the token
     * is equal to ":", the empty string is returned. Otherwise the following
     * delimiter is consumed if present
     *
     * @param toker The tokenizer to retrieve the token from
     * @return The token or an empty string if the token is not present
     * @throws NoSuchElementException if the tokenizer has no more tokens to return
     */
    public static String getToken(StringTokenizer toker) throws NoSuchElementException
    {
        // The tokenizer returns ":" as tokens. An empty field shows up as a ":" where a value was
        // expected, so "a::c" yields "a", "", "c". That ":" serves as the delimiter of the empty
        // field.
        String token = toker.nextToken();
        if (token.equals(":")) {
            token = "";
        }
        else if (toker.hasMoreTokens()) {
            toker.nextToken(); // skip over the delimeter
        }
        return token;
    }

    /** Parses the entitlements and inserts them into the specified class
     *
     * This method parses the provided input entitlement values and enters
     * them into the motive preferences
     *
     * @param inputStr The string to parse
     * @param mpPrefs The preferences class to insert the parsed values into
     */
    public void parseAndInsertEntitlement(String inputStr,MotivePrefs mpPrefs)
    {
        debug("In StartCallout:parseAndInsertEntitlement()");
        String formatStr = "hostname=entitlementType:entitlementID:serialNumber:productNumber";
        try{
            String entitlementType     = "";
            String entitlementID       = "";
            String serialNumber        = "";
            String productNumber       = "";
            String obligationId  = "";
            StringTokenizer st = new StringTokenizer(inputStr,":",true);
            // countTokens includes the ":" delimiters, so this needs at least "type:id".
            if (st.countTokens() < 3){
                System.out.println("Unable to parse entitlement information");
                System.out.println("Entitlement Info from file was:");
                System.out.println(" "+inputStr);
                System.out.println("Format must be");
                System.out.println(" "+formatStr);
                return;
            }
            if (st.hasMoreTokens()){
                entitlementType = getToken( st ).trim();
                System.out.println("retrieved entitlementType of "+entitlementType);
            }
            if (st.hasMoreTokens()){
                entitlementID = getToken( st ).trim();
                System.out.println("retrieved entitlement ID of "+entitlementID);
	    }
            if (st.hasMoreTokens()){
                serialNumber = getToken( st ).trim();
                System.out.println("retrieved serialNumber of "+serialNumber);
            }
            if (st.hasMoreTokens()){
                productNumber = getToken( st ).trim();
                System.out.println("retrieved productNumber of "+productNumber);
            }
            // A fifth field is read only for the CarePackID type (case-insensitive). Otherwise
            // obligationId is stored as "".
            if (st.hasMoreTokens() && entitlementType.equalsIgnoreCase("CarePackID")){
                obligationId = getToken( st ).trim();
	        System.out.println("retrieved obligationId of "+obligationId);
            }
            
            // All five keys are always written, so fields missing from the line overwrite earlier
            // values with "".
            mpPrefs.set("ContactInfo_HP_Services/entitlementType",entitlementType);
            mpPrefs.set("ContactInfo_HP_Services/serialNumber",serialNumber);
            mpPrefs.set("ContactInfo_HP_Services/productNumber",productNumber);
            mpPrefs.set("ContactInfo_HP_Services/entitlementId",entitlementID);
            mpPrefs.set("ContactInfo_HP_Services/obligationId",obligationId);
            if(entitlementType.equals("SystemHandle"))
            {
                mpPrefs.set("ContactInfo_HP_Services/SystemHandle",entitlementID);
            }
            else
            {
                mpPrefs.set("ContactInfo_HP_Services/SystemHandle","not-available");
            }
        }
        catch (NoSuchElementException nsee){
            System.out.println("Unable to parse entitlement information");
            System.out.println("Entitlement Info from file was:");
            System.out.println(" "+inputStr);
            System.out.println("Format must be");
            System.out.println(" "+formatStr);
            return;
        }
    }


    /** Sets up the client using the specified information in the pre-config file
     * 
     * This method retrieves the pre-configuration information and sets the appropriate
     * preferences and entitlements associated with this host
     * 
     * @throws Exception if the client setup fails
     */
    private void setUpClient() throws Exception
    {
        debug("In StartCallout:setUpClient()");
        String entitlementSectionDelimiter = "### BEGIN ENTITLEMENT SECTION ###";
        // Every setting below goes to this file, but only through the flush at the end. An
        // exception before the flush persists nothing.
        String motPrefsFile = motRoot + File.separator + "etc" + File.separator + "motprefs";
        boolean foundEntitlements = false;
        int summaryMailPrefs = 0;
	Vector vecLHI;

	MotivePrefs mpInstall = new MotivePrefs( motPrefsFile );
        String fileName = getRemoteSupportConfigDir() + File.separator + 
                                                      getConstant("SETUPFILE");
        File f = new File(fileName);
        if (f.exists()) {
          debug("  Parsing setup file");
          FileInputStream fis = new FileInputStream(f);
          InputStreamReader fisr = null;
          // On Windows the file is read in the platform default charset, elsewhere as UTF-8.
          if (OS_NAME.indexOf("Windows") != -1) {
             fisr = new InputStreamReader(fis);
          } else {
             fisr = new InputStreamReader(fis, "UTF8");
             }
          BufferedReader br = new BufferedReader(fisr);
          String line;
          String proxyUser    ="";
          String proxyPassword="";
          String agentUser    ="";
          String agentPassword="";
          int indexOfEquals = -1;


          // After this loop, line holds either null or the delimiter. The entitlement branch
          // further down depends on that value.
          while ((line = br.readLine()) != null && !line.equals(entitlementSectionDelimiter)){
        	debug("The line was NOT null and did not equal the entitlementSectionDelim");
                indexOfEquals = line.indexOf ("=");
                // A line containing "=" is non-empty after trimming, so substring(0,1) cannot
                // throw.
                if ((indexOfEquals != -1) && (line.length() > 0) && (!line.trim().substring(0,1).equals("#"))){
                  String pkey   = line.substring(0,indexOfEquals);
                  // The value is everything after the first "=", so it may itself contain "=". The
                  // key is not trimmed, so surrounding spaces stop it matching.
                  String pvalue = line.substring( indexOfEquals + 1, line.length() );
                  if(pkey.equalsIgnoreCase("Server")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                	  debug("Read in key: " + pkey + " and value: " + pvalue);
                	
                      String MOTIVE_DEFAULT_SERVER_PREF_KEY ="GlobalSettings/DEFAULT_MOTIVE_SERVER";
                      mpInstall.set("ContactInfo_HP_Services/Server",pvalue);
                      mpInstall.set(MOTIVE_DEFAULT_SERVER_PREF_KEY,pvalue);
                  }else if(pkey.equalsIgnoreCase("proxyPass")){
              		  debug("Read proxy Password from Line");
                      debug("indexOfEquals is " +indexOfEquals);
          			  // On Windows the password in the file is Base64 and is decoded here. Other
          			  // platforms take it as written.
          			  if (OS_NAME.indexOf("Windows") != -1) {
						pvalue = new String( new BASE64Decoder().decodeBuffer( pvalue ) );
          			  }
                      proxyPassword = pvalue;
                      String MOTIVE_PROXY_PWD_KEY ="GlobalSettings/PROXY_PASSWD";
                      String FIXED_OBFUSCATED_PW ="xxxxxxxxxx";
                      // The prefs get a fixed string, never the password. The real value is only
                      // used in the auth string built after the loop.
                      mpInstall.set("ContactInfo_HP_Services/PROXY_PASSWD",FIXED_OBFUSCATED_PW);
                      mpInstall.set("ContactInfo_HP_Services/PROXY_PASSWD2",FIXED_OBFUSCATED_PW);
                      mpInstall.set(MOTIVE_PROXY_PWD_KEY,FIXED_OBFUSCATED_PW);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/PROXY")) {
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                	  debug("Read in key: " + pkey + " and value: " + pvalue);

                	  mpInstall.set( "ContactInfo_HP_Services/PROXY", pvalue );
                	  mpInstall.set( pkey, pvalue );
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/PROXY_USER")) {
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                	  debug("Read in key: " + pkey + " and value: " + pvalue);

                	  proxyUser=pvalue;
                	  mpInstall.set("ContactInfo_HP_Services/PROXY_USER",pvalue);
                  	  mpInstall.set( pkey, pvalue );
                  }else if(pkey.equalsIgnoreCase("AgentPass")){
          			  if (OS_NAME.indexOf("Windows") != -1) {
						pvalue = new String( new BASE64Decoder().decodeBuffer( pvalue ) );
          			  }
                      agentPassword = pvalue;
                      String MOTIVE_AGENT_PWD_KEY ="GlobalSettings/AGENT_PASSWD";
                      String FIXED_OBFUSCATED_PW ="xxxxxxxxxx";
                      mpInstall.set(MOTIVE_AGENT_PWD_KEY,FIXED_OBFUSCATED_PW);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/AGENT_USER")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);

                      agentUser=pvalue;
                      mpInstall.set("GlobalSettings/AGENT_USER",pvalue);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/NOTIFY_ALERT_MAIL_CLOSE")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                      // Each notify option adds its own bit: 8, 4, 32 or 16. For example, close=y
                      // and incident=checked give 24.
                      if (pvalue.equalsIgnoreCase("y"))
                    	  summaryMailPrefs += 8;
                      mpInstall.set(pkey,pvalue);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/NOTIFY_ALERT_MAIL_MAP_REQUEST")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                      if (pvalue.equalsIgnoreCase("y"))
                    	  summaryMailPrefs += 4;
                      mpInstall.set(pkey,pvalue);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/NOTIFY_ALERT_MAIL_WFM_SUBMIT")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                      if (pvalue.equalsIgnoreCase("checked"))
                    	  summaryMailPrefs += 32;
                      mpInstall.set(pkey,pvalue);
                  }else if(pkey.equalsIgnoreCase("GlobalSettings/NOTIFY_ALERT_MAIL_INCIDENT_RECD")){
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                      if (pvalue.equalsIgnoreCase("checked"))
                    	  summaryMailPrefs += 16;
                      mpInstall.set(pkey,pvalue);
                  }
                  else{
                	  debug("Line is " +line);
                	  debug("indexOfEquals is " +indexOfEquals);
                      debug("Read in key: " + pkey + " and value: " + pvalue);
                      // Any other key is copied verbatim as a preference key.
                      mpInstall.set(pkey,pvalue);
                  }
                }
          }
          debug("The line was null or equaled the entitlementSectionDelim");
          debug("Line is " +line);
          
          if ( proxyUser.length() > 0 ) {
            debug("    Notifying Motive of proxy authentication...");
            String strAuth = proxyUser + ":" + proxyPassword;
            // The proxy auth string is plain Base64 of "user:password", kept as encodeBuffer
            // returns it, line breaks included. Only the agent auth string is hashed.
            mpInstall.set( "GlobalSettings/PROXY_AUTHSTR",new BASE64Encoder().encodeBuffer( strAuth.getBytes() ) );
          }
          if ( agentUser.length() > 0 ) {
            debug("    Notifying Motive of Agent user authentication...");
            String strAgentAuth = agentUser + ":" + agentPassword;
            mpInstall.set( "GlobalSettings/AGENT_AUTHSTR",generateAuthStr( strAgentAuth ) );
          }


	  /* The entitlement section follows the settings: find the line
	   * for this host and store its entitlement data in the prefs
	  */


	  debug("Checking if we've dropped into entitlement section");
	  
          if (line == null){
        	  
              debug("No entitlement section provided with preconfig");
          }else if (line.equals(entitlementSectionDelimiter)) {
        	  
             debug("We have dropped into entitlement section");

            /* names and ip addresses of this host, matched against
	     the host part of each line in the form
	     hostname=entitlement data
            */	

	    vecLHI = getLocalHostInfo();

	    while (true){
              line = br.readLine();
              debug("Line is " +line);
              if (line == null)
	      {
	         System.out.println("Configured with entitlement file, but no entitlement information was found for this host");
	         break;
	      }
              // The length check must come first so substring(0,1) has a character to read.
              if (line.trim().length() > 0 && !line.trim().substring(0,1).equals("#"))  // skip comment lines
	      {
	         indexOfEquals = line.indexOf("=");
                 if (indexOfEquals != -1)
	         {
                    String pkey  = line.substring(0,indexOfEquals).trim();
		 for (int aPos=0 ; aPos < vecLHI.size() ; aPos++)
		 {

                    // Host names and addresses are compared case-insensitively against the trimmed
                    // key. The first matching line wins and reading stops.
                    if (pkey.equalsIgnoreCase( vecLHI.elementAt(aPos).toString() ) )
		    {
	             debug(" Found entitlement data for this host:");
	             debug(" " + line);
                     parseAndInsertEntitlement(line.substring(indexOfEquals+1,line.length()),mpInstall);
                     foundEntitlements = true;
                     break;
	          }
		 }
                 if (foundEntitlements == true) 
	         {
                     break;
	         }
	         }
              }
            }
          }else{
        	  debug("No entitlement section provided with preconfig");
          }
          br.close();
          fisr.close();
          fis.close();
          // The setup file is deleted only after a complete parse. An exception earlier leaves it
          // in place for the next start.
          f.delete();
        }
       // A zero sum means no option was enabled, and the summary key is left untouched.
       if ( summaryMailPrefs > 0 )
          mpInstall.set("GlobalSettings/NOTIFY_ALERT_MAIL_SUMMARY",
                        Integer.toString (summaryMailPrefs));
       mpInstall.flush();
    }
}
