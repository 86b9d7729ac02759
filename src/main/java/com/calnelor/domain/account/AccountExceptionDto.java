/*
 * Holds the error message of a failed batch entry; as an AccountDto it can sit in the same answer
 * list as created accounts, and it shows in the List view.
 */
package com.calnelor.domain.account;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An account that could not be created in a batch: the reason in its place.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccountExceptionDto implements AccountDto {

    @JsonView(View.List.class)
    private String message;
}
