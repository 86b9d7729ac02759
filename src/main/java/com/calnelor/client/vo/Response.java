/*
 * The action-trail service's code and message, as Lombok-generated bean properties.
 */
package com.calnelor.client.vo;

import lombok.Data;

/**
 * The action-trail service's answer.
 */
@Data
public class Response {

    private String code;

    private String message;
}
