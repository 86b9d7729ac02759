/*
 * Turns an uploaded spreadsheet into typed objects through a classpath JSON template of
 * property-to-title pairs, and validates objects with a javax Validator. list reads the template
 * first, so a missing template fails before the file is opened. Each row goes through a JSONObject
 * and fastjson's conversion into the target class. checkField is a separate step the caller runs
 * per object; it throws ImportException.
 */
package com.calnelor.utils.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnelor.utils.excel.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.multipart.MultipartFile;

public final class ExcelUtils {

    /**
     * Classpath folder of the import templates: JSON objects that map each property to its column
     * title, in column order.
     */
    private static final String TEMPLATE_FOLDER = "excel/template/";

    private ExcelUtils() {
    }

    /**
     * Reads the first sheet of the file: its first row holds the column titles, each further row
     * becomes one object whose properties the template names by title. Columns the template does
     * not name are ignored.
     */
    public static <T> List<T> list(MultipartFile file, String template, Class<T> clazz) {
        Map<String, String> columns = readTemplate(template);
        List<Map<Integer, String>> rows;
        try (InputStream in = file.getInputStream()) {
            // headRowNumber(0) makes EasyExcel treat no row as a header, so the title row comes
            // back as the first map and is parsed by hand below.
            rows = EasyExcel.read(in).sheet().headRowNumber(0).doReadSync();
        } catch (IOException e) {
            throw new IllegalArgumentException("读取Excel文件失败: " + e.getMessage(), e);
        }
        List<T> list = new ArrayList<>();
        // An empty sheet yields an empty list, not an error.
        if (rows.isEmpty()) {
            return list;
        }
        Map<String, Integer> titleIndexes = new HashMap<>();
        // Titles from the sheet are trimmed, while template titles are used as stored; a title
        // repeated in the row keeps only one index.
        rows.get(0).forEach((index, title) -> {
            if (title != null) {
                titleIndexes.put(title.trim(), index);
            }
        });
        for (Map<Integer, String> row : rows.subList(1, rows.size())) {
            JSONObject object = new JSONObject();
            // Example: template {"username":"Login"}, title row {0:"Name",1:"Login"} and data row
            // {1:" ann "} give {"username":"ann"}. A missing or blank cell leaves the property
            // unset, so the field keeps its default.
            columns.forEach((property, title) -> {
                Integer index = titleIndexes.get(title);
                if (index != null && StringUtils.isNotBlank(row.get(index))) {
                    object.put(property, row.get(index).trim());
                }
            });
            // fastjson converts the string values to the field types of clazz.
            list.add(object.toJavaObject(clazz));
        }
        return list;
    }

    /**
     * Validates the object with its javax.validation constraints; every broken constraint's message
     * goes into the exception.
     */
    public static void checkField(Object object, Validator validator) throws ImportException {
        Set<ConstraintViolation<Object>> violations = validator.validate(object);
        if (!violations.isEmpty()) {
            throw new ImportException(violations.stream().map(ConstraintViolation::getMessage).collect(Collectors.toList()));
        }
    }

    /**
     * Resolves the name under TEMPLATE_FOLDER. An absent resource or a read failure becomes
     * IllegalArgumentException, and the LinkedHashMap keeps the JSON's key order.
     */
    private static Map<String, String> readTemplate(String template) {
        ClassPathResource resource = new ClassPathResource(TEMPLATE_FOLDER + template);
        if (!resource.exists()) {
            throw new IllegalArgumentException("找不到Excel模板: " + template);
        }
        try (InputStream in = resource.getInputStream()) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), new TypeReference<LinkedHashMap<String, String>>() {
            });
        } catch (IOException e) {
            throw new IllegalArgumentException("读取Excel模板失败: " + template, e);
        }
    }
}
