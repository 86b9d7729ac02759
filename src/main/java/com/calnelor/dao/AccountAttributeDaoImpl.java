/*
 * Serves the attribute-projection part of AccountDao by running a tuple query with the login
 * query's specification, attributes and sort, then unwrapping each row.
 */
package com.calnelor.dao;

import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;
import com.calnelor.query.AccountQueryHelper;
import org.springframework.data.domain.Sort;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Spring Data takes this class as the implementation of AccountAttributeDao because of the Impl
 * suffix, and AccountDao extends that interface.
 */
public class AccountAttributeDaoImpl implements AccountAttributeDao {

    private final EntityManager entityManager;

    public AccountAttributeDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <X> List<X> findAttributes(AccountModel.Request.Login query, Sort sort) {
        List<Tuple> tuples = TupleQueries.list(entityManager, Account.class,
                AccountQueryHelper.queryOneSpecification(query), query.getAttributes(), sort);
        // One selected attribute gives the bare value and several give an Object[]; e.g.
        // [username] gives a list of strings and [username, email] a list of arrays. The cast is
        // unchecked, so a wrong X only fails where the caller uses an element.
        return tuples.stream()
                .map(tuple -> (X) (tuple.getElements().size() == 1 ? tuple.get(0) : tuple.toArray()))
                .collect(Collectors.toList());
    }
}
