/*
 * Holds the logger shared by the agent classes and configures it once, when the class is
 * initialized.
 */
package iw.test.cv;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoverageLogger {
    public final static Logger logger = Logger.getLogger(CoverageLogger.class.getName());

    static {
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        ch.setFormatter(new LogFormatter());

        Handler[] handlers = logger.getHandlers();
        boolean consoleHandlerPresent = false;
        for (Handler h : handlers) {
            if (h instanceof ConsoleHandler) {
                consoleHandlerPresent = true;
            }
        }
        System.out.println("ConsoleHandler already present: " + consoleHandlerPresent);
        // Level FINEST lets every record reach the handler, which prints only INFO and above;
        // turning off parent handlers keeps records from printing twice. When a console handler is
        // already present, none of this changes.
        if (!consoleHandlerPresent) {
                logger.addHandler(ch);
                logger.getHandlers();
                logger.setLevel(Level.FINEST);
                logger.setUseParentHandlers(false);
        }
    }
}
