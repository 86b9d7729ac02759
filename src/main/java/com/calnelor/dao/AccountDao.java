/*
 * Account repository with specification queries, plus the attribute projection from
 * AccountAttributeDao.
 */
package com.calnelor.dao;

import com.calnelor.entity.Account;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface AccountDao extends JpaRepository<Account, Long>, JpaSpecificationExecutor<Account>, AccountAttributeDao {

    /**
     * Single-result lookups: null when no account matches, and Spring Data throws when more than
     * one does; the login-name query returns a list instead.
     */
    Account findByTelPhone(String telPhone);

    Account findByEmail(String email);

    /**
     * the accounts whose username, phone or e-mail is the login name
     */
    @Query("select a from Account a where a.username = :loginName or a.telPhone = :loginName or a.email = :loginName")
    List<Account> findAllByLoginName(@Param("loginName") String loginName);
}
