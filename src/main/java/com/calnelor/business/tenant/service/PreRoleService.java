/*
 * Manages preset roles, which carry the PRE type and are created under the tenant id -1.
 * bindServicePackageRole checks that the chosen resource sets exactly match a service package's
 * sets, creates the role through RoleService, then records a role-to-package relation. delete
 * removes a preset role only when no user holds it, and then removes its package relation. The
 * remaining methods pass tenant, role and user filters to RoleDao, UserDao and RoleUserRelDao,
 * fixing the role type to PRE where they take no type argument.
 */
package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleServicePackageRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * 角色预置功能Service
 */
@Service
public class PreRoleService {

    private static final Logger logger = LoggerFactory.getLogger(PreRoleService.class);

    private final RoleDao roleDao;
    private final UserDao userDao;
    private final RoleUserRelDao roleUserRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final ResourcesetDao resourcesetDao;
    private final TenantDao tenantDao;
    private final FileService fileService;
    private final ResourcesetService resourcesetService;
    private final ResourceService resourceService;
    private final RoleServicePackageRelDao roleServicePackageRelDao;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final RoleService roleService;
    /**
     * Tenant id written onto every role that bindServicePackageRole creates.
     */
    public static final Long PER_TENANT_ID=-1L;

    public PreRoleService(RoleDao roleDao,
                          UserDao userDao,
                          RoleUserRelDao roleUserRelDao,
                          RoleResourcesetRelDao roleResourcesetRelDao,
                          ResourcesetDao resourcesetDao,
                          TenantDao tenantDao,
                          FileService fileService,
                          ResourcesetService resourcesetService,
                          ResourceService resourceService,
                          RoleServicePackageRelDao roleServicePackageRelDao,
                          ServiceResourcesetRelDao serviceResourcesetRelDao, RoleService roleService) {
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.roleUserRelDao = roleUserRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.tenantDao = tenantDao;
        this.fileService = fileService;
        this.resourcesetService = resourcesetService;
        this.resourceService = resourceService;
        this.roleServicePackageRelDao = roleServicePackageRelDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.roleService = roleService;
    }

    /**
     * Counts PRE roles matching the tenant and role id, passing null for the role code.
     */
    public int isVisiable(Long tanantId,Long roleId){
        return roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tanantId,roleId,null, RoleTypeEnum.PRE.getType());
    }

    public Integer queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(Long tenantId,Long roleId,String roleCode,Integer type){
        return roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId,roleId,roleCode,type);
    }

    /**
     * Note the argument order: roleName goes to the DAO before roleCode, the reverse of this
     * method's parameters.
     */
    public Page<PreRoleDTO> queryPreRoleListByTenantId(Long tanantId,Long roleId,String roleCode,String roleName,Pageable pageable){
        return roleDao.queryPreRoleByTenantId(tanantId,roleId,roleName,roleCode, RoleTypeEnum.PRE.getType(),pageable);
    }

    public Page<PreRoleDTO> queryPreRoleListByAdmin(RoleModel.Request.PreRoleQuery query,Pageable pageable){
        // A null query is rejected; otherwise its fields are passed through as filters with the
        // type fixed to PRE.
        if(Objects.isNull(query)){
            throw new IllegalArgumentException("无效查询参数");
        }
        return roleDao.queryPreRoleByAdmin(RoleTypeEnum.PRE.getType(),query.getAppId(),query.getServicePackageId(),query.getRoleName(),query.getRoleCode(),query.getId(),pageable);
    }

    /**
     * 创建预置角色并绑定服务包
     * @param userId 操作人用户id
     */
    @Transactional(rollbackFor = Exception.class)
    public Role bindServicePackageRole(RoleModel.Request.PreCreate model, Long userId){
        // Both the bind object and its resource set id list must be present and non-empty before
        // the package check runs.
        if(Objects.isNull(model.getBindResourceSets())||CollectionUtils.isEmpty(model.getBindResourceSets().getResourcesetIds())){
            throw new IllegalArgumentException("所选择的功能集不能为空");
        }
        // This throws when the service package has no resource sets, when the chosen list is
        // empty, or when the chosen sets are not the package's.
        if(!checkServicePackageAndSetId(model.getServicePackageId(),model.getBindResourceSets().getResourcesetIds())){
            throw new IllegalArgumentException("所选择的功能集与服务包的功能集不一致");
        }
        // The type is set on model before copyProperties so the copied Create request carries PRE;
        // the tenant id is then overwritten with PER_TENANT_ID whatever the model held.
        model.setType(RoleTypeEnum.PRE.getType());
        RoleModel.Request.Create create=new RoleModel.Request.Create();
        BeanUtils.copyProperties(model,create);
        create.setTenantId(PER_TENANT_ID);
        Role role = roleService.create(create);
        // The relation is built only after roleService.create returns, because it needs the new
        // role's id.
        RoleServicePackage roleServicePackage=new RoleServicePackage();
        roleServicePackage.setServicePackageId(model.getServicePackageId());
        roleServicePackage.setRoleId(role.getId());
        roleServicePackage.setCreateTime(new Date());
        roleServicePackage.setStatus(1);
        roleServicePackage.setUserId(userId);
        roleServicePackageRelDao.save(roleServicePackage);
        return role;
    }


    /**
     * Compares as multisets with commons-collections isEqualCollection: order is ignored but
     * counts matter, so package sets [3, 7] match a choice of [7, 3] but not [3, 7, 7] or [3]. An
     * empty package list or an empty choice throws rather than returning false.
     */
    private boolean checkServicePackageAndSetId(Long serviceId,List<Long> setId){
        List<Long> res =  serviceResourcesetRelDao.findResourcesetIdByServicePackageId(serviceId);
        if(CollectionUtils.isEmpty(res)){
            throw new IllegalArgumentException("该资源包下功能集为空");
        }
        if(CollectionUtils.isEmpty(setId)){
            throw new IllegalArgumentException("功能集不能为空");
        }
        return CollectionUtils.isEqualCollection(res,setId);
    }
    /**
     * 删除预置角色
     *  @param roleId 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long roleId) {
        // 1. 只能删除预置角色
        Role role = roleService.findById(roleId);
        // The predicate holds only for a non-null role whose type equals PRE, so a missing role
        // and a non-preset role both make it false.
        ObjectCheckAndExcuteUtils.docheckAndExcute(role, x->{
            return Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0;
        },x->x,new IllegalArgumentException("只能删除预置角色"));
        // 2. 已经关联用户的角色不能删除
        long userCount = roleUserRelDao.countByRoleId(roleId);
        // Any user relation at all blocks deletion; a count of 1 throws before any row is removed.
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }
        // 3. 删除角色
        roleService.commonDeleteRole(roleId);
        // 4. 删除角色服务包关联
       roleServicePackageRelDao.deleteByRoleId(roleId);
    }

    public List<Long> checkUser(List<Long> userId,Long tenantId){
        return userDao.checkUser(userId,tenantId);
    }

    /**
     * The caller supplies both the acceptance test and the exception; when the test returns false
     * for the found role, that throwable is thrown as given and the status is not updated.
     */
    public void updatePreRoleStatus(Long roleId,Integer status,Function<Role,Boolean> function,Throwable throwable )throws Throwable{
        Role role = roleService.findById(roleId);
        Boolean res = function.apply(role);
        if(!res){
            throw throwable;
        }
        roleService.updateStatus(roleId,status);
    }

    public List<Long> queryUserPreRole(Long tenantId,Long userId,Boolean binded ){
        // A null binded is treated as false, and a missing user or tenant id returns an empty list
        // without querying.
        binded=Objects.isNull(binded)?Boolean.FALSE:binded;
        if(Objects.isNull(userId) || Objects.isNull(tenantId)){
            return Collections.EMPTY_LIST;
        }
        List<RoleUserRel> roleUserRels = roleUserRelDao.findByUserId(userId);
        // Starts as a one-element list holding 0L, so the DAO receives a non-empty id list when
        // the user has no role relations; otherwise it is replaced by the user's role ids,
        // duplicates kept.
        List<Long> roleIds = Lists.newArrayList(0L);
        if(CollectionUtils.isNotEmpty(roleUserRels) ){
            roleIds=roleUserRels.stream().map(roleUserRel -> roleUserRel.getRoleId()).collect(Collectors.toList());
        }
        return roleDao.queryUserPreRole(tenantId,binded,roleIds);
    }
}
