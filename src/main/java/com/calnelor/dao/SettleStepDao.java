/*
 * Stores settle steps and finds the one with a tax number; an empty Optional means no match, and
 * more than one match throws.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleStep;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import java.util.Optional;

public interface SettleStepDao extends JpaRepository<SettleStep, Long>, JpaSpecificationExecutor<SettleStep> {

    Optional<SettleStep> findByTaxNum(String taxNum);
}
