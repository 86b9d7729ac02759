/*
 * Marker strategy for loading a user from an SMS login. It carries only an enabled flag that
 * defaults to true and reports its simple class name as its name.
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
public class LoadUserBySmsStrategy implements Strategy {

    private boolean enabled = true;

    @Override
    public String getName() {
        return LoadUserBySmsStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "根据短信加载User策略";
    }

}
