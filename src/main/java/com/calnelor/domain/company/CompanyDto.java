package com.calnelor.domain.company;

import com.calnelor.domain.org.OrgDto;

/**
 * A company as a tenant creation answers it; the company entity is one.
 *
 * @param <O> the org type of the company
 */
public interface CompanyDto<O extends OrgDto<O>> {
}
