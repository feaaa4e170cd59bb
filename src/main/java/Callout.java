import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Callout class -- base of the callouts.<P>
 *
 * main() is called with the name of the callout class as its first
 * parameter. It loads that class, runs its doCallout() and exits the
 * process with the returned value.<p>
 *
 * Standard output and standard error are redirected to log/callout.log
 * below the install path. The log is started over once it is larger
 * than 50k.<p>
 *
 * The return value is built from the CALL_* flags:<br>
 *  <code>
 *   0 => CALL_NO<br>
 *   1 => CALL_YES<br>
 *   2 => CALL_RELOAD<br>
 *   4 => CALL_CLEAR<br>
 *   64 => CALL_ACTION<br>
 *  </code><p>
 */
public abstract class Callout {

    /** Install path, from the motive.installpath system property. */
    protected static String motRoot = System.getProperty("motive.installpath");

    /** Vendor id, from the motive.vendorId system property. */
    protected static String vendorId = System.getProperty("motive.vendorId");

    /**
     * Both streams point at the same log file once the static block succeeds. They stay null if
     * opening the log fails.
     */
    protected static PrintStream out;
    protected static PrintStream err;

    static {
        try {
            // check file size, see if > 50k
            boolean append = true;

            // File.length() is 0 for a missing file, so append stays true then. Past 51200 bytes
            // (50*1024) the log is truncated and started over.
            if(new File(motRoot + "/log/callout.log").length() > 50*1024) {
                append = false;
            }

            out = new PrintStream( 
                new FileOutputStream(motRoot + "/log/callout.log", append)
            );
            // one stream for both, so that they don't write over each other
            err = out;

            // Redirected here so System.out and System.err in main() and in every subclass go to
            // the log.
            System.setOut(out);
            System.setErr(err);

            // indicate app start
            Date d = new Date();
            out.println(
                "------------------------" +
                d +
                "------------------------"
            );
        }
        catch (Exception e) {
            // This goes to whatever System.out is at that point, which is the console if the log
            // could not be opened.
            System.out.println("Error in initializer : "+e);
        }
    }


    /** Static main() */
    public static void main(String[] args) throws Exception {

        try {
            // args[0] is the name of the callout class
            Date d = new Date();
            System.out.println(
                "------------------- Entry " +
                args[0] +
                " " +
                d +
                "------------------------"
            );
        
            // The named class needs a public no-arg constructor and must extend Callout. Otherwise
            // the exception goes to the catch below.
            Callout c = (Callout)Class.forName(args[0]).newInstance();
            int code = c.doCallout();

            d = new Date();
            System.out.println(
                "------------------- Exit " +
                d +
                "------------------------"
            );
            
            // The callout's result becomes the exit code.
            System.exit(code);
        }
        catch (Exception e) {
            // Any failure, including a missing args[0], ends with exit code 0 (CALL_NO).
            System.out.println(e);
            e.printStackTrace(System.out);
            Date d = new Date();
            System.out.println(
                "-------------------- Exit " +
                d +
                "------------------------"
            );
            System.exit(0);
        }

        Date d = new Date();
        System.out.println(
            "-------------------- Exit " +
            d +
            "------------------------"
        );
        System.exit(0);
    }

    /**
     * Do callout's work.
     *
     * @return  exit code of the process
     */
    public abstract int doCallout() throws Exception;

    /**
     * These are bit flags meant to be ORed together. For example, CALL_ACTION | CALL_RELOAD = 0x40
     * | 0x02 = 66.
     */
    public static final int CALL_NO = 0x0000;
    public static final int CALL_YES = 0x0001;
    public static final int CALL_RELOAD = 0x0002;
    public static final int CALL_CLEAR = 0x0004;
    public static final int CALL_ACTION = 0x0040;
}
