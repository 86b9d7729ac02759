/*
 * Packs the tenant id and parent into an OrgSaveInput and passes it with the request model and
 * overwrite flag to OrgService.saveOrg, returning that call's output unchanged.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.OrgStruct;

import java.util.ArrayList;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves an org under a given parent through {@link OrgService#saveOrg}, for callers outside the
 * org service (the tenant creation).
 */
@Service
public class WrapperOrgService {

    private final OrgService orgService;

    public WrapperOrgService(OrgService orgService) {
        this.orgService = orgService;
    }

    /**
     * The transaction spans the whole saveOrg call, so all its writes commit or roll back
     * together, checked exceptions included.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgService.OrgSaveOutput save(long tenantId, long parentId, OrgStruct parent, OrgModel.Request.Save model, boolean isOverwrite) {
        // The fourth argument is a new empty list on every call, so nothing carries over between
        // saves.
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, parentId, parent, new ArrayList<>());
        return orgService.saveOrg(orgSaveInput, model, isOverwrite);
    }
}
