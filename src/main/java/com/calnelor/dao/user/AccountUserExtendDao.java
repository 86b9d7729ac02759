/*
 * Lists an account's users with their tenant code and name in one JPQL constructor query, ordered
 * by user id.
 */
package com.calnelor.dao.user;

import com.calnelor.dto.user.AccountUserDTO;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import java.util.List;

/**
 * The users of an account, with their tenants.
 */
@Repository
public class AccountUserExtendDao {

    private final EntityManager entityManager;

    public AccountUserExtendDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public List<AccountUserDTO> findUserByAccountId(long accountId) {
        // The left join keeps users whose tenant row is missing, with null tenant code and name;
        // the order of the select's arguments must match an AccountUserDTO constructor.
        return entityManager.createQuery("select new com.calnelor.dto.user.AccountUserDTO(u.id, u.accountId, u.tenantId,"
                        + " t.tenantCode, t.tenantName, u.userCode, u.userName, u.status)"
                        + " from User u left join Tenant t on t.tenantId = u.tenantId"
                        + " where u.accountId = :accountId order by u.id", AccountUserDTO.class)
                .setParameter("accountId", accountId)
                .getResultList();
    }
}
