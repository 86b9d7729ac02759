package com.calnelor.dao;

import com.calnelor.api.model.AccountModel;
import org.springframework.data.domain.Sort;

import java.util.List;

/**
 * Part of {@link AccountDao}: selects only the login query's attributes of the matching accounts.
 */
public interface AccountAttributeDao {

    /**
     * @return per matching account the value of the selected attribute (an Object[] of the values when several are selected)
     */
    <X> List<X> findAttributes(AccountModel.Request.Login query, Sort sort);
}
