/*
 * Names the statuses of a relation operation, each with a fixed int code.
 */
package com.calnelor.domain.company;

/**
 * A company-tenant relation operation (an invitation or an unrelate), with the states an
 * invitation goes through.
 */
public interface CompanyTenantRelOperationDto {

    enum Status {
        INITED(0),
        CANCELED(1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Returns the fixed code, not the ordinal, so reordering the constants keeps INITED at 0
         * and CANCELED at 1.
         */
        public int value() {
            return value;
        }
    }
}
