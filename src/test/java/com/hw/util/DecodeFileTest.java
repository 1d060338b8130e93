/*
 * Tests start DecodeFile as a separate java process through run, which stores the exit code,
 * stdout and stderr in fields that each test then checks. Input fixtures are built in a per-test
 * temporary folder: a two-record Text/Text SequenceFile from seqFile and gzip files from gz. The
 * cases cover help output, a missing or empty input, key-tab-value lines, hidden keys, output to a
 * file, codec choice by file name, and a directory decoded by modification time.
 */
package com.hw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs DecodeFile's main in a child JVM, as users start it, on input made here. */
public class DecodeFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call to run overwrites these three fields, so a test that runs twice must check the
     * first results before the second run.
     */
    private int exit;
    private String out;
    private String err;

    private void run(String... args) throws Exception {
        // The child uses this JVM's own java binary and classpath, so it sees the same classes as
        // the test, Hadoop included.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                DecodeFile.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe buffer
        // while waitFor is waiting.
        File o = tmp.newFile(), e = tmp.newFile();
        exit = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
        out = read(o);
        err = read(e);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String seqFile() throws Exception {
        File f = new File(tmp.getRoot(), "data.seq");
        // A Path built from a file: URI makes the writer use the local filesystem, whatever the
        // default Configuration names.
        SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(f.toURI())), SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(Text.class));
        w.append(new Text("k1"), new Text("v1"));
        w.append(new Text("k2"), new Text("v2"));
        // Closing the writer flushes the records to disk before the child process reads the file.
        w.close();
        return f.getPath();
    }

    private static File gz(File f, String text) throws Exception {
        // Closing the stream writes the gzip trailer; without the close, the file would be cut
        // short.
        OutputStream os = new GZIPOutputStream(new FileOutputStream(f));
        os.write(text.getBytes(StandardCharsets.UTF_8));
        os.close();
        return f;
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        run("-h");
        assertEquals(0, exit);
        assertTrue(out.startsWith("usage: java com.hw.util.DecodeFile -i <uri>"));
    }

    @Test
    public void missingUriIsRefused() throws Exception {
        // An absent -i and an empty value are both expected to count as a missing URI, and each
        // case gets its own run.
        for (String[] args : new String[][] {{"--hideKey"}, {"-i", ""}}) {
            run(args);
            assertEquals(1, exit);
            assertEquals("Required parameter uri not specified.\n", err);
            assertTrue(out.startsWith("usage:"));
        }
    }

    @Test
    public void sequenceFileGivesKeyTabValueLines() throws Exception {
        run("-i", seqFile());
        assertEquals(0, exit);
        assertEquals("k1\tv1\nk2\tv2\n", out);
    }

    @Test
    public void hideKeyGivesValuesOnly() throws Exception {
        run("-i", seqFile(), "--hideKey");
        assertEquals("v1\nv2\n", out);
    }

    @Test
    public void outfileTakesTheOutput() throws Exception {
        File o = new File(tmp.getRoot(), "out.txt");
        run("-i", seqFile(), "-o", o.getPath());
        assertEquals(0, exit);
        // Stdout stays empty because all output goes to the file named by -o.
        assertEquals("", out);
        assertEquals("k1\tv1\nk2\tv2\n", read(o));
    }

    @Test
    public void codecIsChosenByExtension() throws Exception {
        // The first input is passed as a file: URI string and the second as a plain path.
        run("-i", gz(tmp.newFile("a.gz"), "hello\n").toURI().toString());
        assertEquals(0, exit);
        assertEquals("hello\n", out);

        // These are the same gzip bytes under a .bin name, so the failure depends only on the
        // name.
        File plain = gz(tmp.newFile("a.bin"), "hello\n");
        run("-i", plain.getPath());
        assertEquals(1, exit);
        assertTrue(err, err.contains("No codec found for " + plain.getPath()));
    }

    @Test
    public void directoryIsDecodedOldestFirst() throws Exception {
        File dir = tmp.newFolder("dir");
        for (String name : new String[] {"a", "b", "c"}) {
            gz(new File(dir, name + ".gz"), name + "\n");
        }
        // modification times run against the listing order, so the expected output is its reverse
        String[] listed = dir.list();
        String expected = "";
        for (int i = 0; i < listed.length; i++) {
            // Entry i gets a time 60000 ms earlier than entry i-1, and its letter is put in front
            // of expected. For a listing a, b, c, the expected output is "c\nb\na\n".
            new File(dir, listed[i]).setLastModified(1700000000000L - i * 60000L);
            expected = listed[i].substring(0, 1) + "\n" + expected;
        }
        // an empty marker file and a subdirectory add nothing and stop nothing
        new File(dir, "_SUCCESS").createNewFile();
        new File(dir, "logs").mkdir();
        run("-i", dir.getPath());
        assertEquals(0, exit);
        assertEquals(expected, out);
    }
}
