/*
 * Holds the settings for locking an account after repeated password-login failures: a failure
 * threshold, default 10, and a lock length in minutes, default 30. Instances order by threshold,
 * and lockMessage builds the user-facing text that gives the moment the lock ends.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.Calendar;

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
public class AccountLoginFailStrategy implements Strategy, Comparable<AccountLoginFailStrategy> {

    public static final String ACCOUNT_LOGIN_FAILS_PREFIX = "ACCOUNT_LOGIN_FAILS_";

    public static final int DEFAULT_THRESHOLD = 10;
    public static final int DEFAULT_TIMEOUT = 30;

    @ApiModelProperty(value = "需要锁定账户错次阈值", example = "10")
    private Integer threshold = DEFAULT_THRESHOLD;

    @ApiModelProperty(value = "锁定账户时长 (MINUTE)", example = "30")
    private Integer timeout = DEFAULT_TIMEOUT; // Minutes

    private boolean enabled = true;

    @Override
    public String getName() {
        return AccountLoginFailStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码登录错次校验安全策略";
    }

    @Override
    public int compareTo(@NotNull AccountLoginFailStrategy that) {
        // The arguments are swapped, so the higher threshold sorts first, and a null counts as 10.
        // For example, this=5 and that=10 gives compare(10,5)=1.
        return Integer.compare(
                ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
                ObjectUtils.defaultIfNull(threshold, DEFAULT_THRESHOLD)
        );
    }

    public static String lockMessage(int expireMinutes) {
        Calendar expiredCalender = Calendar.getInstance();

        // Adds the minutes to the current time in the default zone; called at 10:00:00 with 30,
        // the text shows 10:30:00 of that day.
        expiredCalender.add(Calendar.MINUTE, expireMinutes);

        return String.format("用户名/密码错误，账户已锁定，请于%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS后再试", expiredCalender);
    }

}
