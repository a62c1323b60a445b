/*
 * Checks which log lines UserCmdTrace writes to the "CtgMQUserCmd" logger for a request, depending
 * on the console flags it carries. Before each test a ListAppender is attached to collect the
 * events. The trace helper sends one request through traceBegin and then traceEnd on a context of
 * a Netty EmbeddedChannel. It returns the formatted messages and empties the list.
 */
package com.alibaba.rocketmq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.remoting.protocol.RemotingFlagType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class UserCmdTraceTest {
    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
    /**
     * The cast to the logback Logger is what allows an appender to be added, so the test needs
     * logback to back slf4j.
     */
    private final Logger logger = (Logger) LoggerFactory.getLogger("CtgMQUserCmd");
    private ChannelHandlerContext ctx;


    @Before
    public void setUp() {
        appender.start();
        logger.addAppender(appender);
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // The pipeline's first context only gives UserCmdTrace a channel to read from. The
        // "embedded" text in the expected lines is the remote address an EmbeddedChannel reports.
        ctx = channel.pipeline().firstContext();
    }


    @After
    public void tearDown() {
        logger.detachAppender(appender);
    }


    private List<String> trace(int flag, RemotingCommand response) {
        RemotingCommand request = RemotingCommand.createRequestCommand(RequestCode.GET_BROKER_CONFIG, null);
        // The flag is ORed in so that any bits createRequestCommand already set are kept.
        request.setFlag(request.getFlag() | flag);
        UserCmdTrace.traceBegin(ctx, request);
        UserCmdTrace.traceEnd(ctx, request, response);
        List<String> lines = new ArrayList<String>();
        for (ILoggingEvent event : appender.list) {
            lines.add(event.getFormattedMessage());
        }
        // Cleared so the next call of trace returns only its own lines.
        appender.list.clear();
        return lines;
    }


    @Test
    public void consoleFlagsDecideTheTraceLines() {
        RemotingCommand response = RemotingCommand.createResponseCommand(ResponseCode.NO_PERMISSION, "no");

        List<String> lines = trace(RemotingFlagType.CMD_CONSOLE_FLAG, response);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("[CmdConsole-GET_BROKER_CONFIG-26]embedded trace begin, "));
        assertTrue(lines.get(1), lines.get(1).startsWith("[CmdConsole-GET_BROKER_CONFIG-26]embedded trace end, resp=NO_PERMISSION, "));

        // With a null response, the end line stops at "resp=null" with nothing after it.
        lines = trace(RemotingFlagType.WEB_CONSOLE_FLAG, null);
        assertTrue(lines.get(0), lines.get(0).startsWith("[WebConsole-GET_BROKER_CONFIG-26]"));
        assertEquals("[WebConsole-GET_BROKER_CONFIG-26]embedded trace end, resp=null", lines.get(1));

        // When both flags are set, the command console prefix is the one expected.
        lines = trace(RemotingFlagType.CMD_CONSOLE_FLAG | RemotingFlagType.WEB_CONSOLE_FLAG,
            RemotingCommand.createResponseCommand(ResponseCode.SUCCESS, null));
        assertTrue(lines.get(0), lines.get(0).startsWith("[CmdConsole-"));
        assertTrue(lines.get(1), lines.get(1).contains("resp=SUCCESS"));

        // With no console flag, neither traceBegin nor traceEnd logs anything.
        assertEquals(0, trace(RemotingFlagType.DEFAULT_FLAG, response).size());
    }
}
