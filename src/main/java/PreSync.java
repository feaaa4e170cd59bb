import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Callout that fills in the server, contact key and device numbers in motprefs
 * needed to use Remote Support.
 */
public class PreSync extends ScriptCallout {

    /**
     * Every exception is caught, so the result is always CALL_ACTION | CALL_RELOAD (66), even when
     * nothing could be updated.
     */
    public int doCallout() throws Exception {
        try {
            // Update the motprefs data, taking serial number and product number
            //        from deviceinfo when motprefs has none.
            String motPrefs = Callout.motRoot + File.separator
                              + "etc" + File.separator
                              + "motprefs";
            MotivePrefs prefs = new MotivePrefs(motPrefs);

            // Setup Server value properly in motprefs if it is not already set.  This is to support
            // Remote Support servers
            setupServerProperties(prefs);
            // This runs after the server setup because the contact key includes the Server value
            // that step may just have cached.
            setContactId(prefs);
            setDeviceNumbers(prefs);
            
            // Write any updated information to motprefs
            prefs.flush();
        } catch (Exception e) {
            // An exception thrown before the flush means no .cal file is written at all.
            System.err.println("PreSync: Unable to determine save motprefs data.");
            System.err.println("         " + e.getMessage());
        }

        return CALL_ACTION | CALL_RELOAD;
    }

    /**
     * Look up the country in the countries file and return the server constant
     * named by the first token of its entry.
     */
    private static String getSECserverFromCountry(String country) throws IOException {
        // The countries file is read as properties. Only the part of the value before the first
        // space is used, as the name passed to getConstant().
        String iniFile = getRemoteSupportConfigDir() + File.separator +
                         getConstant("COUNTRIESFILE");

        // Get the properties and pluck out the country by key value
        FileInputStream fip = new FileInputStream(iniFile);
        Properties props = new Properties();
        props.load(fip);
        String cntry = props.getProperty(country, "");
        // A missing entry and an empty entry both end up here.
        if(cntry.equals(""))    
	       throw new IOException("Country code of " + country + 
                                 " was not found in" + iniFile);
        // parse out the first token this correspond to the server to use
        int pos = cntry.indexOf(" ");
        // A value with no space is rejected even if it holds just a name. A leading space yields
        // an empty name.
        if(pos == -1)
            throw new IOException("No Space between server name and country in file");
        cntry = cntry.substring(0, pos);
        // Now get the server for the country
        return getConstant(cntry);
    }
 
    /** 
     * Set the "contactKey" entry in the motprefs file.
     */
     private void setContactId(MotivePrefs prefs) {
         try {
             // the contact key should be:
             // firstname and last name and emailAddress and Server in upper case
             String curContactId = prefs.get("ContactInfo_HP_Services/contactKey");

             // With no stored key, any non-empty new key counts as a change.
             if (curContactId == null) curContactId = "";

             String first = prefs.get("ContactInfo/firstName");
             String last = prefs.get("ContactInfo/lastName");
             String email = prefs.get("ContactInfo/emailAddress");
             String server = prefs.get("ContactInfo_HP_Services/Server");

             if (first == null) first = "";
             if (last == null) last = "";
             if (email == null) email = "";
             if (server == null) server = "";

			 String newContactId = new StringBuffer(first).append(last).append(email).append(server).toString().toUpperCase();

             System.out.println("PreSync: contactIDs" + curContactId + "=" + newContactId);
             // The comparison ignores case, so a stored key differing only in case is kept.
             if (!curContactId.equalsIgnoreCase(newContactId)) {
             System.out.println("contactKey inequality!");
             // With all four fields empty no key is written.
             if (newContactId.length() > 0) {
                System.out.println("setting contactKey: "+newContactId);
                prefs.set("ContactInfo_HP_Services/contactKey", newContactId);
	         }
             }
         } catch (Exception e) {
            System.err.println("PreSync: Unable to set contactId.");
            System.err.println("         " + e.getMessage());
         }
     }


     /** 
     * Set the "serialNumber" & "productNumber" entries in the motprefs file
     * from deviceinfo when they are missing.
     */
     private void setDeviceNumbers(MotivePrefs prefs) {
         try {
             Properties props = new Properties();
             String curSerialNumber = prefs.get("ContactInfo_HP_Services/serialNumber");
			 if (curSerialNumber == null) System.out.println("motprefs serialNumber==null");

             String curProductNumber = prefs.get("ContactInfo_HP_Services/productNumber");
			 if (curProductNumber == null) System.out.println("motprefs productNumber==null");

             // Only read deviceinfo when one of the numbers is missing
			 if (curSerialNumber == null || curProductNumber == null) {
                 String iniFile = getRemoteSupportConfigDir() + File.separator + "deviceinfo";
				 System.out.println("deviceinfo: " + iniFile);
                 props.load(new FileInputStream(iniFile));
			 }
					
			 if (curSerialNumber == null) {
				 System.out.println("set serialNumber...");
             	// The "" default means getProperty never returns null here.
             	String newSerialNumber = props.getProperty("retrievedSerialNumber", "");
				 if (newSerialNumber == null || newSerialNumber.equals("")) {
					System.out.println("deviceinfo serialNumber==null or empty");
					// A single space is cached as "" (set trims it), while updates and the .cal
					// file get " ".
					newSerialNumber = " ";
				 }
				 System.out.println("serialNUmberX :" + newSerialNumber + ":");

				 System.out.println("setting serialNUmber: "+newSerialNumber);
                 prefs.set("ContactInfo_HP_Services/serialNumber", newSerialNumber);
			 }

			 if (curProductNumber == null) {
				 System.out.println("set productNumber...");
             	String newProductNumber = props.getProperty("retrievedProductNumber", "");
				 if (newProductNumber == null || newProductNumber.equals("")) {
					System.out.println("deviceinfo productNumber==null or empty");
					newProductNumber = " ";
				 }
				System.out.println("setting productNUmber :" + newProductNumber +":");
				
				prefs.set("ContactInfo_HP_Services/productNumber", newProductNumber);
			 }
         } catch (Exception e) {
            System.err.println("PreSync: Unable to set serialNumber & productNumber.");
            System.err.println("         " + e.getMessage());
         }
     }


    /**
     * Setup Server value properly in motprefs if it is not already set.  This is to support Remote Support
     * servers.
     */
    private void setupServerProperties(MotivePrefs prefs) throws Exception {

        // Setup server
        String country = prefs.get("ContactInfo/country");

        // Without a country no server is looked up, so contactKey is built from whatever server is
        // already set.
        if (country == null || country.trim().length() == 0) {
            System.err.println("PreSync: Unable to set server values because the user's country has");
            System.err.println("         not been specified.");
            return;
        }

        // Hashtable keys are case-sensitive, so "Server" is checked first and "server" is only a
        // fallback.
        String server = prefs.get("ContactInfo_HP_Services/Server");
        if (server == null || server.trim().length() == 0) {
            server = prefs.get("ContactInfo_HP_Services/server");
        }

        // "unknown" in any letter case is treated as unset.
        if (server == null || server.equalsIgnoreCase("unknown") || server.trim().length() == 0) {
            System.out.println("PreSync: Setting up HP content server name");
            try {
                // Get site name
                String siteName = getSECserverFromCountry(country);
                // Both keys get the same name. On any failure neither is set, and the callout
                // continues with the remaining steps.
                prefs.set("ContactInfo_HP_Services/Server", siteName);
                prefs.set("GlobalSettings/DEFAULT_MOTIVE_SERVER", siteName);
            } catch (Exception ee) {
                System.err.println("PreSync: Unable to determine HP content server from country.");
                System.err.println("         not setting it.");
                System.err.println("         " + ee.getMessage());
            }
        }
    }
}
