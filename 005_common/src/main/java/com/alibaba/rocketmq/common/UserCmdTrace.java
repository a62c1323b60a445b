/*
 * Logs the start and end of requests that carry a command-console or web-console flag bit, and
 * leaves all other requests unlogged. traceBegin logs the incoming request and traceEnd logs its
 * response. Both use the same flag check and the same prefix: console kind, request code name,
 * request code number and peer address. This lets the begin and end lines for one request be
 * matched in the log.
 */
package com.alibaba.rocketmq.common;

import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.remoting.common.RemotingHelper;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.remoting.protocol.RemotingFlagType;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCmdTrace {

    /**
     * Logs to a logger named by a fixed string rather than by class, so logging configuration can
     * send these entries to their own output.
     */
    private static final Logger log = LoggerFactory.getLogger("CtgMQUserCmd");


    /**
     * True if either console bit is set in the request's flag word; other bits are ignored.
     */
    private static boolean isUserCommand(RemotingCommand request){
        return (request.getFlag() & RemotingFlagType.CMD_CONSOLE_FLAG) != 0 || (request.getFlag() & RemotingFlagType.WEB_CONSOLE_FLAG) != 0;
    }

    /**
     * The command-console bit is tested first, so a request carrying both bits is labelled
     * CmdConsole. Default appears only when called on a request with neither bit.
     */
    private static String commandType(RemotingCommand request){
        if((request.getFlag() & RemotingFlagType.CMD_CONSOLE_FLAG) != 0) return "CmdConsole";
        if((request.getFlag() & RemotingFlagType.WEB_CONSOLE_FLAG) != 0) return "WebConsole";
        return "Default";
    }

    public static void traceBegin(ChannelHandlerContext ctx, RemotingCommand request){
        if(isUserCommand(request)){
            String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
            log.info("[{}-{}-{}]{} trace begin, {}", 
                    commandType(request), 
                    RequestCode.getRequestCodeName(request.getCode()), request.getCode(), 
                    remoteAddr, 
                    request);
        }
    }

    public static void traceEnd(ChannelHandlerContext ctx, RemotingCommand request, RemotingCommand response){
        if(isUserCommand(request)){
            String remoteAddr = RemotingHelper.parseChannelRemoteAddr(ctx.channel());
            // A null response still produces an end entry marked resp=null, so every logged begin
            // has a matching end.
            if(response != null){
                log.info("[{}-{}-{}]{} trace end, resp={}, {}", 
                        commandType(request), 
                        RequestCode.getRequestCodeName(request.getCode()), request.getCode(), 
                        remoteAddr,
                        ResponseCode.getResponseCodeName(response.getCode()),
                        response);
            }else{
                log.info("[{}-{}-{}]{} trace end, resp=null",
                        commandType(request), 
                        RequestCode.getRequestCodeName(request.getCode()), request.getCode(), 
                        remoteAddr);
            }
        }
    }
}
