/*
 * Builds a FlowState class in memory with two pop overloads and passes its bytes through
 * CoverageTransformer. It then compares each overload's bytecode before and after to show that
 * only the no-argument pop is rewritten.
 */
package iw.test.cv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import org.junit.Test;

public class CoverageTransformerTest {

    /**
     * Returns the raw bytecode of the pop overload with the given JVM descriptor, for example ()V
     * for no parameters and (I)V for one int parameter.
     */
    private static byte[] code(CtClass clazz, String descriptor) throws Exception {
        return clazz.getMethod("pop", descriptor).getMethodInfo2().getCodeAttribute().getCode();
    }

    @Test
    public void hooksOnlyTheMethodWhoseParametersMatchItsRule() throws Exception {
        CtClass flowState = new ClassPool(true).makeClass("com.wm.lang.flow.FlowState");
        flowState.addMethod(CtNewMethod.make("public void pop() { }", flowState));
        flowState.addMethod(CtNewMethod.make("public void pop(int levels) { }", flowState));

        CoverageTransformer ct = new CoverageTransformer();
        // Passes one dash-separated string: a code template containing __PARAMS__, followed by
        // quoted labels that match the method names in the expected coverage lines.
        ct.setTemplates("System.out.println(__PARAMS__);-\"invokeNode\"-\"pop\"-\"invoke\"-\"before\"-\"after\""
            + "-\"set\"-\"copy\"-\"markDelete\"-\"loop before\"-\"loop after\"");
        // Gives the class name in internal form, with slashes instead of dots.
        byte[] transformed = ct.transform(getClass().getClassLoader(), "com/wm/lang/flow/FlowState",
            null, null, flowState.toBytecode());
        CtClass result = new ClassPool(true).makeClass(new ByteArrayInputStream(transformed));

        assertArrayEquals(code(flowState, "(I)V"), code(result, "(I)V"));
        assertFalse(Arrays.equals(code(flowState, "()V"), code(result, "()V")));
    }
}
