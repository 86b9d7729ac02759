/*
 * Describes what a new account must do on its first login: bind a phone or email contact and
 * change its password, both false by default. The strategy itself starts disabled.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class NewAccountStrategy implements Strategy {

    @ApiModelProperty(value = "需要首次登录时绑定联系方式(手机或邮箱)", example = "false")
    private Boolean needBindContact = false;

    @ApiModelProperty(value = "需要首次登录时修改密码", example = "false")
    private Boolean needChangePassword = false;

    private boolean enabled = false;

    @Override
    public String getName() {
        return NewAccountStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "新建账号首次登陆需要执行的策略";
    }

}
