/*
 * Binds Excel download settings from Spring properties and publishes them through static getters,
 * so code outside the Spring context can read them. init() runs after injection, stores this bean
 * in a static field and builds the download URL; the static getters read that field, so calling
 * them before the bean is initialized throws NullPointerException.
 */
package com.calnelor.business.excel;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "excel.file.download")
public class ExcelConfig implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExcelConfig.class);

    private static ExcelConfig excelConfig;

    @Value("${excel.file.download.url}")
    private String url;

    @Value("${xforce.tenant.service.url.prefix:/api}")
    private String pathPrefix;

    @Value("${xforce.tenant.service.api.version}")
    private String apiVersion;

    @Value("${excel.notice.appId:1}")
    private Long appId;

    private String httpUrl;

    @Value("${excel.export.limit.max.size:5000}")
    private Integer limitMaxSize;

    @Value("${excel.max.rerun.read.time:3}")
    private Integer maxRerunReadTime;

    public static Integer getMaxRerunReadTime() {
        return excelConfig.maxRerunReadTime;
    }

    public static Integer getLimitMaxSize() {
        return excelConfig.limitMaxSize;
    }

    public static String getDownloadUrl() {
        return excelConfig.httpUrl;
    }

    public static int getExpiredDay() {
        return excelConfig.expiredDay;
    }

    public static Long getAppId() {
        return excelConfig.appId;
    }

    private int expiredDay = 3;

    private ApplicationContext applicationContext;

    @PostConstruct
    public void init() {

        excelConfig = this;

        try {
            // MessageFormat would render a null argument as the text null, so a blank version
            // becomes empty instead.
            if(StringUtils.isBlank(apiVersion)){
                apiVersion = "";
            }
            // url is a MessageFormat pattern: {0} takes pathPrefix and {1} apiVersion, e.g.
            // pattern {0}/{1}/download with /api and V1 gives /api/V1/download, which the next
            // line lowercases to /api/v1/download.
            excelConfig.httpUrl = MessageFormat.format(this.url, pathPrefix,apiVersion);
            excelConfig.httpUrl = StringUtils.lowerCase(excelConfig.httpUrl);
            logger.info("excelConfig.httpUrl:{}",httpUrl);
        } catch (Exception e) {

            // On failure the error is only logged and httpUrl stays null, so getDownloadUrl() then
            // returns null.
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {

        this.applicationContext = applicationContext;
    }
}
