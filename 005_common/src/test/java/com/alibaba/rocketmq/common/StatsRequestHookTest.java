/*
 * Checks that StatsRequestHook counts each request into the REQUEST_CMD_NUMS stats of a
 * RemotingStatsManager, keyed by the remote address, "@" and the request code, and that it leaves
 * response commands uncounted.
 */
package com.alibaba.rocketmq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.rocketmq.common.hook.StatsRequestHook;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.common.stats.RemotingStatsManager;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import org.junit.Test;

public class StatsRequestHookTest {

    @Test
    public void requestsAreCountedPerAddressAndCodeAndResponsesAreNot() {
        RemotingStatsManager stats = new RemotingStatsManager();
        try {
            StatsRequestHook hook = new StatsRequestHook(stats);
            RemotingCommand send = RemotingCommand.createRequestCommand(RequestCode.SEND_MESSAGE, null);
            hook.doBeforeRequest("127.0.0.1:4001", send);
            hook.doBeforeRequest("127.0.0.1:4001", send);
            hook.doBeforeRequest("127.0.0.1:4002", RemotingCommand.createRequestCommand(RequestCode.PULL_MESSAGE, null));
            hook.doBeforeRequest("127.0.0.1:4003", RemotingCommand.createResponseCommand(ResponseCode.SUCCESS, null));

            assertEquals(2, stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, "127.0.0.1:4001@10").getValue().get());
            assertEquals(1, stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, "127.0.0.1:4002@11").getValue().get());
            // A response command creates no stats item at all, so the lookup answers null rather
            // than a zero count.
            assertNull(stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, "127.0.0.1:4003@0"));
        }
        finally {
            // The manager is shut down in finally, so it stops even when an assertion fails.
            stats.shutdown();
        }
    }
}
