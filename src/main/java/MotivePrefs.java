import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Class for managing the motive preferences<P>
 *
 * Usage is:
 *
 *   // creates an instance of the motprefs file
 *   MotivePrefs prefs = new MotivePrefs("motprefs")
 *   if (prefs.get("ContactInfo/dealer") != null) {
 *     // do something
 *   }
 *
 * Changes are made with set() and remove(); call flush() when you are
 * done making changes to write them out.
 *
 *   MotivePrefs prefs = new MotivePrefs("motprefs")
 *   prefs.set("ContactInfo/firstName", "fnvalue");
 *   prefs.set("ContactInfo/lastName", "lnvalue");
 *   prefs.flush();
 *
 * Keys have the form "section/name": the part before the "/" is the
 * section name in the motprefs file, the part after it the name of the
 * pref in that section.
 *
 *   Example motprefs file:
 *
 *   [ContactInfo]
 *   dealer=DDD
 *   [ContactInfo_HP_Services]
 *   product_product=Omnipage Pro
 *
 * Lines starting with # and empty lines are skipped.
 */

public class MotivePrefs {
    /**
     * Only the first 32 section names are recorded in sectionNames. Later sections still go into
     * sections but are not listed.
     */
    static final int MAX_SECTIONS = 32;
    /**
     * Used only when writing the .cal file. load() reads through FileReader, which uses the
     * platform default encoding.
     */
    static final String ENCODING = "UTF8";

    // instance variables
    private String sectionNames[];
    /**
     * Maps a section name to a Hashtable of pref name to value.
     */
    private Hashtable sections;
    /**
     * Keyed by the full key as passed to set()/remove(). Only these are written by save(), never
     * the values loaded from the file.
     */
    private Hashtable updates, deletes;
    String prefFile = null;

    /**
     * Constructor.
     *
     * @param p          prefs filename
     */
    public MotivePrefs(String p) {
        prefFile = p;
        init();
        load();
    }

    /**
     * Acts on current updates/deletes -- calls save().
     */
    public void flush() {
        save();
    }

    /**
     * Gets a the value of a pref.
     *
     * @param key        key to search for
     */
    public String get(String key) {
        if (key == null || key.length() == 0) {
            System.out.println("Attempt to get pref with null/empty key");
            Exception x = new Exception("null/empty key");
            x.printStackTrace(System.out);
            return null;
        }
        // Only the first two "/" tokens count, and empty tokens are skipped. So "a/b/c" reads a/b,
        // "a//b" reads a/b, and a key with no "/" returns null.
        return get(keySplit(key, 0), keySplit(key, 1));
    }

    /**
     * Util routine : Gets a the value of a pref.
     *
     * @param s        "section" name to search of the pref
     * @param k        "key" of the pref to search for in that sectionname
     */
    private String get(String s, String k) {
        if (s == null || s.length() == 0) return null;
        if (k == null || k.length() == 0) return null;
        String val = null;
        try {
            Hashtable h = getSection(s);
            if (h == null) return null;
            val = (String)h.get(k);
        }
        catch (NoSuchElementException e) {
            // treated as a missing pref
        }
        return val;
    }

    /**
     * get section name
     *
     * @param s        "section" name to get Hash
     */
    private Hashtable getSection(String s) {
        if (s == null) return null;
        return (Hashtable)sections.get(s);
    }

    /*
     * init()
     *
     * initializes the vars
     */
    private void init() {
        sections = new Hashtable();
        sectionNames = new String[ MAX_SECTIONS ];
        updates = new Hashtable();
        deletes = new Hashtable();
    }

    /* Util routine : Extracts the nth key from a keyset.
     *
     * @param key     keyset
     * @param n       number of the key in the list
     */
    private String keySplit(String key, int n) {
        StringTokenizer st = new StringTokenizer(key, "/");
        String token1, token2;
        // A missing token gives "". For example, "ContactInfo" has one token, so n = 1 yields "".
        if (n >= st.countTokens()) return "";
        token1 = st.nextToken();
        if (n == 0) return token1;
        token2 = st.nextToken();
        if (n == 1) return token2;
        // Any n above 1 also yields the second token.
        return token2;
    }
    /**
     * main code loop to load and parse a motive prefs file.
     */
    private void load() {
        // With no file name the prefs simply stay empty.
        if (prefFile == null) return;
        try {
            // A missing file is an IOException: it is logged and the prefs stay empty.
            FileReader inputFileReader = new FileReader(prefFile);
            BufferedReader inputReader =
                new BufferedReader(inputFileReader);
    
            String line;
            String section = null;
            
            while ((line = inputReader.readLine()) != null) {
                // Skip comments and empty lines
                if (line.startsWith("#") || line.length() < 1) continue;
    
                // Check whether you're reading a Section definition
                if (line.startsWith("[")) {
                    String sectionName = line.substring(1);
                    int sectionSepIdx = sectionName.indexOf("]");
                    // "[]" or a header without "]" leaves the previous section in effect. Text
                    // after "]" is ignored.
                    if (sectionSepIdx > 0)
                        section = sectionName.substring(0, sectionSepIdx);
    
                } else {               // Else parse entire line
                    String key, value;
                    int keySepIdx = line.indexOf("=");
                    // A line starting with "=" or holding no "=" becomes a key with value "". The
                    // key is not trimmed: "dealer = DDD" stores key "dealer " with value "DDD".
                    if (keySepIdx > 0) {
                        key = line.substring(0, keySepIdx);
                        value = line.substring(keySepIdx + 1);
                    } else {
                        key = line;
                        value = null;
                    }
                    // Lines before the first section header are dropped.
                    if (section != null) { // Add the parsed line to the prefs database
                        set(section, key, value, true);
                    }
                }
            } // while ((line = inputReader.readLine()) != null)

            inputReader.close();
            inputFileReader.close();
            
        } catch (IOException e) {
            System.out.println("Error loading prefs from : "+prefFile + " : "+e);
        }
    }

    /**
     * removes a new key from the list of current values
     *
     * @param key  key in the form of XXX/YYY
     */
    public void remove(String key) {
        if (key == null) {
            System.out.println("Attempt to remove prefs with null key");
            Exception x = new Exception("null key");
            x.printStackTrace(System.out);
            return;
        }
        // Neither updates nor deletes is cleared of this key. A key set and then removed is
        // written both as a value line and as a "]" line.
        remove(keySplit(key, 0), keySplit(key, 1));
        deletes.put(key, "");
    }

    /**
     * removes a value from the current list
     *
     * @param s   section name
     * @param k   key
     */
    private void remove(String s, String k) {
        if (s == null) return;
        if (s.length() == 0) return;
        if (k == null) return;
        if (k.length() == 0) return;
        Hashtable h = getSection(s);
        if (h == null) return; // no pref as it is
        h.remove(k);
    }

    /**
     * Saves the motivepref file (actually .cal), with the current updates/deletes.
     */
    private void save() {
        try {
            // This always overwrites prefFile + ".cal"; the prefs file itself is never written.
            // Lines come out in Hashtable order, which is unspecified.
            FileOutputStream os = new FileOutputStream(prefFile+".cal", false);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
            PrintWriter outputWriter = new PrintWriter(bw);

            // Write out the individual prefs
            Enumeration keys = updates.keys();
            String curKey;
            while (keys.hasMoreElements()) {
                curKey = (String)keys.nextElement();
                String value = (String)updates.get(curKey);
                // Dots become slashes too. For example, "ContactInfo/x.y" is written as
                // "ContactInfo/x/y".
                String fileKey = curKey.replace('.', '/');
                if (value != null) {
                    outputWriter.println(fileKey + "=" + value);
                    System.out.println("Writing pref: "+ curKey +
                                       "=" + value);
                }
            } // while (keys.hasMoreElements())

            // write a "]" entry for each removed key
            keys = deletes.keys();
            while (keys.hasMoreElements()) {
                curKey = (String)keys.nextElement();
                outputWriter.println("]" + curKey.replace('.', '/'));
                System.out.println("Removing pref: "+ curKey);
            }

            outputWriter.flush();
            outputWriter.close();
            os.close();
            bw.close();

        } catch (IOException e) {
            // On failure nothing is thrown and the pending changes stay in memory.
            System.out.println("Error saving prefs to : "+prefFile + " : "+e);
        }
    }

    /**
     * set a new key to the new value
     *
     * @param key   key to set (format : section/name)
     * @param val   value to set it to
     */

    public void set(String key, String val) {
        if (key == null) {
            System.out.println("Attempt to set prefs with null key");
            Exception x = new Exception("null key");
            x.printStackTrace(System.out);
            return;
        }
        if (val == null) {
            System.out.println("Attempt to set prefs with null value");
            Exception x = new Exception("null value");
            x.printStackTrace(System.out);
            return;
        }
        set(keySplit(key, 0), keySplit(key, 1), val, false);
        if (val == null) {
            updates.put(key, "");
        } else {
            // The value is stored as passed. The cache gets it trimmed, so set("a/b", " ") caches
            // "" but writes "a/b= ".
            updates.put(key, val);
        }
    }

    /**
     * Util routine: set a new key to a value
     *
     * @param s          "section" name to set the pref
     * @param k          "key" of the pref to set
     * @param v          value for the section/key
     * @param fromfile   whether from a file
     */
    private void set(String s, String k, String v, boolean fromfile) {
        // This is logged even when the split key is rejected below.
        if (!fromfile)
            System.out.println("Update motpref cache: "+s+"/"+k+"="+v);
        if (s == null) return;
        if (s.length() == 0) return;
        if (k == null) return;
        if (k.length() == 0) return;
        Hashtable h = getSection(s);
        if (h == null) { // no such section name
            h = new Hashtable();
            sections.put(s,h);
            // Takes the first free slot. Once all 32 are used the name is silently not recorded.
            for (int i=0;i<sectionNames.length;i++) {
                if (sectionNames[i] == null) {
                    sectionNames[i]=s;
                    break;
                }
            }
        }
        if (v == null)
            h.put(k, "");
        else
            h.put(k, v.trim());
    }
}
