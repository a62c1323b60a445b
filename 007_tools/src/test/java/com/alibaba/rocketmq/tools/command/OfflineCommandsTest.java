/*
 * Builds a commit log once with a broker that BrokerStandIn runs, stops it, then runs mqadmin's
 * offline commands against that store through a properties file. Each test checks the files or
 * text the commands produce. The class setup sends five messages to OFF_T, keeps the commit log
 * offset of the second, and writes the configuration the commands read. Tests that damage the
 * store work on their own copy from copyOfStore with a separate configuration, so the original
 * store stays intact for the other tests. The last test works on a logback file in its own folder
 * instead.
 */
package com.alibaba.rocketmq.tools.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.command.CommitLogDiagnosis;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The offline commands of mqadmin on the store a stand-in broker wrote, the broker stopped, and on
 * the configuration files they read.
 */
public class OfflineCommandsTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File store;
    private static String config;
    /**
     * Commit log offset of the second message sent; it anchors range decoding and the walk from
     * record to record by their sizes.
     */
    private static long secondMessageOffset;


    /**
     * Writes root.properties beside the store folder, pointing the store root and the commit log
     * directory at it, and returns its path; the commit log file size given is 1048576 bytes.
     */
    private static String writeConfig(File root) throws Exception {
        File file = new File(root.getParentFile(), root.getName() + ".properties");
        MixAll.string2File("storePathRootDir=" + root + "\nstorePathCommitLog=" + root + "/commitlog\n"
                + "mapedFileSizeCommitLog=1048576\n", file.getPath());
        return file.getPath();
    }


    @BeforeClass
    public static void writeStore() throws Exception {
        store = folder.newFolder("store");
        // The broker writes its store into this folder; the tests read it only after the broker
        // has stopped.
        BrokerStandIn standIn = BrokerStandIn.startOnFreePorts(store);
        standIn.createTopic("OFF_T", 2);
        DefaultMQProducer producer = new DefaultMQProducer("PG_OFFLINE");
        producer.setNamesrvAddr(standIn.getNamesrvAddr());
        producer.start();
        // Five messages with bodies offline 0 to offline 4, the last followed by 5000 x
        // characters.
        for (int i = 0; i < 5; i++) {
            // the last body is over 4 KB, so the producer sends it compressed
            String body = "offline " + i + (i == 4 ? new String(new char[5000]).replace('\0', 'x') : "");
            String msgId = producer.send(new Message("OFF_T", "TagA", body.getBytes())).getMsgId();
            if (i == 1) {
                // The message id decodes to the record's commit log offset.
                secondMessageOffset = MessageDecoder.decodeMessageId(msgId).getOffset();
            }
        }
        // Clients and broker stop before the config is written, so the store on disk is final for
        // every test.
        producer.shutdown();
        standIn.shutdown();
        config = writeConfig(store);
    }


    /**
     * Copies the store into a sibling folder named name. Files.walk lists a directory before its
     * contents, starting with the store folder itself. Each directory is therefore created before
     * its files land in it, since copying a directory makes an empty one. REPLACE_EXISTING lets a
     * target that already exists be overwritten.
     */
    private static File copyOfStore(String name) throws Exception {
        final Path from = store.toPath();
        final Path to = folder.getRoot().toPath().resolve(name);
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }


    /**
     * Lines of a text file, split on a newline.
     */
    private static String[] lines(File file) throws Exception {
        return MixAll.file2String(file).split("\n");
    }


    @Test
    public void commitLogDecodeWritesALinePerMessageInTheRange() throws Exception {
        File all = new File(folder.getRoot(), "all");
        // Without -s and -e the whole commit log is decoded, one line per record.
        MQAdmin.run("CommitLogDecode -c " + config + " -f " + all);
        String[] decoded = lines(all);
        assertEquals(5, decoded.length);
        // The fifth body reads back as plain text, so the decoder undoes the compression the
        // producer applied.
        assertTrue(decoded[4], decoded[4].matches("phyOffset=\\d+, size=\\d+, topic=OFF_T, .*TAGS=TagA.*, body=offline 4x{5000}"));

        File range = new File(folder.getRoot(), "range");
        // A range of one byte starting at the second record's offset selects only that record.
        MQAdmin.run("CommitLogDecode -c " + config + " -s " + secondMessageOffset + " -e " + (secondMessageOffset + 1) + " -f " + range);
        assertEquals(1, lines(range).length);
        assertTrue(lines(range)[0].endsWith("body=offline 1"));
        // A start above the end is refused.
        assertTrue(MQAdmin.run("CommitLogDecode -c " + config + " -s 9000 -e 100").contains("offset isn't valid"));
    }


    /**
     * Counts lines in every file under a folder, descending into subfolders; with one file per
     * queue, that is the number of decoded entries.
     */
    private static int entries(File decoded) throws Exception {
        int entries = 0;
        for (File file : decoded.listFiles()) {
            entries += file.isDirectory() ? entries(file) : lines(file).length;
        }
        return entries;
    }


    @Test
    public void consumeQueueDecodeWritesAFilePerQueue() throws Exception {
        File all = new File(folder.getRoot(), "queues");
        // With no topic, every topic is decoded into a folder per topic holding a file per queue
        // id.
        MQAdmin.run("ConsumeQueueDecode -c " + config + " -f " + all);
        assertEquals(5, entries(new File(all, "OFF_T")));
        // The first entry of queue 0 has queue offset 0.
        assertTrue(lines(new File(all, "OFF_T/0"))[0].matches("\\[queueOffset=0, phyOffset=\\d+, size=\\d+, tagsCode=\\d+\\]"));

        File topic = new File(folder.getRoot(), "topic");
        // -t limits the output to OFF_T, which still gives two queue files and all five entries.
        MQAdmin.run("ConsumeQueueDecode -c " + config + " -t OFF_T -f " + topic);
        assertEquals(2, new File(topic, "OFF_T").list().length);
        assertEquals(5, entries(topic));

        File queue = new File(folder.getRoot(), "queue");
        // -q 1 keeps queue 1 only, with as many entries as queue 1 had in the full decode.
        MQAdmin.run("ConsumeQueueDecode -c " + config + " -t OFF_T -q 1 -f " + queue);
        assertEquals(1, new File(queue, "OFF_T").list().length);
        assertEquals(lines(new File(all, "OFF_T/1")).length, entries(queue));
        // A queue id without a topic is refused, as is a topic the store does not have.
        assertTrue(MQAdmin.run("ConsumeQueueDecode -c " + config + " -q 1").contains(
            "please input topic when the queueId isn't null"));
        assertTrue(MQAdmin.run("ConsumeQueueDecode -c " + config + " -t NOPE -f " + new File(folder.getRoot(), "nope")).contains(
            "can't find topic NOPE in the consumeQueueTable"));
    }


    @Test
    public void diagnosisCountsValidMessagesAndReportsCorruption() throws Exception {
        // The intact store counts all five records valid.
        assertTrue(MQAdmin.run("CommitLogDiagnosis -c " + config).contains("\"validMessageCount\":5"));

        File corrupted = copyOfStore("corrupted");
        // The test treats offsets from message ids as positions inside the first commit log file,
        // the one named by offset 0.
        RandomAccessFile commitLog = new RandomAccessFile(new File(corrupted, "commitlog/00000000000000000000"), "rw");
        commitLog.seek(secondMessageOffset);
        // A record starts with its 4-byte total size; readInt moves past it, so the write below
        // lands on the next byte.
        int secondSize = commitLog.readInt();
        // the second record's magic code, which follows its size
        commitLog.write(0);
        // The second record's end is the third record's start; adding the third's size gives the
        // fourth's offset.
        commitLog.seek(secondMessageOffset + secondSize);
        long fourthMessageOffset = secondMessageOffset + secondSize + commitLog.readInt();
        commitLog.seek(fourthMessageOffset);
        int fourthSize = commitLog.readInt();
        // a byte of the fourth one's body, which starts 88 bytes into the record
        commitLog.seek(fourthMessageOffset + 90);
        // Flips every bit of that byte with ^ 0xff, keeping the record's layout but breaking its
        // CRC.
        commitLog.write(commitLog.readByte() ^ 0xff);
        commitLog.close();
        // The damaged copy gets its own configuration, and the original store stays as it was.
        final String corruptedConfig = writeConfig(corrupted);
        // CommitLogDiagnosis.main is called directly with the config path; whitespace is stripped
        // so its JSON can be matched as one line.
        String printed = MQAdmin.printed(() -> CommitLogDiagnosis.main(new String[] { corruptedConfig })).replaceAll("\\s", "");
        // Worked result: records 1, 3 and 5 stay valid, giving 3. The second record shows up as
        // bad with its offset and size, and the fourth as a CRC failure.
        assertTrue(printed, printed.contains("\"validMessageCount\":3"));
        assertTrue(printed, printed.contains("\"badMessageOffsetToLengthMap\":{" + secondMessageOffset + ":" + secondSize + "}"));
        assertTrue(printed, printed.contains("\"crcFailMessageOffsetToLengthMap\":{" + fourthMessageOffset + ":" + fourthSize + "}"));

        // the last record's magic code broken too, and the file's blank tail marked after it: the
        // scan skips to that mark and ends the file there
        commitLog = new RandomAccessFile(new File(corrupted, "commitlog/00000000000000000000"), "rw");
        // The fifth record follows the fourth directly.
        long fifthMessageOffset = fourthMessageOffset + fourthSize;
        commitLog.seek(fifthMessageOffset);
        int fifthSize = commitLog.readInt();
        commitLog.write(0);
        commitLog.seek(fifthMessageOffset + fifthSize);
        commitLog.writeInt(64);
        commitLog.writeInt(0xBBCCDDEE ^ 1880681586 + 8);
        commitLog.close();
        printed = MQAdmin.printed(() -> CommitLogDiagnosis.main(new String[] { corruptedConfig })).replaceAll("\\s", "");
        // Only records 1 and 3 stay valid now, and the fifth record's offset and size are
        // reported.
        assertTrue(printed, printed.contains("\"validMessageCount\":2"));
        assertTrue(printed, printed.contains(fifthMessageOffset + ":" + fifthSize));
    }


    @Test
    public void checkConsistentRebuildsRemovedConsumeQueues() throws Exception {
        // Works on a copy, so deleting its consume queues leaves the shared store untouched.
        File rebuilt = copyOfStore("rebuilt");
        try (Stream<Path> paths = Files.walk(new File(rebuilt, "consumequeue").toPath())) {
            // Sorting paths in reverse order puts each file before its parent folder, so every
            // folder is empty by the time it is deleted.
            paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
        // a queue offset stored wrong in the second message, in both halves of its 8 bytes
        RandomAccessFile commitLog = new RandomAccessFile(new File(rebuilt, "commitlog/00000000000000000000"), "rw");
        // The queue offset sits 20 bytes into the record; its value is kept for the check below.
        commitLog.seek(secondMessageOffset + 20);
        long queueOffset = commitLog.readLong();
        commitLog.seek(secondMessageOffset + 20);
        // Adds 1 to the high four bytes and 7 to the low four; for example, a stored 1 becomes
        // 4294967304.
        commitLog.writeLong((1L << 32) + queueOffset + 7);
        commitLog.close();
        String rebuiltConfig = writeConfig(rebuilt);
        // CheckConsistent must rewrite the stored queue offset back to its old value and rebuild
        // the deleted consume queues.
        MQAdmin.run("CheckConsistent -c " + rebuiltConfig);
        commitLog = new RandomAccessFile(new File(rebuilt, "commitlog/00000000000000000000"), "r");
        commitLog.seek(secondMessageOffset + 20);
        assertEquals(queueOffset, commitLog.readLong());
        commitLog.close();

        File before = new File(folder.getRoot(), "before");
        File after = new File(folder.getRoot(), "after");
        // The rebuilt queues must decode exactly as the original store's do, queue by queue.
        MQAdmin.run("ConsumeQueueDecode -c " + config + " -f " + before);
        MQAdmin.run("ConsumeQueueDecode -c " + rebuiltConfig + " -f " + after);
        for (String queue : new String[] { "OFF_T/0", "OFF_T/1" }) {
            assertEquals(MixAll.file2String(new File(before, queue)), MixAll.file2String(new File(after, queue)));
        }
    }


    @Test
    public void modifyConfigFileChangesTheLevelAndKeepsTheOriginal() throws Exception {
        File dir = folder.newFolder("conf");
        // A logback file with one logger at INFO is the input.
        String xml = "<configuration><logger name=\"RocketmqClient\"><level value=\"INFO\"/></logger></configuration>";
        File file = new File(dir, "logback.xml");
        MixAll.string2File(xml, file.getPath());
        String command = "modifyConfigFile -p " + dir + " -c logback.xml -l ";

        // An unknown logger and a lowercase level both leave the file byte for byte as it was.
        for (String untouched : new String[] { "Nobody -e WARN", "RocketmqClient -e warn" }) {
            MQAdmin.run(command + untouched);
            assertEquals(xml, MixAll.file2String(file));
        }
        // A file missing from the folder is reported.
        assertTrue(MQAdmin.run("modifyConfigFile -p " + dir + " -c missing.xml -l RocketmqClient -e WARN").contains("is not exist"));

        // A valid change rewrites the level and puts exactly one backup in bak, holding the
        // original text.
        assertTrue(MQAdmin.run(command + "RocketmqClient -e WARN").contains("change level from INFO to WARN"));
        assertTrue(MixAll.file2String(file).contains("<level value=\"WARN\"/>"));
        File[] backups = new File(dir, "bak").listFiles();
        assertEquals(1, backups.length);
        assertEquals(xml, MixAll.file2String(backups[0]));
    }
}
