/*
 * Sets how many recently used passwords are kept, 5 by default, and supplies the message shown
 * when a new password repeats one of them. Instances compare by that count in ascending order, and
 * a null count is treated as 5.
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
public class PasswordRepetitionStrategy implements Strategy, Comparable<PasswordRepetitionStrategy> {

    public static final int DEFAULT_REPETITION = 5;

    @ApiModelProperty(value = "最近使用过的密码保存条数", example = "5")
    private Integer repetition = DEFAULT_REPETITION;

    private boolean enabled = true;

    @Override
    public String getName() {
        return PasswordRepetitionStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "最近使用过的密码安全策略";
    }

    public String getMessage() {
        return "此密码和最近使用过的密码重复";
    }

    @Override
    public int compareTo(@NotNull PasswordRepetitionStrategy that) {
        // Unlike the threshold strategies, the arguments are in natural order, so the smaller
        // count sorts first: this=3 and that=5 gives -1.
        return Integer.compare(
                ObjectUtils.defaultIfNull(repetition, DEFAULT_REPETITION),
                ObjectUtils.defaultIfNull(that.repetition, DEFAULT_REPETITION)
        );
    }

}
