/*
 * Controls the checks run once a user has been loaded: whether user status and account status are
 * checked, both on by default, and whether the strategy is enabled. These flags are primitives and
 * never null, so NON_NULL never leaves them out of serialized output.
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
public class PostLoadUserStrategy implements Strategy {

    @ApiModelProperty(value = "是否检查User.status", example = "true")
    private boolean checkUserStatus = true;

    @ApiModelProperty(value = "是否检查Account.status", example = "true")
    private boolean checkAccountStatus = true;

    private boolean enabled = true;

    @Override
    public String getName() {
        return PostLoadUserStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "加载User完成后校验或装配User的安全策略";
    }

}
