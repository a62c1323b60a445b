/*
 * Scans a broker's commit-log files offline. It counts records whose body CRC matches and records
 * the offsets of CRC failures and of byte spans that could not be parsed. diagnosis reads the
 * store config, loads the files through MapedFileQueue and walks them in order. It hands each
 * record to checkMessage, whose return code tells the loop to continue, move to the next file or
 * stop. checkMessage writes into the shared result object and reuses one scratch buffer for record
 * bytes. main and CommitLogDiagnosisSubCommand each run diagnosis once on a fresh instance and
 * print the result as JSON.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.store.MapedFile;
import com.alibaba.rocketmq.store.MapedFileQueue;
import com.alibaba.rocketmq.store.MessageExtBrokerInner;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CommitLogDiagnosis {
    /**
     * Addition binds tighter than XOR, so the constant is 0xAABBCCDD XORed with the sum 1880681586
     * + 8; the blank code below is built the same way, and checkMessage compares each record's
     * second int against both.
     */
    public static final int MessageMagicCode = 0xAABBCCDD ^ 1880681586 + 8;

    private static final int BlankMagicCode = 0xBBCCDDEE ^ 1880681586 + 8;

    /**
     * Scratch space for body, topic and properties bytes; it is created once per diagnosis with
     * room for the max message size plus 8, and each record overwrites it.
     */
    private ByteBuffer msgByteBuffer;
    private CommitLogDiagnosisResult result = new CommitLogDiagnosisResult();

    /**
     * Filled by checkMessage and serialized by fastjson through its getters. Both maps key an
     * absolute commit-log offset to a length in bytes; recording the same offset twice keeps only
     * the later length.
     */
    @SuppressWarnings("unused")
    public class CommitLogDiagnosisResult {
        private int validMessageCount = 0;
        private Map<Long, Long> badMessageOffsetToLengthMap = new HashMap<Long, Long>();
        private Map<Long, Long> crcFailMessageOffsetToLengthMap = new HashMap<Long, Long>();


        public void incValid() {
            this.validMessageCount++;
        }


        public void addBadMessage(long offset, long len) {
            this.badMessageOffsetToLengthMap.put(offset, len);
        }


        public void addCrcFailMessage(long offset, long len) {
            this.crcFailMessageOffsetToLengthMap.put(offset, len);
        }


        public int getValidMessageCount() {
            return validMessageCount;
        }


        public Map<Long, Long> getBadMessageOffsetToLengthMap() {
            return badMessageOffsetToLengthMap;
        }


        public void setBadMessageOffsetToLengthMap(Map<Long, Long> badMessageOffsetToLengthMap) {
            this.badMessageOffsetToLengthMap = badMessageOffsetToLengthMap;
        }


        public Map<Long, Long> getCrcFailMessageOffsetToLengthMap() {
            return crcFailMessageOffsetToLengthMap;
        }


        public void setCrcFailMessageOffsetToLengthMap(Map<Long, Long> crcFailMessageOffsetToLengthMap) {
            this.crcFailMessageOffsetToLengthMap = crcFailMessageOffsetToLengthMap;
        }


        public void setValidMessageCount(int validMessageCount) {
            this.validMessageCount = validMessageCount;
        }
    }


    /**
     * Walks the files in list order, each from its first byte, and stops at the first end-of-data
     * or unrecoverable error. With no files nothing is scanned, and the result keeps zero counts
     * and empty maps.
     */
    public void diagnosis(String configFile) throws Exception {
        MessageStoreConfig messageStoreConfig = readConfigs(configFile);

        // create class instance
        MapedFileQueue mapedFileQueue =
                new MapedFileQueue(messageStoreConfig.getStorePathCommitLog(),
                    messageStoreConfig.getMapedFileSizeCommitLog(), null);

        // load file
        boolean result = mapedFileQueue.load();
        if (!result) {
            throw new Exception("load commit log mapedFileQueue fail");
        }

        System.out.println("load commit log mapedFileQueue OK, total file ["
                + mapedFileQueue.getMapedFiles().size() + "]");

        List<MapedFile> mapedFiles = mapedFileQueue.getMapedFiles();
        if (!mapedFiles.isEmpty()) {
            this.msgByteBuffer = ByteBuffer.allocate(messageStoreConfig.getMaxMessageSize() + 8);

            int index = 0;
            MapedFile mapedFile = mapedFiles.get(index);
            ByteBuffer byteBuffer = mapedFile.sliceByteBuffer();
            // processOffset is the file's starting offset in the whole log, so processOffset +
            // mapedFileOffset turns a position inside this file into the absolute offset recorded
            // in the result.
            long processOffset = mapedFile.getFileFromOffset();
            long mapedFileOffset = 0;
            System.out.println("==>begin to diagnosis file [" + mapedFile.getFileName() + "]");
            while (true) {
                // A positive value is the size of the record read, which ends at the buffer's
                // position (after any bytes skipped to find it). 0 means the file's blank tail,
                // -1 means the end of data or a read error, and -2 means no valid record could be
                // found again.
                int size = this.checkMessage(byteBuffer, processOffset + mapedFileOffset);

                if (size > 0) {
                    // The slice starts at the file's first byte, so the position after a record is
                    // its offset within the file; in a file starting at 4096, a record ending at
                    // position 200 makes the next absolute offset 4296.
                    mapedFileOffset = byteBuffer.position();
                } else if (size == -1) {
                    System.out.println("==>diagnosis physics file end [" + mapedFile.getFileName() + "]");
                    break;
                } else if (size == -2) {
                    System.out.println("==>diagnosis physics file error [" + mapedFile.getFileName()
                            + "] mapedFileOffset [" + mapedFileOffset + "]");
                    break;
                }
                // size == 0
                // switch to next mapedfile
                else if (size == 0) {
                    // A blank tail ends this file's records, so scanning restarts at offset 0 of
                    // the next file; after the last file the loop stops.
                    index++;
                    if (index >= mapedFiles.size()) {
                        System.out.println("==>diagnosis physics file over, last maped file "
                                + mapedFile.getFileName());
                        break;
                    } else {
                        mapedFile = mapedFiles.get(index);
                        byteBuffer = mapedFile.sliceByteBuffer();
                        processOffset = mapedFile.getFileFromOffset();
                        mapedFileOffset = 0;
                        System.out
                            .println("--->begin to diagnosis next file [" + mapedFile.getFileName() + "]");
                    }
                }
            }
        }
    }


    /**
     * Parses one record from the buffer's position and returns its total size or one of the codes
     * 0, -1, -2. A parsed record raises the valid count only when its body CRC matches or its body
     * is empty. Bad spans and CRC failures are keyed by the absolute offset passed in.
     */
    private int checkMessage(ByteBuffer byteBuffer, long processOffset) {
        try {
            int totalSize = byteBuffer.getInt();
            int magicCode = byteBuffer.getInt();
            switch (magicCode) {
            case MessageMagicCode:
                break;
            case BlankMagicCode:
                return 0;
            // A zero magic code is taken as unwritten space, and returning -1 ends the whole
            // diagnosis, not just this file.
            case 0:
                return -1;
            // Slides an 8-byte window forward one byte at a time until its second int is a message
            // or blank code. If that header starts 5 bytes past the bad position, curSize ends at
            // 5 and a 5-byte bad span is recorded.
            default:
                System.out.println("found a illegal magic code 0x" + Integer.toHexString(magicCode));
                long curSize = 0L;
                boolean findNext = false;
                int ret = -2;
                try {
                    while (!findNext) {
                        byteBuffer.position(byteBuffer.position() - 7);// advance one byte past the last try
                        totalSize = byteBuffer.getInt();// 读4个字节
                        magicCode = byteBuffer.getInt();// 读4个字节
                        curSize++;
                        switch (magicCode) {
                        case MessageMagicCode:
                            findNext = true;

                            break;
                        case BlankMagicCode:
                            ret = 0;
                            findNext = true;

                            break;
                        }
                    }
                } catch (BufferUnderflowException e) {
                    // Running out of bytes before a match records the buffer's whole limit as the
                    // span and moves to the end; findNext stays false, so -2 is returned and the
                    // scan stops.
                    curSize = byteBuffer.limit();
                    byteBuffer.position(byteBuffer.limit());
                } catch (Exception e) {
                    curSize = byteBuffer.limit();
                    byteBuffer.position(byteBuffer.limit());
                }

                result.addBadMessage(processOffset, curSize);

                // the file's blank tail ends its records: the caller moves on to the next file
                if (!findNext || ret == 0) {
                    return ret;
                }

                // After recovery, parsing continues with the found record, so a CRC failure in it
                // is keyed by its own start rather than by the start of the bad span.
                processOffset += curSize;
            }

            // Fields are read in stored order so each read leaves the position at the next field;
            // the record's end is wherever the last read stops, not a jump by totalSize.
            int bodyCRC = byteBuffer.getInt();
            int queueId = byteBuffer.getInt();

            int flag = byteBuffer.getInt();

            long queueOffset = byteBuffer.getLong();

            long physicOffset = byteBuffer.getLong();
            int sysFlag = byteBuffer.getInt();
            long bornTimeStamp = byteBuffer.getLong();

            // These 8 bytes are copied into the scratch array and discarded, only to move past
            // them.
            byteBuffer.get(this.msgByteBuffer.array(), 0, 8);

            long storeTimestamp = byteBuffer.getLong();
            byteBuffer.get(this.msgByteBuffer.array(), 0, 8);
            int reconsumeTimes = byteBuffer.getInt();
            long preparedTransactionOffset = byteBuffer.getLong();
            int bodyLen = byteBuffer.getInt();

            boolean crcOk = true;
            // The CRC is computed with UtilAll.crc32 over the body bytes and compared with the
            // stored value; a mismatch records (offset, totalSize), but parsing goes on so the
            // position still reaches the next record.
            if (bodyLen > 0) {
                byteBuffer.get(this.msgByteBuffer.array(), 0, bodyLen);

                int crc = UtilAll.crc32(this.msgByteBuffer.array(), 0, bodyLen);
                if (crc != bodyCRC) {
                    crcOk = false;
                    System.out.println("CRC check failed " + crc + " " + bodyCRC);

                    result.addCrcFailMessage(processOffset, totalSize);
                }
            }

            // The topic length is a single signed byte and the properties length a signed short,
            // each followed by that many bytes.
            byte topicLen = byteBuffer.get();
            byteBuffer.get(this.msgByteBuffer.array(), 0, topicLen);
            String topic = new String(this.msgByteBuffer.array(), 0, topicLen);

            long tagsCode = 0;
            String keys = "";

            short propertiesLength = byteBuffer.getShort();
            if (propertiesLength > 0) {
                byteBuffer.get(this.msgByteBuffer.array(), 0, propertiesLength);

                String properties = new String(this.msgByteBuffer.array(), 0, propertiesLength);
                Map<String, String> propertiesMap = MessageDecoder.string2messageProperties(properties);
                keys = propertiesMap.get("KEYS");
                String tags = propertiesMap.get("TAGS");
                // A non-empty TAGS value is converted to a tags code using the topic filter type
                // taken from sysFlag.
                if (tags != null && tags.length() > 0) {
                    tagsCode =
                            MessageExtBrokerInner.tagsString2tagsCode(
                                MessageExt.parseTopicFilterType(sysFlag), tags);
                }
            }

            if (crcOk) {
                this.result.incValid();
            }

            return totalSize;
        } catch (BufferUnderflowException e) {
            byteBuffer.position(byteBuffer.limit());
        } catch (Exception e) {
            byteBuffer.position(byteBuffer.limit());
        }

        return -1;
    }


    public CommitLogDiagnosisResult getResult() {
        return result;
    }


    /**
     * Loads the config the same way as CommonUtil.readConfigs, but reports to stdout instead of a
     * logger.
     */
    private static MessageStoreConfig readConfigs(String configFile) throws IOException {
        MessageStoreConfig messageStoreConfig = new MessageStoreConfig();

        Properties properties = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(configFile))) {
            properties.load(in);
        }
        MixAll.properties2Object(properties, messageStoreConfig);

        System.out.println("load config properties file OK, " + configFile);

        return messageStoreConfig;
    }


    private static void printUsage() {
        System.out.println("Usage: /path/to/brokerConfigFile");
    }


    /**
     * Takes the broker config file path as its only argument and exits with -1 if the path is
     * missing or is not a regular file; otherwise it prints the result as indented JSON.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            printUsage();
            System.exit(-1);
        }

        String configFile = args[0];
        File f = new File(configFile);
        if (!f.isFile()) {
            System.out.println("brokerConfigFile [" + configFile + "] is not a exist file");
            System.exit(-1);
        }

        CommitLogDiagnosis cd = new CommitLogDiagnosis();
        cd.diagnosis(configFile);
        System.out.println("diagnosis result: " + JSON.toJSONString(cd.getResult(), true));
    }
}
