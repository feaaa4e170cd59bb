/*
 * Checks that the prefs file is read as sections of key=value lines, skipping comments and blank
 * lines, with each value reached by a Section/key path. Changes made by set and remove show up in
 * get at once. flush writes only the changes to the file path plus .cal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MotivePrefsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsChangesAndFlushesToCal() throws Exception {
        File file = tmp.newFile("motprefs");
        Files.writeString(file.toPath(),
            "# comment\n[ContactInfo]\nfirstName=Jane\n\nlastName=Doe\n[GlobalSettings]\nPROXY=proxy:8080\n");

        MotivePrefs prefs = new MotivePrefs(file.getPath());
        assertEquals("Jane", prefs.get("ContactInfo/firstName"));
        assertEquals("proxy:8080", prefs.get("GlobalSettings/PROXY"));
        prefs.set("ContactInfo/country", "US");
        prefs.remove("ContactInfo/lastName");
        assertEquals("US", prefs.get("ContactInfo/country"));
        assertNull(prefs.get("ContactInfo/lastName"));
        prefs.flush();

        List<String> cal = Files.readAllLines(new File(file.getPath() + ".cal").toPath());
        // Unchanged keys are not written, so two changes give two lines: a set as path=value and a
        // removal as ] followed by the path.
        assertEquals(2, cal.size());
        assertTrue(cal.contains("ContactInfo/country=US"));
        assertTrue(cal.contains("]ContactInfo/lastName"));
    }
}
