/*
 * Static helpers that turn RocketMQ produce and consume calls into agent metrics. On send,
 * buildProduceParameters parses the broker address, records the body size and reports the call as
 * external with MessageOutHeaders, so headers travel in user properties; the byte-size setters can
 * later overwrite that size. On receive, reportConsume reports the consumer side with
 * MessageExtInHeaders. saveConsumeParameters and nameTransaction copy message properties into the
 * current action and name it by topic. The reporting helpers catch exceptions and log them at
 * debug level.
 */
package com.zenbevex.agent.plugin.rocketmq_3_2_6;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.DestinationType;
import com.tingyun.api.agent.datastore.MessageConsumeParameters;
import com.tingyun.api.agent.datastore.MessageProduceParameters;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RocketMQUtil {
	public static String getLibraryName() {
		return "RocketMQ";
	}

	/**
	 * Returns the parameters so the caller can update the byte size later. Returns null for a null
	 * message or when any step inside the try throws, including a non-numeric port.
	 */
	public static MessageProduceParameters buildProduceParameters(Message message, String instance, TracedMethod method) {
		if (message == null) {
			return null;
		}

		final String libraryName = getLibraryName();
		int messageSize = message.getBody().length;
		try {
			AgentProxy.privateApi.addCustomAttribute("message.byte", messageSize);

			// These defaults apply when instance is null, empty or has more than one colon. For
			// example, "broker1:9876" gives broker1 and 9876, "broker1" gives broker1 and 80, and
			// "a:b:c" keeps unknown and 80.
			String host = "unknown";
			int port = 80;
			if (instance != null && !instance.equals("")) {
				String[] hostAndPort = instance.split(":");
				if (hostAndPort.length == 2) {
					host = hostAndPort[0];
					port = Integer.parseInt(hostAndPort[1]);
				} else if (hostAndPort.length == 1) {
					host = hostAndPort[0];
				}
			}
			final MessageProduceParameters parameters = MessageProduceParameters.library(libraryName, host, port)
					.destinationType(DestinationType.NAMED_TOPIC).destinationName(message.getTopic())
					.outboundHeaders(new MessageOutHeaders(message)).byteSize(messageSize).build();
			// Reporting happens only on the traced method the caller supplies; an exception above
			// this point skips it.
			method.reportAsExternal(parameters);
			return parameters;
		} catch (Exception e) {
			Tingyun.getAgent().getLogger().debug(e, "Unable to record metrics for ONS-MQ {} message produce.", new Object[]{libraryName});
		}
		return null;
	}

	/**
	 * Does nothing when buildProduceParameters returned null; otherwise it replaces the recorded
	 * size with the current body length.
	 */
	public static void setProduceByteSize(Message message, MessageProduceParameters parameters) {
		if (parameters == null) {
			return;
		} else {
			parameters.setByteSize(message.getBody().length);
		}
	}

	/**
	 * Host and port come from remoteAddress, falling back to unknown and 80 when it is null. The
	 * topic is recorded both as a custom attribute and as the destination name.
	 */
	public static void reportConsume(MessageExt message, SocketAddress remoteAddress,
                                     com.tingyun.agent.proxy.TracedMethod method) {
		if (message == null) {
			return;
		}
		int messageSize = message.getBody().length;
		final String libraryName = getLibraryName();
		try {
			AgentProxy.privateApi.addCustomAttribute("message.byte", messageSize);
			AgentProxy.privateApi.addCustomAttribute("message.topic", message.getTopic());
			String remoteHost = getHostAddress(remoteAddress);
			int remotePort = getPort(remoteAddress);
			method.reportAsExternal(MessageConsumeParameters.library(libraryName).instance(remoteHost, remotePort)
					.destinationType(DestinationType.NAMED_TOPIC).destinationName(message.getTopic())
					.inboundHeaders(new MessageExtInHeaders(message)).byteSize(messageSize).build());
		} catch (Exception e) {
			Tingyun.getAgent().getLogger().debug(e, "Unable to record metrics for RocketMQ {} message consume.", new Object[]{libraryName});
		}
	}

	public static void updateProduceByteSize(Message message, MessageProduceParameters parameters) {
		if (parameters == null) {
			return;
		} else {
			parameters.setByteSize(message.getBody().length);
		}
	}

	/**
	 * Reads mq.enabled from the agent config, defaulting to false when unset.
	 */
	public static boolean isMqEnabled() {
		return (Boolean) AgentProxy.getAgent().getConfig().getValue("mq.enabled", false);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMessageProperties(Message message) {
		Map<String, Object> params = new LinkedHashMap<>(1);
		try {
			Map<String, String> properties = message.getProperties();
			// An empty result is the immutable empty map, so callers must not add to it. On
			// exception, the entries copied so far are returned.
			if (properties == null || properties.size() == 0) {
				return Collections.emptyMap();
			}
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				Object value = entry.getValue();
				params.put(entry.getKey(), value == null ? null : value.toString());
			}
		} catch (Exception e) {
			Tingyun.getAgent().getLogger().debug(e, "Unable to capture {} message properties", new Object[]{getLibraryName()});
		}
		return params;
	}

	public static void saveConsumeParameters(MessageExt message) {
		if (message != null) {
			AgentProxy.getAgent().getAction().saveMessageParameters(getMessageProperties(message));
		}
	}

	/**
	 * A null topic marks the current action as ignored. Otherwise the action is named at low
	 * framework priority; for example, topic orders gives RocketMQ with Topic/orders.
	 */
	public static void nameTransaction(String topic) {
		if (topic != null) {
			final String libraryName = getLibraryName();
			try {
				Tingyun.getAgent().getAction()
						.setActionName(ActionNamePriority.FRAMEWORK_LOW, false, libraryName, new String[]{"Topic/" + topic});
			} catch (Exception e) {
				Tingyun.getAgent().getLogger().debug(e, "Error naming {} transaction", new Object[]{RocketMQUtil.getLibraryName()});
			}
		} else {
			Tingyun.getAgent().getAction().ignore();
		}
	}

	/**
	 * Attempt to extract a peer host address from the given socket address.
	 *
	 * @param address The IP socket address
	 * @return The host address, or "unknown" if the address is null
	 */
	private static String getHostAddress(SocketAddress address) {
		if (address != null) {
			InetSocketAddress inetAddress = (InetSocketAddress) address;
			return inetAddress.getAddress().getHostAddress();
		}
		return "unknown";
	}

	/**
	 * Attempt to extract a peer host port from the given socket address.
	 *
	 * @param address The IP socket address
	 * @return The host port, or 80 if the address is null
	 */
	private static int getPort(SocketAddress address) {
		if (address != null) {
			InetSocketAddress inetAddress = (InetSocketAddress) address;
			return inetAddress.getPort();
		}
		return 80;
	}
}
