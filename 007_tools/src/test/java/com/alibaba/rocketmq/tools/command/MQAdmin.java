package com.alibaba.rocketmq.tools.command;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs mqadmin (or another program) as a user types it, and answers what it printed (standard
 * output and error).
 */
class MQAdmin {
    static String run(final String commandLine) {
        return printed(() -> MQAdminStartup.main(commandLine.split(" ")));
    }

    interface Program {
        void run() throws Exception;
    }


    /**
     * What the program printed; its exception fails the test.
     */
    static String printed(Program program) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        PrintStream printed = new PrintStream(out, true);
        System.setOut(printed);
        System.setErr(printed);
        try {
            program.run();
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        stdout.print(out);
        return out.toString();
    }


    static boolean hasLine(String printed, String regex) {
        for (String line : printed.split("\n")) {
            if (line.matches(regex)) {
                return true;
            }
        }
        return false;
    }
}
