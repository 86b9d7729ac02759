/*
 * errno is boxed, so an answer without it leaves null rather than 0.
 */
package com.calnelor.domain.account;

import lombok.Data;

/**
 * The answer to a Didi account notice: an error number and message.
 */
@Data
public class DidiAccountDto {

    private Integer errno;

    private String errmsg;
}
