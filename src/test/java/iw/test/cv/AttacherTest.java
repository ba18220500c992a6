/*
 * Runs Attacher.main with standard output captured and checks the message it prints in two cases:
 * when only a process id is given, and when the agent jar path does not exist.
 */
package iw.test.cv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AttacherTest {

    /**
     * Swaps System.out for a buffer only during the call. The finally block restores it even if
     * main throws, so later tests do not print into the buffer. trim drops the trailing line
     * separator before the exact comparison.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Attacher.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void checksItsArgumentsBeforeAttaching() {
        assertEquals("Please provide the process Id as the first argument and the name of the agent jar as the second",
            run("1"));
        // the own process id: attaching would be tried, and refused, were the check missing
        String pid = String.valueOf(ProcessHandle.current().pid());
        assertEquals("Agent jar does not exist: target/no-such-agent.jar",
            run(pid, "target/no-such-agent.jar"));
    }
}
