/*
 * Carries the token-generation switches: whether an account is limited to a single login session,
 * off by default, and whether the strategy is enabled. Lombok supplies the accessors, and Jackson
 * fills the fields from JSON while ignoring unknown properties.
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
public class GenerateTokenStrategy implements Strategy {

    @ApiModelProperty("是否允许账号单个登录session")
    private boolean singleSession = false;

    private boolean enabled = true;

    @Override
    public String getName() {
        return GenerateTokenStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "token生成安全策略";
    }

}
