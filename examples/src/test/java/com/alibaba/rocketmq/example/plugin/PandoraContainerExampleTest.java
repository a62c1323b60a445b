/*
 * Runs the container example in-process under different values of the disable property and checks
 * the verdict it prints, catching standard output in a buffer.
 */
package com.alibaba.rocketmq.example.plugin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class PandoraContainerExampleTest {

    @After
    public void clearProperty() {
        System.clearProperty("disable.pandora.rocketmq");
    }


    /**
     * A null argument leaves the property untouched rather than clearing it, so a call with null
     * only sees no value if no earlier call set one; System.out is put back in finally so that a
     * main that throws leaves no later output captured.
     */
    private static String runContainer(String disable) throws Exception {
        if (disable != null) {
            System.setProperty("disable.pandora.rocketmq", disable);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            PandoraContainerExample.main(new String[0]);
        }
        finally {
            System.setOut(stdout);
        }
        return out.toString();
    }


    @Test
    public void theHookRefusesStartupOnlyWhenDisabled() throws Exception {
        // This runs first, while the property is still unset, since the null call cannot undo a
        // value that a later call sets.
        assertTrue(runContainer(null).contains("startup permitted"));
        assertTrue(runContainer("false").contains("startup permitted"));
        // "True" with a capital letter is expected to refuse startup, so the test requires the
        // hook to read the property without regard to case.
        assertTrue(runContainer("True").contains("startup refused"));
    }
}
