/*
 * Command-line tool that connects through the Attach API to a JVM given by process id and loads
 * the agent jar into it, which runs Agent.agentmain in that process. Before attaching, it checks
 * only that the jar path exists.
 */
package iw.test.cv;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;

/**
 * Code Coverage Attacher for webMethods Integration Server
 * Attaches the Code Coverage Agent to a running Integration Server.
 *
 * <p>Usage: iw.test.cv.Attacher PROCESS_ID /path/to/agentjar
 */
public class Attacher {

    public static void main(String[] args) {

        if (args.length < 2) {
            System.out.println("Please provide the process Id as the first argument and the name of the agent jar as the second");
            return;
        }
        String pid = args[0];
        String agentJarPath = args[1];
        File f = new File(agentJarPath);

        if (!f.exists()) {
            System.out.println("Agent jar does not exist: " + agentJarPath);
            return;
        }

        VirtualMachine vm = null;

        try {
            vm = VirtualMachine.attach(pid);
            // Failures from attach or loadAgent are printed and not rethrown.
            vm.loadAgent(agentJarPath);
            System.out.println("[INFO] Code Coverage Agent loaded in process " + pid);
        } catch (Exception e) {
            System.out.println("[ERROR] Cannot load agent: " + e.getClass() + ": "
                + e.getMessage());
            e.printStackTrace();
        } finally {
            // vm stays null when attach itself failed, so detach runs only for an established
            // connection, including when loadAgent threw.
            if (vm != null) {
                try {
                    vm.detach();
                    System.out.println("Detached from VM with processID " + pid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
