/*
 * Sets how many days a password stays valid, 90 by default, and how many days before expiry a
 * reminder applies, 30 by default. Instances compare by expiry days in descending order, and a
 * null value counts as 90.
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
public class PasswordExpiredStrategy implements Strategy, Comparable<PasswordExpiredStrategy> {

    public static final int DEFAULT_EXPIRE_DAYS = 90;
    public static final int DEFAULT_REMIND_DAYS = 30;

    @ApiModelProperty(value = "密码过期天数", example = "90")
    private Integer expireDays = DEFAULT_EXPIRE_DAYS;

    @ApiModelProperty(value = "密码过期提醒天数", example = "30")
    private Integer expireRemindDays = DEFAULT_REMIND_DAYS;

    private boolean enabled = true;

    @Override
    public String getName() {
        return PasswordExpiredStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码过期需要修改密码安全策略";
    }

    @Override
    public int compareTo(@NotNull PasswordExpiredStrategy that) {
        // Swapping the arguments puts the longer expiry first: this=60 and that=90 gives
        // compare(90,60)=1, so this sorts after that.
        return Integer.compare(
                ObjectUtils.defaultIfNull(that.expireDays, DEFAULT_EXPIRE_DAYS),
                ObjectUtils.defaultIfNull(expireDays, DEFAULT_EXPIRE_DAYS)
        );
    }

}
