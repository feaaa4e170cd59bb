import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** This class is used to perform site-specific customizations during Motive startup
  *
  * The startup script will call into the doCallout method of this class 
  * during its configuration of Motive.
  *
  * <p>This class is provided for information gathering of unix installs
  
  */
public class UnixCiCallout extends Callout
{
    // netscape preference strings
    static final String nsPrefFile      = "/.netscape/preferences.js";
    static final String emailtag       = "mail.identity.useremail";

    static final String smtpServerLogin   = "mail.smtp_name";
    static final String popServerLogin    = "mail.pop_name";

    static final String popServer  = "network.hosts.pop_server";
    static final String smtpServer = "network.hosts.smtp_server";

    static final String autoPoll       = "mail.check_new_mail";

    /** Performs the actual callout
    * 
    *  The startup script will call this method of the UnixCiCallout class at the appropriate 
    *  time during Motive initialization.
    * 
    *   In this callout, since we do not prompt the user for values, we 
    *    will never display an error panel to the user, and will always
    *    return 66.
    *    
    
    * @return An integer indicating the result of the callout
    * @throws Exception if the callout fails
    */
    public int doCallout() throws Exception
    {
        System.out.println("UnixCiCallout");
        setUser();          // call the method to retrieve user-specific information   
        return CALL_ACTION | CALL_RELOAD;
    }


	/** Retrieves the current user
	* @return The current user's login name
	*/
    private String sniffUser() 
    {
        String user = null;
        try
	{
            // getenv may throw a SecurityException. Any failure or unset variable falls back to a
            // fixed default name, so later steps always get a non-null user.
            user = System.getenv("USER");
        }
	catch(Throwable t) {} // fall back to the default below
        if (user == null) 
	{		
           user = "jdoe";
        }
        return user;
    }

	/** Retrieves the gcos information of the specified user
	* @param user The user to retrieve gcos information about
	* @return The user's gcos information
	* @throws IOException if data collection fails
	*/
    private String sniffGcos(String user) throws IOException
    {
        if (user == null) {
            return "";
        }
        File f=new File("/etc/passwd");
        if (!f.exists()) 
	{
		return "";
        }
        FileReader fr=new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        String line = null;
        String gcos = "";
        while ((line=br.readLine()) != null)
	{
            // Matching at position 0 with the trailing colon compares the whole name field, so
            // "bob" does not match "bobby:". If several lines match, the last one wins.
            if (line.indexOf(user+":") == 0) 
	    {
                // name:Password:UID:GID:GCOS:home:shell, any of which may be empty
                gcos=line.split(":", -1)[4];
            }
        }
        br.close();
        fr.close();
        return gcos;
    }

	/** Retrieves the specified user's home directory
	* @param user The user to retrieve the home directory for
	* @return The user's home directory
	* @throws IOException if data collection fails
	*/
    private String sniffHomeDir(String user) throws IOException
    {
        if (user == null) {
            return "";
        }
        File f=new File("/etc/passwd");
        if (!f.exists()) 
	{
            return "";
        }
        FileReader fr=new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        String line = null;
        String homeDir = "";
        while ((line=br.readLine()) != null)
	{
            if (line.indexOf(user+":") == 0) 
	    {
                // name:Password:UID:GID:GCOS:home:shell, any of which may be empty
                homeDir=line.split(":", -1)[5];
            }
        }
        br.close();
        fr.close();
        return homeDir;
    }



	/** Retrieves the specified user's e-mail address from the Netscape prefs
	* @param homeDir The user's directory to retrieve the e-mail prefs from
	* @return The user's e-mail address
	* @throws IOException if data collection fails
	*/
    private String sniffNetscapeEmail(String homeDir) throws IOException
    {
        String email = "";
        if (homeDir.length() > 0) 
	{
            String fileName = homeDir + nsPrefFile;
            if (!new File(fileName).exists())
	    {
                return email;
            }
            FileReader fr=new FileReader(fileName);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            while ((line=br.readLine()) != null)
	    {
		if (line.indexOf(emailtag) <= 0) 
		{
                    continue;
		}
                line = line.substring(0,line.length() - 3);
                int i = line.lastIndexOf("\"");
		if (i > 0) 
		{
                    email = line.substring( i + 1 );
                    break;
                }
            }
            br.close();
            fr.close();
	    System.out.println("Current Netsape User E-mail = " + email); 
        }
        return email;
    }

	/** Retrieves the EPID
	* @return The system epid
	* @throws IOException if data collection fails
	*/
    private String sniffEpid() throws IOException
    {
        File f=new File("/etc/epid.bin");
        if (!f.exists()) {
	    return "";
        }

        FileReader fr=new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        String epid = null;
        // Only the first line of the file is used.
        epid=br.readLine();
        br.close();
        fr.close();
	if (epid != null) {
            return epid; 
        }
        return "";
    }

	/** Sets the contact info for the current user
	*/
    private void setUser()
    {
        String motPrefFile = motRoot + "/etc" + "/motprefs";

        try {
            String epid = sniffEpid();
            String user = sniffUser();
            String firstName = user;
            String lastName  = "";
            // A gcos of "A B C,room,phone" gives first name "A" and last name "B C". Without a
            // space after the first character, the login name stays as the first name.
            String gcos = sniffGcos(user).split(",", -1)[0]; // the name; office and phones follow commas
            if (gcos.indexOf(" ") > 0) 
	    {
                int ind = gcos.indexOf(" ");
                firstName = gcos.substring(0,ind);
                lastName  = gcos.substring(ind + 1);
            }

            // use the netscape prefs for the e-mail address
            String email = sniffNetscapeEmail(sniffHomeDir(user));
	    MotivePrefs mpInstall = new MotivePrefs( motPrefFile );

            //  set prefs into motprefs file
            //
            // Contact Info
            if (mpInstall.get("ContactInfo/firstName") == null)
                mpInstall.set("ContactInfo/firstName",firstName);
            if (mpInstall.get("ContactInfo/lastName") == null)
                mpInstall.set("ContactInfo/lastName",lastName);
            if (mpInstall.get("ContactInfo/contactID") == null)
                mpInstall.set("ContactInfo/contactID", firstName + "_" + lastName + ";" + epid);
            if (mpInstall.get("ContactInfo/emailAddress") == null)
                mpInstall.set("ContactInfo/emailAddress",email);
            // Save motprefs
            mpInstall.flush();

        } catch (Throwable t) {
          // Failures are only printed. Nothing is flushed, yet doCallout still returns the success
          // flags.
          t.printStackTrace(System.out);
        }
    }

}
