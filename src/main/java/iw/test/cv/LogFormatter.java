package iw.test.cv;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes one line per log record: its level and its message,
 * followed by the exception where the record carries one.
 */
public class LogFormatter extends Formatter {

    /**
     * One call gives one string: the level line, then the full stack trace where the record has an
     * exception.
     */
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(record.getLevel()).append("] ")
            .append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            // printStackTrace writes the causes too; the StringWriter keeps all of it in the
            // returned string.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
