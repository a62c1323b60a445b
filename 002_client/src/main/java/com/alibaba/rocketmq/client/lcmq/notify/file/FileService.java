package com.alibaba.rocketmq.client.lcmq.notify.file;

import com.alibaba.rocketmq.client.lcmq.MqFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileService {
	
	private final static Log log = LogFactory.getLog(FileService.class);

	private final static AtomicLong SEQUENCE = new AtomicLong();
	
	/**
	 * A write error is logged and returns false, the .tmp file left unrenamed; errors from closing
	 * or renaming are only logged at debug.
	 */
	public boolean send(String content) {

		FileOutputStream fos = null;
		Writer out = null;
		// The name is the configured directory plus the current milliseconds and a sequence
		// number, so two calls in the same millisecond get their own files.
		StringBuffer fileName = new StringBuffer();
		fileName.append(MqFactory.getConfValue("monitor.file.path"));
		fileName.append("/");
		fileName.append(System.currentTimeMillis());
		fileName.append("-").append(SEQUENCE.incrementAndGet());

		// content goes to a .tmp file first and is renamed to .log afterwards
		StringBuffer finalFileName = new StringBuffer();
		finalFileName.append(fileName);
		finalFileName.append(".log");
		fileName.append(".tmp");
		try {
			// An unknown charset name fails the writer and is logged like any write error.
			String encoded = MqFactory.getConfValue("monitor.file.encoded");
			fos = new FileOutputStream(fileName.toString());
			out = new OutputStreamWriter(fos, encoded);
			out.write(content);
			out.flush();
		} catch (Exception e) {
			log.debug("文件写入异常：", e);
			return false;
		} finally {
			try {
				fos.close();
				out.close();
			} catch (Exception e) {
				log.debug("文件关闭异常：", e);
			}

		}
		try {
			File reNameFile = new File(fileName.toString());
			reNameFile.renameTo(new File(finalFileName.toString()));
		} catch (Exception e) {
			log.debug("文件改名异常：", e);
		}
		return true;
	}
}
