/*
 * RPC hook that counts request commands, per remote address and request code, in a shared
 * RemotingStatsManager. Only doBeforeRequest records anything, and only for REQUEST_COMMAND.
 * Responses, other types, a null command and the after-response callback all add nothing.
 */
package com.alibaba.rocketmq.common.hook;

import com.alibaba.rocketmq.common.stats.RemotingStatsManager;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

public class StatsRequestHook implements RPCHook {

    /**
     * Must be non-null, because every request command reaching doBeforeRequest calls it.
     */
    RemotingStatsManager remotingStatsManager = null;

    public StatsRequestHook(RemotingStatsManager remotingStatsManager) {
        this.remotingStatsManager = remotingStatsManager;
    }

    @Override
    public void doBeforeRequest(final String remoteAddr, final RemotingCommand request) {
        RemotingCommand cmd = request;
        if (cmd != null) {
            switch (cmd.getType()) {
            case REQUEST_COMMAND:
                if (request == null)
                    return;
                // The counter key is remoteAddr@code, for example address A and code 10 give
                // "A@10", so each address and code pair counts separately. A null remoteAddr makes
                // this StringBuffer constructor throw NullPointerException.
                final StringBuffer sb = new StringBuffer(remoteAddr);
                sb.append("@");
                sb.append(cmd.getCode());
                remotingStatsManager.incRequestCmdNums(sb.toString());
                break;
            case RESPONSE_COMMAND:
                break;
            default:
                ;
            }
        }
    }

    @Override
    public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {

    }

}
