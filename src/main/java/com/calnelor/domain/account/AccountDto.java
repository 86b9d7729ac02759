package com.calnelor.domain.account;

/**
 * What an account answer is: the account entity, or the error entry that a batch create puts in
 * its place.
 */
public interface AccountDto {
}
