/*
 * Changes the level of one named logger in an XML logging configuration file on local disk, and
 * keeps the old file under a timestamped backup name. execute checks the options, builds the
 * directory path, accepts only the five listed level names, checks that the file exists, ensures a
 * bak subdirectory exists and then calls updateLoggerConfigLevel. That method parses the file and
 * looks for a top-level logger element whose name attribute matches. It sets the value attribute
 * of that logger's first level child, moves the old file to the backup name and writes the changed
 * document to the original path. Problems are printed, and no exception leaves either method.
 */
package com.alibaba.rocketmq.tools.command.config;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.command.SubCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ModifyLoggerLevelSubCommand implements SubCommand{

    @Override
    public String commandName() {
        return "modifyConfigFile";
    }

    @Override
    public String commandDesc() {
        return "modify config file";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("p", "configFilePath", true, "config file path");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("c", "configFileName", true, "config file name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "loggerName", true, "logger name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("e", "loggerLevel", true, "logger level, DEBUG, INFO, WARN, ERROR, FATAL");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {

        // Help is printed instead of going on when any of -c, -l or -e is missing. -p is optional.
        if (!commandLine.hasOption('c') || !commandLine.hasOption('l') || !commandLine.hasOption('e')) {
            ServerUtil.printCommandLineHelp("mqadmin " + commandName(), options);
            return;
        }

        // The default directory is relative to the process's working directory.
        String path = "../conf";
        if (commandLine.hasOption('p')) {
            path = commandLine.getOptionValue("p").trim();
        }
        // A trailing slash is added when it is missing, so "-p /opt/conf" becomes "/opt/conf/". An
        // empty -p value stays empty, which makes the file and bak paths relative to the working
        // directory.
        if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
            path += "/";
        }
        String configFileName = commandLine.getOptionValue("c").trim();
        String loggerName = commandLine.getOptionValue("l").trim();
        String loggerLevel = commandLine.getOptionValue("e").trim();
        // The comparison is case-sensitive, so "info" is rejected and the method returns without
        // touching the file.
        if (!(loggerLevel.equals("DEBUG") || loggerLevel.equals("INFO")
                || loggerLevel.equals("WARN") || loggerLevel.equals("ERROR")
                || loggerLevel.equals("FATAL"))) {
            System.out.printf("level %s is not valid.\n", loggerLevel);
            return;
        }

        String fileName = path + configFileName;
        File file = new File(fileName);
        if (!file.exists()) {
            System.out.printf("the file %s is not exist.", fileName);
            return;
        }
        // Gives names such as ../conf/bak/logback.xml_ followed by the current milliseconds, so a
        // later run does not overwrite an earlier backup.
        String bakFileName = path + "bak/" + configFileName + "_" + System.currentTimeMillis();
        File bakFile = new File(path + "bak");
        if (!bakFile.exists()) {
            // mkdir creates only the bak level. Its parent already exists, because the config file
            // was found in it.
            bakFile.mkdir();
        }

        updateLoggerConfigLevel(fileName, bakFileName, loggerName, loggerLevel);
    }

    /*
     * 返回loggerName对应的节点Element
     */
    private static Element getLoggerNameNode(Element parent, String loggerName) {
        // Only the direct children of parent are searched. The first logger element whose name
        // attribute equals loggerName exactly is returned, or null if there is none.
        if (parent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Element> childNodes = parent.elements();
        for (Element childNode : childNodes) {
            if (!childNode.getName().equals("logger")) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Attribute> attrs = childNode.attributes();
            if (attrs != null && attrs.size() > 0) {
                for (Attribute attr : attrs) {
                    if (attr.getName().equals("name")) {
                        if (attr.getValue().equals(loggerName)) {
                            return childNode;
                        }
                    }
                }
            }
        }
        return null;
    }

    /*
     * 返回loggerLevel对应的节点Element
     */
    private static Element getLoggerLevelNode(Element parent) {
        if (parent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Element> childNodes = parent.elements();
        for (Element childNode : childNodes) {
            // Returns the first level child. Any later level elements under the same logger are
            // left as they are.
            if (childNode.getName().equals("level")) {
                return childNode;
            }
        }
        return null;
    }

    /*
     * 返回Element属性name对应的值
     */
    private static String getAttributeValue(Element e, String name) {
        @SuppressWarnings("unchecked")
        List<Attribute> attrs = e.attributes();
        if (attrs != null && attrs.size() > 0) {
            for (Attribute attr : attrs) {
                if (attr.getName().equals(name)) {
                    return attr.getValue();
                }
            }
        }
        // Null when the attribute is absent, and in that case the original level is printed as
        // null.
        return null;
    }

    /*
     * 设置Element属性name对应的值
     */
    private static boolean setAttributeValue(Element e, String name, String value) {
        @SuppressWarnings("unchecked")
        List<Attribute> attrs = e.attributes();
        if (attrs != null && attrs.size() > 0) {
            for (Attribute attr : attrs) {
                if (attr.getName().equals(name)) {
                    // Only an existing attribute is changed. When value is missing, nothing is
                    // added and false is returned, and updateLoggerConfigLevel does not check this
                    // result.
                    attr.setValue(value);
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateLoggerConfigLevel(String fileName, String bakFileName, String loggerName, String level) {
        try {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Loading of an external DTD is also turned off, so a DOCTYPE reference in the file
            // does not have to be reachable.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc;
            // The input stream is closed by try-with-resources before the same file is renamed and
            // rewritten below.
            try (FileInputStream in = new FileInputStream(fileName)) {
                doc = reader.read(in);
            }

            Element root = doc.getRootElement();
            Element loggerNameNode = getLoggerNameNode(root, loggerName);
            if (null == loggerNameNode) {
                System.out.printf("can't find loggerName %s in the file %s.\n", loggerName, fileName);
                return;
            }
            Element loggerLevelNode = getLoggerLevelNode(loggerNameNode);
            if (null == loggerLevelNode) {
                System.out.printf("can't find level in the loggerName %s of the file %s.\n", loggerName, fileName);
                return;
            }
            // The old value is read before it is overwritten, only so that the message can show
            // the change.
            String oriLevel = getAttributeValue(loggerLevelNode, "value");
            setAttributeValue(loggerLevelNode, "value", level);
            System.out.printf("change level from %s to %s in the logger name %s of the file %s.\n"
                    , oriLevel, level, loggerName, fileName);

            File file = new File(fileName);
            if (file.exists()) {
                // The original is moved to the backup name, not copied, so the changed document is
                // written into a freshly created file at the original path.
                file.renameTo(new File(bakFileName));
            }
            file.createNewFile();
            // written in UTF-8, the encoding its XML declaration names
            try (FileOutputStream os = new FileOutputStream(file)) {
                XMLWriter out = new XMLWriter(os);
                out.write(doc);
                // The writer is flushed so that the buffered XML reaches the stream before it is
                // closed.
                out.flush();
                out.close();
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Standalone entry point that runs the update with fixed local paths, a fixed logger name and
     * level INFO, and uses a backup name that has no timestamp suffix.
     */
    public static void main(String[] args) {
        String bakFileName = "D:\\研发中心\\ctg-mq\\ctg-mq-parent\\RocketMQ\\conf\\bak";
        File bakFile = new File(bakFileName);
        if(!bakFile.exists()){
            bakFile.mkdir();
        }
        updateLoggerConfigLevel("D:\\研发中心\\ctg-mq\\ctg-mq-parent\\RocketMQ\\conf\\logback_deamon.xml",
                "D:\\研发中心\\ctg-mq\\ctg-mq-parent\\RocketMQ\\conf\\bak\\logback_deamon.xml",
                "CtgmqDeamon",
                "INFO");
    }
}
