import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the callouts the way Motive's startup script does, on a temporary install dir. */
public class CalloutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An install dir holding etc/motprefs with the given text, and log/. */
    File installDir(String motprefs) throws Exception {
        File dir = tmp.newFolder("install");
        new File(dir, "log").mkdir();
        new File(dir, "etc").mkdir();
        Files.writeString(new File(dir, "etc/motprefs").toPath(), motprefs);
        return dir;
    }

    /** Runs Callout with the callout class name and returns the exit code. */
    int run(File dir, String callout) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.base",
            "-Dmotive.installpath=" + dir, "-cp", new File("target/classes").getAbsolutePath(),
            "Callout", callout);
        pb.inheritIO();
        return pb.start().waitFor();
    }

    static String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    public void runsCalloutByName() throws Exception {
        File dir = installDir("");
        assertEquals(66, run(dir, "UnixCiCallout"));
        String log = read(dir, "log/callout.log");
        assertTrue(log.contains("Entry UnixCiCallout"));
        assertTrue(log.contains("------------------- Exit "));
        assertTrue(read(dir, "etc/motprefs.cal").contains("ContactInfo/contactID="));

        assertEquals(0, run(dir, "NoSuchCallout"));
        assertTrue(read(dir, "log/callout.log").contains("java.lang.ClassNotFoundException: NoSuchCallout"));
    }
}
