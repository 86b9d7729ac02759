package com.calnelor.business.account.service;

import org.springframework.stereotype.Service;

/**
 * Held by the deprecated DidiAccountController, which no longer calls into it.
 */
@Service
public class DidiAccounService {
}
