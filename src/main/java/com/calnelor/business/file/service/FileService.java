/*
 * Stores files on local disk. upload takes a fresh id from a counter seeded with the start-up time
 * in milliseconds, claims a folder with that name, and copies the content into it under the file's
 * base name; getFile returns the file found in that folder. The Excel helpers write a working
 * .xlsx through SimpleExcelWriter, and uploadExcel then closes it, stores it and deletes the
 * working copy, so callers only get back the stored id.
 */
package com.calnelor.business.file.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.business.excel.ExcelFile;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The file store: each file is kept under a new id, in a folder of its own named by that id
 * inside the folder that file.store.path names, and is read back by that id.
 */
@Service
public class FileService {

    private static final String MESSAGE_SHEET = "错误信息";

    private final Path folder;

    /**
     * Seeded with the current time in milliseconds, so ids after a restart usually start above the
     * earlier ones. Any id whose folder already exists is skipped by upload.
     */
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    public FileService(@Value("${file.store.path}") String folder) throws IOException {
        // createDirectories also creates missing parents and accepts a folder that already exists.
        this.folder = Files.createDirectories(Paths.get(folder));
    }

    /**
     * Keeps the content under a new id and returns the id.
     */
    public Long upload(String fileName, InputStream content) throws IOException {
        // Only the last path element is kept, so a/b/report.xlsx is stored as report.xlsx. A blank
        // name is stored as file.
        String name = StringUtils.isBlank(fileName) ? "file" : Paths.get(fileName).getFileName().toString();
        while (true) {
            long fileId = sequence.incrementAndGet();
            Path fileFolder = folder.resolve(String.valueOf(fileId));
            try {
                // createDirectory throws if the folder exists, so claiming an id is atomic across
                // threads and processes sharing the store. If the folder is already taken, the
                // loop moves on to the next id.
                Files.createDirectory(fileFolder);
            } catch (FileAlreadyExistsException e) {
                continue;
            }
            // If the copy throws, the IOException reaches the caller and the claimed id is not
            // returned.
            Files.copy(content, fileFolder.resolve(name));
            return fileId;
        }
    }

    /**
     * The kept file of this id.
     */
    public Path getFile(Long fileId) {
        // A null id gives the path of a folder named null here, and the check below rejects it
        // either way.
        Path fileFolder = folder.resolve(String.valueOf(fileId));
        if (fileId == null || !Files.isDirectory(fileFolder)) {
            throw new IllegalArgumentException("文件不存在(" + fileId + ")");
        }
        try (Stream<Path> files = Files.list(fileFolder)) {
            // The folder holds the one file that upload put there, and the first entry listed is
            // returned. An empty folder is reported as a missing file.
            return files.findFirst().orElseThrow(() -> new IllegalArgumentException("文件不存在(" + fileId + ")"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the writer, keeps its file under the given name and removes the working file.
     */
    public Long uploadExcel(SimpleExcelWriter writer, String fileName) throws IOException {
        // Closing flushes the workbook to writer.getPath(), so the stream below reads a complete
        // file.
        writer.close();
        try (InputStream in = Files.newInputStream(writer.getPath())) {
            return upload(fileName, in);
        } finally {
            // The working file is removed even when upload throws.
            Files.deleteIfExists(writer.getPath());
        }
    }

    /**
     * Writes the JSON array's objects as rows of one sheet named {@code name}, with the columns that
     * the rules give (property to title, in order), and keeps the file as name.xlsx.
     */
    public Long exportDataExcel(String source, LinkedHashMap<String, String> rules, String name) throws IOException {
        SimpleExcelWriter writer = new SimpleExcelWriter(Paths.get(ExcelFile.createExcelFilePath()),
                Collections.singletonList(new ExcelSheet(0, name, rules)));
        // The JSON text must be an array. Each element is written as one row, with its properties
        // matched to columns by the rules' keys.
        writer.fill(name, JSON.parseArray(source));
        return uploadExcel(writer, name + ".xlsx");
    }

    /**
     * Keeps the messages as one-column rows of an .xlsx file.
     */
    public Long uploadMsgExcel(List<String> messages) {
        Map<String, String> columns = Collections.singletonMap("message", MESSAGE_SHEET);
        SimpleExcelWriter writer = new SimpleExcelWriter(Paths.get(ExcelFile.createExcelFilePath()),
                Collections.singletonList(new ExcelSheet(0, MESSAGE_SHEET, columns)));
        // Each message becomes a one-entry map keyed message, which matches the property name of
        // the sheet's only column.
        writer.fill(MESSAGE_SHEET, messages.stream().map(message -> Collections.singletonMap("message", message)).collect(Collectors.toList()));
        try {
            return uploadExcel(writer, MESSAGE_SHEET + ".xlsx");
        } catch (IOException e) {
            // Wrapped as unchecked, so callers of this method do not have to handle IOException.
            throw new UncheckedIOException(e);
        }
    }
}
