/*
 * Lombok data holder linking an account to one of its users, together with that user's tenant code
 * and name. An account with users in several tenants yields one object per tenant. All fields are
 * in the List JSON view.
 */
package com.calnelor.dto.user;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user of an account, with its tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccountUserDTO {

    @JsonView(View.List.class)
    private Long userId;

    @JsonView(View.List.class)
    private Long accountId;

    @JsonView(View.List.class)
    private Long tenantId;

    @JsonView(View.List.class)
    private String tenantCode;

    @JsonView(View.List.class)
    private String tenantName;

    @JsonView(View.List.class)
    private String userCode;

    @JsonView(View.List.class)
    private String userName;

    @JsonView(View.List.class)
    private Integer status;
}
