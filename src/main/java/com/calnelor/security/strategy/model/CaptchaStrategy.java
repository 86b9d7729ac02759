/*
 * Holds the number of failed logins after which a captcha is required, default 1, plus an on/off
 * flag. Instances compare by threshold in descending order, and a null threshold counts as the
 * default.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class CaptchaStrategy implements Strategy, Comparable<CaptchaStrategy> {

    public static final String CAPTCHA_PREFIX = "LOGIN_CAPTCHA_";

    public static final int DEFAULT_THRESHOLD = 1;

    @ApiModelProperty(value = "需要Captcha登录失败次数阈值")
    private Integer threshold = DEFAULT_THRESHOLD;

    private boolean enabled = true;

    @Override
    public String getName() {
        return CaptchaStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "登录失败需要验证码的安全策略";
    }

    @Override
    public int compareTo(@NotNull CaptchaStrategy that) {
        // The argument order is reversed, so the larger threshold sorts first: this=3 and that=1
        // gives compare(1,3)=-1, which places this before that.
        return Integer.compare(
                ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
                ObjectUtils.defaultIfNull(threshold, DEFAULT_THRESHOLD)
        );
    }

}
