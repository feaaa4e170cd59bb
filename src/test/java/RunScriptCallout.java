/** A partner callout for the tests: runs the script that the SCRIPT environment variable names. */
public class RunScriptCallout extends ScriptCallout {

    /**
     * CalloutTest expects the script's exit status back as the process exit code.
     */
    public int doCallout() throws Exception {
        return runScript(System.getenv("SCRIPT"));
    }
}
