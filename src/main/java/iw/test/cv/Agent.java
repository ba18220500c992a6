/*
 * Runs inside a live JVM when attached at runtime and installs a coverage transformer. agentmain
 * reads a template file from the server home, undoes a three-byte swap, Base64-decodes it, passes
 * the text to CoverageTransformer, registers that transformer as retransform-capable, and then
 * retransforms the target classes that are already loaded. A system property records a successful
 * install, so a second attach returns early. When the template cannot be read, nothing is
 * registered and the property stays unset, so a later attach tries again.
 */
package iw.test.cv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

public class Agent {

    /**
     * Load-time entry point that does nothing, so instrumentation happens only through a runtime
     * attach that calls agentmain.
     */
    public static void premain(String agentArguments, Instrumentation inst) {
        // not used
    }

    public static void agentmain(String agentArguments, Instrumentation inst) {

        if ("true".equals(System.getProperty("iw.test.agent.coverage.instrumented"))) {
            CoverageLogger.logger.info("=== Instrumentation already active");
            System.out.println("=== Instrumentation already active");
            return;
        }

        CoverageLogger.logger.fine("Attaching Code Coverage Agent...");

        CoverageLogger.logger.fine("Class Redefinition   supported: "
            + inst.isRedefineClassesSupported());
        CoverageLogger.logger.fine("Class Transformation supported: "
            + inst.isRetransformClassesSupported());

        // add transformer function
        CoverageTransformer ct = new CoverageTransformer();
        String template;
        if ((template = readTemplate()) != null) {
            ct.setTemplates(template);
            // The true flag makes the transformer retransform-capable; without it,
            // retransformClasses below would not pass already loaded flow classes through it.
            inst.addTransformer(ct, true);

            // Transform already loaded classes
            retransformLoadedClasses(inst);

            CoverageLogger.logger.fine("Code Coverage Agent attached.");
            System.setProperty("iw.test.agent.coverage.instrumented", "true");
        }
    }

    private static void retransformLoadedClasses(Instrumentation inst) {
        // Check already loaded classes
        Class[] allLoadedClasses = inst.getAllLoadedClasses();
        ArrayList<Class<?>> targetClasses = new ArrayList<>();

        List<String> classes = CoverageTransformer.getTargetClassNames();
        // Class.getName gives dotted names, the same form getTargetClassNames uses; transform
        // receives slash-separated names and converts them itself.
        for (Class c : allLoadedClasses) {
            String className = c.getName();
            if (classes.contains(className)) {
                targetClasses.add(c);
                CoverageLogger.logger.fine("Added to list: " + className);
            }
        }

        try {
            // When no target class is loaded yet, the array is empty and nothing happens here;
            // those classes are instrumented later as they load, through the registered
            // transformer.
            inst.retransformClasses(targetClasses.toArray(new Class[targetClasses.size()]));
        } catch (UnmodifiableClassException e) {
            CoverageLogger.logger.log(Level.SEVERE, "Could not transform classes:", e.getCause());
        }

    }

    /**
     * Reads hook template from disk and base64-decodes it (+ byte swapping)
     */
    private static String readTemplate() {
        // The path is built by string concatenation, so an unset watt.server.homeDir yields a path
        // starting with "null", which fails the existence check and makes this method return null.
        File f = new File(System.getProperty("watt.server.homeDir")
            + "/packages/IwTestAgent/resources/templates/template");

        if (!f.exists()) {
            CoverageLogger.logger.severe("Cannot load Code Coverage Agent: template does not exist: " + f);
            return null;
        }

        byte[] fileArray = null;

        try {
            fileArray = readFileBytes(f);
            // The swap runs on the raw file bytes before decoding, because the decoder must see
            // the restored characters; the MIME decoder also accepts line separators in the file.
            swapTemplateBytes(fileArray);
            fileArray = Base64.getMimeDecoder().decode(fileArray);
            return new String(fileArray, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CoverageLogger.logger.severe("Cannot load Code Coverage Agent: " + e.getClass()
                + ": " + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    /*
     * Reads a file into byte array
     * Quick/dirty solution...
     */
    private static byte[] readFileBytes(File f) throws Exception {

        if (!f.exists())
            throw new Exception(f + " does not exist");

        long length;
        // Files over 5000 bytes are rejected, which also keeps the int casts of the length below
        // in range.
        if ((length = f.length()) > 5000) throw new Exception("File too big: " + f.length());

        try {
            byte[] fileArray = new byte[(int) f.length()];

            FileInputStream fin = new FileInputStream(f);
            fin.read(fileArray, 0, (int) length);
            fin.close();

            return fileArray;

        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    /**
     * Swap 1st and 3rd byte of each group of three bytes.
     */
    private static void swapTemplateBytes(byte[] array) {
        int length = array.length - 1;
        // The loop runs while i is below array.length minus 3, so a group is swapped only if it
        // ends before the final byte: for 6 bytes only bytes 0 and 2 are exchanged, and for 7
        // bytes bytes 3 and 5 are exchanged as well. Applying the swap twice restores the input.
        for (int i = 0; i < length - 2; i += 3) {
            byte byte0 = array[i];
            array[i] = array[i + 2];
            array[i + 2] = byte0;
        }
    }

}
