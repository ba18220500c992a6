/*
 * Instruments a fixed set of Integration Server flow-engine classes as they are loaded or
 * retransformed. transform filters on getTargetClassNames and builds a Javassist class from the
 * incoming bytes. For each declared method whose class-and-name key has a case, it checks the
 * parameter types against hookRules and then inserts code built from the template parts. The class
 * paths of the defining loader and of server loaders are added to the shared ClassPool so that
 * parameter types can be resolved. setTemplates must run before classes arrive, and a static list
 * records processed names so each class is handled once.
 */
package iw.test.cv;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public final class CoverageTransformer implements ClassFileTransformer {

    /**
     * Maps methods to hook ("class|method") to the method name and the
     * expected parameter signature (types joined by ";").
     */
    private static Map<String, List<String>> hookRules = new HashMap<>();

    static {
        // ****************
        // FlowState hooks
        // ****************
        hookRules.put("com.wm.lang.flow.FlowState|invokeNode",
            Arrays.asList("invokeNode", "com.wm.lang.flow.FlowElement"));

        hookRules.put("com.wm.lang.flow.FlowState|pop",
            Arrays.asList("pop", ""));

        hookRules.put("com.wm.lang.flow.FlowState|push",
            Arrays.asList("push", ""));


        // ****************
        // FlowRetry hooks
        // ****************
        hookRules.put("com.wm.lang.flow.FlowRetry|invoke",
            Arrays.asList("invoke", "com.wm.lang.flow.FlowState"));

        // ******************
        // FlowInvoke hooks
        // ******************
        hookRules.put("com.wm.lang.flow.FlowInvoke|invoke",
            Arrays.asList("invoke", "com.wm.lang.flow.FlowState"));


        // **********************
        // FlowMapInvoke.invokeService
        // **********************
        hookRules.put("com.wm.lang.flow.FlowMapInvoke|invokeService",
            Arrays.asList("invokeService", "com.wm.data.IData;com.wm.lang.flow.FlowState"));

        // ***********************
        // FlowMapSet hooks      *
        // ***********************
        hookRules.put("com.wm.lang.flow.FlowMapSet|set",
            Arrays.asList("set", "com.wm.data.IData;com.wm.data.IData;com.wm.lang.flow.FlowState"));

        // ************************
        // FlowMapCopy             *
        // ************************
        hookRules.put("com.wm.lang.flow.FlowMapCopy|copy",
            Arrays.asList("copy", "com.wm.data.IData;com.wm.data.IData;com.wm.data.IData"));

        // ****************************
        // FlowMapDelete               *
        // ****************************
        hookRules.put("com.wm.lang.flow.FlowMapDelete|markDelete",
            Arrays.asList("markDelete", "com.wm.data.IData"));

        // *************************
        // FlowMapForEach
        // *************************
        hookRules.put("com.wm.lang.flow.FlowMapForEach|loop",
            Arrays.asList("loop", "com.wm.lang.flow.FlowState"));
    }

    /**
     * Returns the parameter signature of the hook rule stored under the given key,
     * if that rule contains the given entry.
     */
    private static String findSignature(String ruleId, String entry) {
        // A missing rule here would throw NullPointerException; the only caller builds the key
        // only for switch cases, and each of those has a rule.
        List<String> hookRule = hookRules.get(ruleId);
        Iterator<String> it = hookRule.iterator();
        while (it.hasNext()) {
            // Both elements are compared with entry; given the method name, index 0 matches and
            // index 1 is returned.
            if (it.next().equals(entry)) {
                return hookRule.get(1);
            }
        }
        return null;
    }

    /**
     * Template parts, split from the template file at "-"
     */
    private String[] templates;

    /**
     * Classes to instrument
     */
    public static List<String> getTargetClassNames() {
        // Each call returns a new fixed-size list of dotted names, so callers holding slash-form
        // names must convert them first.
        return Arrays.asList("com.wm.lang.flow.FlowState",
            "com.wm.lang.flow.FlowRetry",
            "com.wm.lang.flow.FlowInvoke",
            "com.wm.lang.flow.FlowMapInvoke",
            "com.wm.lang.flow.FlowMapSet",
            "com.wm.lang.flow.FlowMapCopy",
            "com.wm.lang.flow.FlowMapDelete",
            "com.wm.lang.flow.FlowMapForEach");
    }

    /**
     * Static, so it is shared by every transformer instance, and it holds slash-form names as
     * passed to transform. A name is added even when instrumentation failed, so that class is not
     * attempted again, and a later class with the same name from another loader passes through
     * unchanged.
     */
    private static final List<String> transformedClasses = new ArrayList<>();

    /**
     * Set templates that are used to extend methods at runtime
     */
    public final void setTemplates(String templates) {
        // split drops trailing empty parts; transform reads indices 0 through 10, so the text
        // needs at least 11 parts, or each class that reaches a missing index is logged and left
        // unchanged.
        this.templates = templates.split("-");
        for (String t : this.templates) {
            CoverageLogger.logger.finest("Using template: " + "\n" + t);
        }
    }

    @Override
    public final byte[] transform(ClassLoader loader, String className,
        Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
        byte[] classfileBuffer) {

        // The incoming buffer is the result for every skipped class and for every class whose
        // processing throws, because byteCode is reassigned only after all methods are processed.
        byte[] byteCode = classfileBuffer;

        // processing only 'interesting' classes
        if (getTargetClassNames().contains(className.replace("/", ".")) &&
            !transformedClasses.contains(className)) {

            // The default pool is one JVM-wide instance, so loader paths appended here accumulate
            // across calls.
            ClassPool classPool = ClassPool.getDefault();
            classPool.appendClassPath(new LoaderClassPath(loader));

            // append ServerClassLoader (Target of reflection to load classes) to classpath
            try {
                appendServerClassPath(classPool);
            } catch (Exception e) {
                // Reflective failures arrive wrapped, so the cause is logged when present.
                // Transformation still continues with only the defining loader on the path;
                // parameter types that cannot be resolved then make matchesSignature return false.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                CoverageLogger.logger.severe("Could not extend server class loader class path: "
                    + cause.getClass().getName() + ": "
                    + cause.getMessage());
            }


            // Start Javassist transformation
            try {
                // The class is parsed from the supplied bytes rather than looked up in the pool,
                // so it is exactly the version being defined or retransformed.
                CtClass clazz = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
                CoverageLogger.logger.fine("=== " + clazz.getName());

                // Thrown inside the try, so a transformer without templates logs the class and
                // returns its bytes unchanged.
                if (templates == null) {
                    throw new Exception("Could not read template");
                }

                // Iterate over all declared methods
                for (CtMethod method : clazz.getDeclaredMethods()) {

                    // The key joins the dotted class name with the bare method name, so overloads
                    // share one case and matchesSignature selects the overload whose parameters
                    // fit; keys without a case fall through untouched.
                    String key = clazz.getName() + "|" + method.getName();
                    switch (key) {

                        case "com.wm.lang.flow.FlowState|invokeNode":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowState")) {
                                // Part 0 is a wrapper holding the __PARAMS__ placeholder, and each
                                // hook substitutes its own part: part 1 here, part 2 for pop, and
                                // so on up to part 10.
                                String template = templates[0].replace("__PARAMS__", templates[1]);
                                // insertBefore compiles the source with Javassist and runs it on
                                // every entry to the method.
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowState|pop":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowState")) {
                                String template = templates[0].replace("__PARAMS__", templates[2]);
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowInvoke|invoke":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowInvoke")) {
                                CoverageLogger.logger.fine("Enhancing method: " + method.getLongName());
                                String template = templates[0].replace("__PARAMS__", templates[3]);
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;


                        case "com.wm.lang.flow.FlowMapInvoke|invokeService":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowMapInvoke")) {
                                String template = templates[0].replace("__PARAMS__", templates[4]);
                                method.insertBefore(template);
                                template = templates[0].replace("__PARAMS__", templates[5]);
                                // insertAfter adds code that runs on normal return, so this hook
                                // records entry with part 4 and completion with part 5; an exit by
                                // exception runs only the entry code.
                                method.insertAfter(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowMapSet|set":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowMapSet")) {
                                String template = templates[0].replace("__PARAMS__", templates[6]);
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowMapCopy|copy":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowMapCopy")) {
                                String template = templates[0].replace("__PARAMS__", templates[7]);
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowMapDelete|markDelete":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowMapDelete")) {
                                String template = templates[0].replace("__PARAMS__", templates[8]);
                                method.insertBefore(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;

                        case "com.wm.lang.flow.FlowMapForEach|loop":
                            if (matchesSignature(method, "com.wm.lang.flow.FlowMapForEach")) {
                                String template = templates[0].replace("__PARAMS__", templates[9]);
                                method.insertBefore(template);
                                // loop gets the same entry and return pair, using parts 9 and 10.
                                template = templates[0].replace("__PARAMS__", templates[10]);
                                method.insertAfter(template);
                                CoverageLogger.logger.fine(
                                    "Method enhanced: " + method.getLongName());
                            }
                            break;
                    }
                }

                // toBytecode freezes the CtClass, and detach removes it from the pool, so a later
                // load of the same name is parsed fresh from its bytes.
                byteCode = clazz.toBytecode();
                clazz.detach();

            } catch (Exception e) {
                // if some processing fails report to logger
                CoverageLogger.logger.log(Level.SEVERE, className
                    + " processing failed .. "
                    + e.getClass().getName() + ": "
                    + e.getMessage(), e.getCause());
                e.printStackTrace();
            }

            transformedClasses.add(className);
            CoverageLogger.logger.fine("=== " + className.replace("/", ".")
                + " transformation complete");
        } else {
            // Classes we do not transform
            CoverageLogger.logger.fine("Class did not qualify: " + className);
        }

        return byteCode;
    }

    /**
     * Appends ServerClassLoader (Target of reflection to load classes) to classpath to access canonical class names.
     */
    private static void appendServerClassPath(ClassPool classPool) throws Exception {
        // get main IS thread to find class loader
        Thread mainISThread = null;

        // Enumeration starts at the current thread's group and includes its subgroups, so the
        // server thread is found only if it lives under that group.
        ThreadGroup root = Thread.currentThread().getThreadGroup();

        while (true) {
            ThreadMXBean thbean = ManagementFactory.getThreadMXBean();
            // The array starts at twice the live thread count and doubles again whenever enumerate
            // fills it, since a full array may have left threads out: with 40 threads it tries 80
            // slots, then 160 if all 80 were filled.
            int nAlloc = thbean.getThreadCount();
            int n = 0;
            Thread[] threads;
            do {
                nAlloc *= 2;
                threads = new Thread[nAlloc];
                n = root.enumerate(threads, true);
            } while (n == nAlloc);

            // find the main IS Thread
            for (Thread t : threads) {
                if (t != null && t.getName().equals("webMethods Integration Server")) {
                    mainISThread = t;
                    break;
                }
            }
            // The outer loop always ends after one pass.
            break;
        }

        if (mainISThread == null) {
            throw new Exception(
                "Could not locate main IS thread: webMethods Integration Server");
        }

        // Both server loaders are appended so Javassist can resolve the server types named in flow
        // method parameter lists.
        classPool.appendClassPath(
            new LoaderClassPath(mainISThread.getContextClassLoader()));

        // get system class loader from IS class loader
        Class c = mainISThread.getContextClassLoader().loadClass(
            "com.wm.app.b2b.server.ServerClassLoader");
        // getCurrent is looked up only among ServerClassLoader's own declared methods and is
        // called with the Class object as the receiver; a result that is not a ClassLoader makes
        // the cast throw.
        Method getCurrent = c.getDeclaredMethod("getCurrent");

        ClassLoader systemClassloader = (ClassLoader) getCurrent.invoke(c);

        classPool.appendClassPath(
            new LoaderClassPath(systemClassloader));
    }

    private static boolean matchesSignature(CtMethod m, String className) {

        try {
            // Get matcher signature for this method
            String ruleId = className + "|" + m.getName();
            // For every rule in hookRules, index 0 repeats the method part of its key, so this
            // check passes whenever the rule exists.
            String method = hookRules.get(ruleId).get(0);
            String signature;

            if (!m.getName().equals(method)) {
                return false;
            }

            if ((signature = findSignature(ruleId, method)) == null) {
                return false;
            }

            // compare the method's parameter types with the rule's signature
            CtClass[] parameterTypes = m.getParameterTypes();
            StringBuffer sb = new StringBuffer();
            // Names are joined with ";" and no trailing separator: set(IData, IData, FlowState)
            // yields com.wm.data.IData;com.wm.data.IData;com.wm.lang.flow.FlowState, and a method
            // without parameters yields the empty string.
            for (int i = 0; i < parameterTypes.length; i++) {
                sb.append(parameterTypes[i].getName());
                if (!(i == parameterTypes.length -1)) {
                    sb.append(";");
                }
            }

            if (sb.toString().equals(signature)) {
                return true;
            }

        } catch (NotFoundException e) {
            CoverageLogger.logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
}
