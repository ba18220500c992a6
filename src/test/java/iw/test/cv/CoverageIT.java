package iw.test.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Attaches the packaged agent jar to the Integration Server stand-in (stubs/), run as a process of its own.
 */
public class CoverageIT {

    private static final String FLOW =
        "invoke=pub.math:addInts mapinvoke=pub.string:concat set=/total copy=/a delete=/b loop=/items";

    /**
     * Lists the expected lines in order. Each step gives an invokeNode line and then its own
     * method's line, or a before and an after line for mapinvoke and loop. The list ends with the
     * pop line naming the whole FLOW text.
     */
    private static final List<String> COVERAGE = Arrays.asList(
        "[INFO] Coverage: FlowState.invokeNode pub.math:addInts",
        "[INFO] Coverage: FlowInvoke.invoke pub.math:addInts",
        "[INFO] Coverage: FlowState.invokeNode pub.string:concat",
        "[INFO] Coverage: FlowMapInvoke.invokeService before pub.string:concat",
        "[INFO] Coverage: FlowMapInvoke.invokeService after pub.string:concat",
        "[INFO] Coverage: FlowState.invokeNode /total",
        "[INFO] Coverage: FlowMapSet.set /total",
        "[INFO] Coverage: FlowState.invokeNode /a",
        "[INFO] Coverage: FlowMapCopy.copy /a",
        "[INFO] Coverage: FlowState.invokeNode /b",
        "[INFO] Coverage: FlowMapDelete.markDelete /b",
        "[INFO] Coverage: FlowState.invokeNode /items",
        "[INFO] Coverage: FlowMapForEach.loop before /items",
        "[INFO] Coverage: FlowMapForEach.loop after /items",
        "[INFO] Coverage: FlowState.pop " + FLOW);

    /**
     * A fresh empty directory passed as watt.server.homeDir, so the agent finds no template there.
     */
    @Rule
    public TemporaryFolder emptyHome = new TemporaryFolder();

    private Process server;
    private Writer input;
    private BufferedReader output;

    @After
    public void stopServer() {
        server.destroy();
    }

    /** Starts the stand-in and waits until it takes flows. */
    private void startServer(File homeDir) throws Exception {
        // Uses the same Java installation as the test. redirectErrorStream merges standard error
        // into the stream that output reads, so text printed to either stream shows up among the
        // returned lines.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dwatt.server.homeDir=" + homeDir, "-cp", System.getProperty("stubs.classes"),
            "com.wm.app.b2b.server.Main").redirectErrorStream(true).start();
        input = new OutputStreamWriter(server.getOutputStream());
        output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Matches only the prefix, because the full greeting line goes on with more text.
        readUntil("Integration Server stand-in ready");
    }

    private List<String> readUntil(String prefix) throws Exception {
        List<String> lines = new ArrayList<>();
        String line;
        // Collects the lines before the first line starting with prefix. The marker line itself is
        // consumed and not returned.
        while (!(line = output.readLine()).startsWith(prefix)) {
            lines.add(line);
        }
        return lines;
    }

    /** Types the flow; returns what the server printed while running it, and before. */
    private List<String> runFlow() throws Exception {
        // The newline ends the line the server reads. flush is needed because OutputStreamWriter
        // buffers, so without it the server would never see the flow and readUntil would wait
        // until the timeout.
        input.write(FLOW + "\n");
        input.flush();
        return readUntil("Flow done");
    }

    private void attach() {
        // Runs the attacher inside the test JVM against the child's pid. Its effect is checked in
        // the output of the next runFlow.
        Attacher.main(new String[] {String.valueOf(server.pid()), System.getProperty("agent.jar")});
    }

    private static List<String> coverage(List<String> lines) {
        List<String> coverage = new ArrayList<>();
        for (String line : lines) {
            if (line.contains("Coverage:")) {
                coverage.add(line);
            }
        }
        return coverage;
    }

    /**
     * The timeout ends the test if a marker line never arrives and readLine blocks.
     */
    @Test(timeout = 60000)
    public void reportsEveryHookedCallOnceAttached() throws Exception {
        // Uses the working directory as home; this test relies on the template being found there.
        startServer(new File("."));
        // the flow classes are loaded before the agent comes, as in a running server
        assertEquals(Collections.emptyList(), coverage(runFlow()));

        attach();
        assertEquals(COVERAGE, coverage(runFlow()));

        // A second attach must report that instrumentation is already active and still yield each
        // coverage line exactly once, not twice.
        attach();
        List<String> lines = runFlow();
        assertTrue(lines.contains("=== Instrumentation already active"));
        assertEquals(COVERAGE, coverage(lines));
    }

    @Test(timeout = 60000)
    public void withoutTemplateReportsItAndInstrumentsNothing() throws Exception {
        startServer(emptyHome.getRoot());
        attach();
        List<String> lines = runFlow();
        // lines.toString() joins all the lines, so the message may appear inside any line rather
        // than having to be a whole line.
        assertTrue(lines.toString().contains("template does not exist"));
        assertEquals(Collections.emptyList(), coverage(lines));
    }
}
