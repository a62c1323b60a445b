/*
 * Checks three small rules of the common module. The default alarm prints its line to standard
 * output, and a class that is not an MQAlarm fails. Rollback file names parse back into their
 * parts, and first-consume mechanisms are looked up by code.
 */
package com.alibaba.rocketmq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.alibaba.rocketmq.common.alarm.MQAlarmFactory;
import com.alibaba.rocketmq.common.protocol.consume.FirstConsumeMechanismEnum;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class CommonRulesTest {

    @Test
    public void defaultAlarmPrintsTheAlarmLineAndOtherClassesFail() throws Exception {
        MQAlarm alarm = MQAlarmFactory.createMQAlarm(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for a buffer and restored in finally, so a failing alarm call
        // cannot leave it redirected for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            alarm.alarm("42", "disk", "full");
        }
        finally {
            System.setOut(stdout);
        }
        // Splits on an optional carriage return so the check holds with either line ending, and
        // matches one whole line among any others printed.
        assertTrue(out.toString(), Arrays.asList(out.toString().split("\\r?\\n"))
            .contains("MQALARM alarmID[42] title [disk] alarmMessage[full]"));

        try {
            MQAlarmFactory.createMQAlarm("java.lang.Object");
            fail("a class that is not an MQAlarm was accepted");
        }
        catch (ClassCastException expected) {
        }
    }


    @Test
    public void rollbackFileNamesParseBackAndBadNamesFail() throws Exception {
        RollbackFileInfo built = new RollbackFileInfo(1000, 0, 4096);
        RollbackFileInfo parsed = new RollbackFileInfo(built.getPathName());
        assertEquals(1000, parsed.getCheckpointTime());
        assertEquals(0, parsed.getStartOffset());
        assertEquals(4096, parsed.getEndOffset());
        assertEquals(built.getCreateTime(), parsed.getCreateTime());

        // The rejected names have three parts, five parts and a non-number, so a valid name has
        // exactly four underscore-separated numbers.
        for (String bad : new String[] { "1000_0_4096", "1000_0_4096_5000_1", "1000_x_4096_5000" }) {
            try {
                new RollbackFileInfo(bad);
                fail(bad + " was accepted");
            }
            catch (Exception expected) {
            }
        }
    }


    @Test
    public void firstConsumeMechanismByCode() {
        assertEquals(FirstConsumeMechanismEnum.FIRST, FirstConsumeMechanismEnum.get(2));
        assertEquals(FirstConsumeMechanismEnum.LAST, FirstConsumeMechanismEnum.get(new Integer(3)));
        // Codes with no mechanism, and null, give null rather than an exception.
        assertNull(FirstConsumeMechanismEnum.get(4));
        assertNull(FirstConsumeMechanismEnum.get(null));
        assertTrue(FirstConsumeMechanismEnum.CLIENT.getName().length() > 0);
    }
}
