/*
 * Tests each callout by starting it in a separate JVM against a fresh install directory in a
 * temporary folder, then checking the exit code, the callout log and the etc/motprefs.cal output.
 * A test first builds the directory with installDir and then passes it to run, which hands it to
 * the child as the motive.installpath system property. Environment variables reach the child as
 * name and value pairs, and its output goes straight to the test console.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the callouts the way Motive's startup script does, on a temporary install dir. */
public class CalloutTest {

    /**
     * TemporaryFolder makes a new folder before each test and deletes it afterwards, so no test
     * sees another test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An install dir holding etc/motprefs with the given text, log/ and the shipped RemoteSupport/config. */
    File installDir(String motprefs) throws Exception {
        // The folder name is fixed, so installDir can be called at most once per test, since
        // newFolder fails when the folder already exists.
        File dir = tmp.newFolder("install");
        new File(dir, "log").mkdir();
        new File(dir, "etc").mkdir();
        Files.writeString(new File(dir, "etc/motprefs").toPath(), motprefs);
        Path config = new File(dir, "RemoteSupport/config").toPath();
        Files.createDirectories(config);
        // The shipped config is read relative to the working directory, so the tests must run from
        // the project root; try-with-resources closes the directory stream.
        try (Stream<Path> shipped = Files.list(Path.of("RemoteSupport/config"))) {
            for (Path p : (Iterable<Path>) shipped::iterator) {
                Files.copy(p, config.resolve(p.getFileName()));
            }
        }
        return dir;
    }

    /** Runs Callout with the callout class name, and environment variables as name, value pairs; returns the exit code. */
    int run(File dir, String callout, String... env) throws Exception {
        // The child uses the running JVM's java.home, and with --limit-modules it resolves only
        // java.base, so any other class must come from target/classes or target/test-classes.
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.base",
            "-Dmotive.installpath=" + dir,
            "-cp", new File("target/classes") + File.pathSeparator + new File("target/test-classes"),
            "Callout", callout);
        // Arguments are read two at a time, so an odd count throws on env[i + 1]; for example
        // ("USER", "nosuchuser42") sets USER.
        for (int i = 0; i < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        // Inheriting IO keeps a large amount of child output from filling an unread pipe and
        // blocking waitFor.
        pb.inheritIO();
        return pb.start().waitFor();
    }

    static String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    /** Asserts that motprefs.cal text holds each pref as a whole line. */
    static void assertPrefs(String cal, String... prefs) {
        // Each pref is the assertion message, so a failure names the missing line; only the end of
        // the line is anchored by the newline.
        for (String pref : prefs) {
            assertTrue(pref, cal.contains(pref + "\n"));
        }
    }

    /**
     * A callout that runs to its end exits 66 here, while an unknown class name exits 0 and only
     * logs the ClassNotFoundException.
     */
    @Test
    public void runsCalloutByName() throws Exception {
        File dir = installDir("");
        assertEquals(66, run(dir, "UnixCiCallout"));
        String log = read(dir, "log/callout.log");
        assertTrue(log.contains("Entry UnixCiCallout"));
        assertTrue(log.contains("------------------- Exit "));
        assertTrue(read(dir, "etc/motprefs.cal").contains("ContactInfo/contactID="));

        // This reuses the same directory, so the log now also holds the first run's entries.
        assertEquals(0, run(dir, "NoSuchCallout"));
        assertTrue(read(dir, "log/callout.log").contains("java.lang.ClassNotFoundException: NoSuchCallout"));
    }

    @Test
    public void startCalloutPreSeedsPrefsFromPreconfig() throws Exception {
        File dir = installDir("");
        File preconfig = new File(dir, "RemoteSupport/config/preconfig");
        // Only the entitlement line keyed by this machine's host name should be used; the other
        // host's SystemHandle must not reach the output, which is why SystemHandle ends up as
        // not-available.
        Files.writeString(preconfig.toPath(),
            "# preconfig\n"
            + "Server=emea.remotesupport.example\n"
            + "GlobalSettings/PROXY_USER=proxyuser\n"
            + "proxyPass=secret\n"
            + "GlobalSettings/AGENT_USER=agent\n"
            + "AgentPass=agentpw\n"
            + "GlobalSettings/NOTIFY_ALERT_MAIL_CLOSE=y\n"
            + "GlobalSettings/NOTIFY_ALERT_MAIL_INCIDENT_RECD=checked\n"
            + "ContactInfo/country=GB\n"
            + "### BEGIN ENTITLEMENT SECTION ###\n"
            + "otherhost.example=SystemHandle:H1:S1:P1\n"
            + InetAddress.getLocalHost().getHostName() + "=CarePackID:CP1:SER1:PROD1:OBL1\n");

        assertEquals(66, run(dir, "StartCallout"));
        String cal = read(dir, "etc/motprefs.cal");
        assertPrefs(cal,
                "ContactInfo_HP_Services/Server=emea.remotesupport.example",
                "GlobalSettings/DEFAULT_MOTIVE_SERVER=emea.remotesupport.example",
                "GlobalSettings/PROXY_USER=proxyuser",
                "GlobalSettings/PROXY_PASSWD=xxxxxxxxxx",
                "GlobalSettings/PROXY_AUTHSTR=cHJveHl1c2VyOnNlY3JldA==",
                "GlobalSettings/AGENT_USER=agent",
                "GlobalSettings/AGENT_PASSWD=xxxxxxxxxx",
                "GlobalSettings/AGENT_AUTHSTR=7813fc89838d926785b46a0c7996c0a5", // md5 of base64, bytes swapped (Linux)
                "GlobalSettings/NOTIFY_ALERT_MAIL_SUMMARY=24",
                "ContactInfo/country=GB",
                "ContactInfo_HP_Services/entitlementType=CarePackID",
                "ContactInfo_HP_Services/entitlementId=CP1",
                "ContactInfo_HP_Services/serialNumber=SER1",
                "ContactInfo_HP_Services/productNumber=PROD1",
                "ContactInfo_HP_Services/obligationId=OBL1",
                "ContactInfo_HP_Services/SystemHandle=not-available");
        // Passwords appear masked in motprefs.cal, and the plain proxy password must not appear
        // anywhere in it.
        assertFalse(cal.contains("secret"));
        // StartCallout removes preconfig once its values are applied.
        assertFalse(preconfig.exists());
    }

    /**
     * Each script writes 200000 bytes, more than a pipe holds, so a caller that does not drain the
     * output would hang; it exits 7 only when its first argument is the install dir.
     */
    @Test
    public void runScriptRunsOnlyAllowedScripts() throws Exception {
        File dir = installDir("");
        File config = new File(dir, "RemoteSupport/config");
        for (String name : new String[] {"allowed.sh", "other.sh"}) {
            File script = new File(config, name);
            // more output than a pipe holds, then exit 7 only when given the install dir
            Files.writeString(script.toPath(),
                "#!/bin/sh\nhead -c 200000 /dev/zero\n[ \"$1\" = \"" + dir + "\" ] && exit 7\nexit 3\n");
            script.setExecutable(true);
        }
        Files.writeString(new File(config, "allowedScripts").toPath(), "RemoteSupport, allowed.sh\n");

        assertEquals(7, run(dir, "RunScriptCallout", "SCRIPT", config + "/allowed.sh"));
        // Exit statuses keep only the low eight bits, so a callout result of -1 shows up as 255.
        assertEquals(255, run(dir, "RunScriptCallout", "SCRIPT", config + "/other.sh")); // -1
        assertTrue(read(dir, "log/callout.log").contains("RemoteSupport script other.sh is not in the list of allowed scripts."));
    }

    /**
     * Country DE selects a server, which replaces the configured unknown one, and contactKey is
     * first name, last name, email and server joined and upper-cased.
     */
    @Test
    public void preSyncSetsServerContactKeyAndDeviceNumbers() throws Exception {
        File dir = installDir("[ContactInfo]\ncountry=DE\nfirstName=Jane\nlastName=Doe\nemailAddress=jane@example.test\n"
            + "[ContactInfo_HP_Services]\nServer=unknown\n");
        Files.writeString(new File(dir, "RemoteSupport/config/deviceinfo").toPath(), "retrievedSerialNumber=SN42\n");

        assertEquals(66, run(dir, "PreSync"));
        assertPrefs(read(dir, "etc/motprefs.cal"),
            "ContactInfo_HP_Services/Server=emea.remotesupport.example",
            "GlobalSettings/DEFAULT_MOTIVE_SERVER=emea.remotesupport.example",
            "ContactInfo_HP_Services/contactKey=JANEDOEJANE@EXAMPLE.TESTEMEA.REMOTESUPPORT.EXAMPLE",
            "ContactInfo_HP_Services/serialNumber=SN42",
            "ContactInfo_HP_Services/productNumber= ");
    }

    /**
     * Country ZZ has no server mapping, so the configured server stays and the key is built from
     * the first name and the server alone.
     */
    @Test
    public void preSyncKeepsASetServerWhenTheCountryIsNotListed() throws Exception {
        File dir = installDir("[ContactInfo]\ncountry=ZZ\nfirstName=Jane\n[ContactInfo_HP_Services]\nServer=my.server\n");

        assertEquals(66, run(dir, "PreSync"));
        assertPrefs(read(dir, "etc/motprefs.cal"), "ContactInfo_HP_Services/contactKey=JANEMY.SERVER");
    }

    /**
     * A user name with no account leaves lastName and emailAddress empty; firstName is already
     * set, so it is not written again.
     */
    @Test
    public void unixCiCalloutSetsOnlyMissingContactInfo() throws Exception {
        File dir = installDir("[ContactInfo]\nfirstName=Jane\n");

        assertEquals(66, run(dir, "UnixCiCallout", "USER", "nosuchuser42"));
        String cal = read(dir, "etc/motprefs.cal");
        assertFalse(cal.contains("ContactInfo/firstName="));
        assertPrefs(cal, "ContactInfo/lastName=", "ContactInfo/emailAddress=");
        assertTrue(cal.contains("ContactInfo/contactID=nosuchuser42_;"));
    }

    /**
     * 60000 bytes is more than 50 KiB (51200 bytes), so the log must start over, and each message
     * must still appear whole, with the two-line message kept together.
     */
    @Test
    public void logStartsOverPast50kWithOutAndErrWhole() throws Exception {
        File dir = installDir("");
        File log = new File(dir, "log/callout.log");
        Files.writeString(log.toPath(), "x".repeat(60000));

        assertEquals(66, run(dir, "PreSync"));
        String text = read(dir, "log/callout.log");
        assertTrue(log.length() < 50 * 1024);
        assertFalse(text.contains("xxx"));
        assertTrue(text.contains("------------------- Entry PreSync"));
        assertTrue(text.contains("\nPreSync: Unable to set server values because the user's country has\n"
            + "         not been specified.\n"));
        assertTrue(text.contains("\nmotprefs serialNumber==null\n"));
        assertTrue(text.contains("\nPreSync: Unable to set serialNumber & productNumber.\n"));
    }
}
