/*
 * Marker strategy for loading a user by username and password. It has only an enabled flag, on by
 * default, reports its simple class name as its name and carries no other settings.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
public class LoadUserByPasswordStrategy implements Strategy {

    private boolean enabled = true;

    @Override
    public String getName() {
        return LoadUserByPasswordStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "根据用户名密码加载User策略";
    }

}
