/*
 * Builds an in-memory table of consume queues, keyed by topic and then by queue id, by scanning
 * the consume-queue directory under the store root named in a config file, and then writes decoded
 * output for a chosen offset range. The constructor must run first. One of the load overloads
 * fills the table, and the decode overloads and the getter only see queues that loading or
 * putOfflineConsumeQueue has stored. A load stops at the first queue that fails, and queues
 * already loaded in that scan stay in the table.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.alibaba.rocketmq.store.config.StorePathConfigHelper;
import com.alibaba.rocketmq.tools.command.diagnosis.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineConsumeQueueMgr {

	private static final Logger log = LoggerFactory.getLogger("RocketmqTools");

	private final MessageStoreConfig messageStoreConfig;

	/**
	 * Two-level table from topic to an inner map of queue id to queue; inner maps are created on
	 * first insert for a topic.
	 */
	private final ConcurrentHashMap<String/* topic */, ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */>> consumeQueueTable;

	/**
	 * Consume-queue directory derived once from storePathRootDir; load(topic) builds its paths
	 * from this value, while each OfflineConsumeQueue is handed the same path computed again.
	 */
	private String rootPath;

	public OfflineConsumeQueueMgr(String configFile) throws IOException {
		this.messageStoreConfig = CommonUtil.readConfigs(configFile);
		this.consumeQueueTable = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, OfflineConsumeQueue>>(32);
		this.rootPath = StorePathConfigHelper.getStorePathConsumeQueue(this.messageStoreConfig.getStorePathRootDir());
	}

	/**
	 * Inserts or replaces the queue for this topic and queueId, creating the topic's inner map
	 * when none exists yet.
	 */
	private void putConsumeQueue(final String topic, final int queueId, OfflineConsumeQueue consumeQueue) {
		ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue> map = this.consumeQueueTable.get(topic);
		if (null == map) {
			map = new ConcurrentHashMap<Integer, OfflineConsumeQueue>();
			map.put(queueId, consumeQueue);
			this.consumeQueueTable.put(topic, map);
		} else {
			map.put(queueId, consumeQueue);
		}
	}

	/**
	 * Load messageQueue dir
	 */
	public boolean load() {
		// If the directory is missing or unreadable, listFiles returns null, nothing is loaded and
		// the method still returns true.
		File dirLogic = new File(this.rootPath);
		File[] fileTopicList = dirLogic.listFiles();
		if (fileTopicList != null) {

			for (File fileTopic : fileTopicList) {
				String topic = fileTopic.getName();

				File[] fileQueueIdList = fileTopic.listFiles();
				if (fileQueueIdList != null) {
					for (File fileQueueId : fileQueueIdList) {
						// Every entry under a topic directory must have a numeric name; a name
						// such as "tmp" throws NumberFormatException out of load.
						int queueId = Integer.parseInt(fileQueueId.getName());
						OfflineConsumeQueue logic = new OfflineConsumeQueue(topic, queueId,
								StorePathConfigHelper.getStorePathConsumeQueue(this.messageStoreConfig
										.getStorePathRootDir()), this.messageStoreConfig
										.getMapedFileSizeConsumeQueue());
						boolean ret = logic.load();
						if (!ret) {
							log.error("load ConsumeQueue {}-{} failed.", topic, queueId);
							// Returning here leaves the queues loaded earlier in this scan in the
							// table.
							return false;
						}
						log.info("load ConsumeQueue {}-{} successflly.", topic, queueId);
						putConsumeQueue(topic, queueId, logic);
					}
				}
			}
		}

		log.info("load logics queue all over, OK");

		return true;
	}

	/**
	 * Load messageQueue dir of one topic
	 */
	public boolean load(String topic) {
		// For example, rootPath "/store/consumequeue" and topic "T" give "/store/consumequeue/T";
		// a missing topic directory makes listFiles return null, and the method returns true.
		String path = this.rootPath + File.separator + topic;
		File fileTopic = new File(path);

		File[] fileQueueIdList = fileTopic.listFiles();
		if (fileQueueIdList != null) {
			for (File fileQueueId : fileQueueIdList) {
				int queueId = Integer.parseInt(fileQueueId.getName());
				OfflineConsumeQueue logic = new OfflineConsumeQueue(topic, queueId,
						StorePathConfigHelper.getStorePathConsumeQueue(this.messageStoreConfig.getStorePathRootDir()),
						this.messageStoreConfig.getMapedFileSizeConsumeQueue());
				boolean ret = logic.load();
				if (!ret) {
					log.error("load ConsumeQueue {}-{} failed.", topic, queueId);
					return false;
				}
				log.info("load ConsumeQueue {}-{} successflly.", topic, queueId);
				putConsumeQueue(topic, queueId, logic);
			}
		}

		log.info("load logics queue all over, OK");

		return true;
	}

	/**
	 * Load one queue of a topic
	 */
	public boolean load(String topic, int queueId) {
		// No directory check is made here, so any failure for a missing queue comes only from
		// OfflineConsumeQueue.load returning false.
		OfflineConsumeQueue logic = new OfflineConsumeQueue(topic, queueId,
				StorePathConfigHelper.getStorePathConsumeQueue(this.messageStoreConfig.getStorePathRootDir()),
				this.messageStoreConfig.getMapedFileSizeConsumeQueue());
		boolean ret = logic.load();
		if (!ret) {
			log.error("load ConsumeQueue {}-{} failed.", topic, queueId);
			return false;
		}
		log.info("load ConsumeQueue {}-{} successflly.", topic, queueId);
		putConsumeQueue(topic, queueId, logic);

		return true;
	}

	/**
	 * Decode all loaded consume queues between the given offsets
	 */
	public void decode(long startOffset, long endOffset, String decodeFilePath) {

		// Each queue writes to decodeFilePath/topic/queueId, for example "/out/T/3". The two
		// narrower overloads instead append the queue's max physical offset as one more path
		// segment.
		for (String topic : consumeQueueTable.keySet()) {
			ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */> consumeQueueMap = consumeQueueTable
					.get(topic);
			for (OfflineConsumeQueue consumeQueue : consumeQueueMap.values()) {
				int queueId = consumeQueue.getQueueId();
				String decodeFile = decodeFilePath + File.separator + topic + File.separator + queueId;
				consumeQueue.decode(startOffset, endOffset, decodeFile);
			}
		}

	}

	/**
	 * Decode the consume queues of one topic between the given offsets
	 */
	public boolean decode(String topic, long startOffset, long endOffset, String decodeFilePath) {

		if (!consumeQueueTable.containsKey(topic)) {
			log.info("can't find topic {} in the consumeQueueTable", topic);
			return false;
		}

		ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */> consumeQueueMap = consumeQueueTable
				.get(topic);

		for (OfflineConsumeQueue consumeQueue : consumeQueueMap.values()) {
			int queueId = consumeQueue.getQueueId();
			// For example, "/out", topic "T", queue 3 and a max physical offset of 1024 give
			// "/out/T/3/1024".
			String decodeFile = decodeFilePath + File.separator + topic + File.separator + queueId + File.separator
					+ consumeQueue.getMaxPhysicOffset();
			consumeQueue.decode(startOffset, endOffset, decodeFile);
		}

		return true;
	}

	/**
	 * Decode one consume queue between the given offsets
	 */
	public boolean decode(String topic, int queueId, long startOffset, long endOffset, String decodeFilePath) {

		// An unknown topic or queue id is logged and reported as false rather than thrown.
		if (!consumeQueueTable.containsKey(topic)) {
			log.info("can't find topic {} in the consumeQueueTable", topic);
			return false;
		}

		ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */> consumeQueueMap = consumeQueueTable
				.get(topic);
		if (!consumeQueueMap.containsKey(queueId)) {
			log.info("can't find topic {} queueid {} in the consumeQueueTable", topic, queueId);
			return false;
		}

		OfflineConsumeQueue consumeQueue = consumeQueueMap.get(queueId);
		String decodeFile = decodeFilePath + File.separator + topic + File.separator + queueId + File.separator
				+ consumeQueue.getMaxPhysicOffset();
		consumeQueue.decode(startOffset, endOffset, decodeFile);

		return true;
	}

	/**
	 * Returns null, after logging, when the topic or the queue id has not been loaded.
	 */
	public OfflineConsumeQueue getOfflineConsumeQueue(String topic, int queueId) {

		if (!consumeQueueTable.containsKey(topic)) {
			log.info("can't find topic {} in the consumeQueueTable", topic);
			return null;
		}

		ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */> consumeQueueMap = consumeQueueTable
				.get(topic);
		if (!consumeQueueMap.containsKey(queueId)) {
			log.info("can't find topic {} queueid {} in the consumeQueueTable", topic, queueId);
			return null;
		}

		return consumeQueueMap.get(queueId);
	}

	/**
	 * Adds only when absent: an existing queue for the same topic and queueId is kept and the
	 * argument is ignored, unlike putConsumeQueue, which replaces it.
	 */
	public void putOfflineConsumeQueue(String topic, int queueId, OfflineConsumeQueue consumeQueue) {

		if (!consumeQueueTable.containsKey(topic)) {
			consumeQueueTable.put(topic, new ConcurrentHashMap<Integer, OfflineConsumeQueue>());
		}

		ConcurrentHashMap<Integer/* queueId */, OfflineConsumeQueue/* consumeQueue */> consumeQueueMap = consumeQueueTable
				.get(topic);
		if (!consumeQueueMap.containsKey(queueId)) {
			consumeQueueTable.get(topic).put(queueId, consumeQueue);
		}

	}

}
