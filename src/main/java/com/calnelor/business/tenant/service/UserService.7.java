package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.SourceTypeEnum;
import com.calnelor.business.externalservice.terminal.TerminalApiServiceImpl;
import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;
import com.calnelor.business.tenant.dto.UserExportDTO;
import com.calnelor.business.tenant.dto.UserOrgExportDTO;
import com.calnelor.business.tenant.dto.UserRoleExportDTO;
import com.calnelor.business.tenant.dto.UserTagDTO;
import com.calnelor.business.tenant.dto.UserTerminalDTO;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.user.UserExportDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.Operator;
import io.geewit.data.jpa.essential.search.SearchFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    private final AccountDao accountDao;
    private final OrgService orgService;
    private final RoleService roleService;
    private final UserDao userDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private TerminalApiServiceImpl terminalApiService;

    // Returns the smallest set of parent-id paths that covers the input, dropping any path that
    // starts with one already kept. Example: ["1/2/", "3/", "1/"] sorts to ["1/", "1/2/", "3/"],
    // and the result is {"1/", "3/"}. A null or empty list gives an empty set.
    private Set<String> filterParentIds(List<String> filteringParentIdsList) {
        if (filteringParentIdsList == null || filteringParentIdsList.isEmpty()) {
            return Collections.emptySet();
        }

        // Sorting puts every prefix before the paths that extend it, so the prefix check below
        // only has to look at paths kept so far. This sorts the caller's list in place.
        Collections.sort(filteringParentIdsList);

        final Set<String> filterParentIdsSet = new HashSet<>();
        // The stream is sequential, so the set read inside the filter already holds every earlier
        // kept path when the next element is tested.
        filteringParentIdsList.stream().filter(filteringParentIds ->
                // 判断不是重复和被过滤掉
                filterParentIdsSet.stream().noneMatch(filterParentIds ->
                        StringUtils.startsWith(filteringParentIds, filterParentIds)))
                .forEach(filterParentIdsSet::add);

        return filterParentIdsSet;
    }

    /**
     * 批量导入用户时，仅在未传用户id时按账户查找该租户下已存在的用户id
     *
     * @param models
     */
    public void filterUser(final List<UserModel.Request.Create> models) {
        // Null entries, entries that already carry a positive userId, entries with no matching
        // account and entries without a tenant are all left unchanged.
        for (UserModel.Request.Create create : models) {
            if (null == create) continue;
            Long userId = 0L;
            Account account = null;
            AccountModel.Request.Create createAccount = create.getAccount();
            if (null != create.getUserId() && create.getUserId() > 0L) {
                continue;
            }
            if (createAccount != null) {
                // The account is looked up by phone first, then by email, then by treating
                // userCode as a phone number. Each later lookup runs only if the earlier ones
                // found nothing.
                if (StringUtils.isNotBlank(createAccount.getTelPhone())) {
                    account = accountDao.findByTelPhone(createAccount.getTelPhone());
                }
                if (StringUtils.isNotBlank(createAccount.getEmail()) && null == account) {
                    account = accountDao.findByEmail(createAccount.getEmail());
                }
                if (StringUtils.isNotBlank(create.getUserCode()) && null == account) {
                    account = accountDao.findByTelPhone(create.getUserCode());
                }
            }

            if (null == account || null == account.getAccountId() || account.getAccountId() == 0L) {
                continue;
            }
            Long accountId = account.getAccountId();
            if (create.getTenantId() == null || create.getTenantId() == 0L) {
                continue;
            }
            List<User> users = userDao.findByTenantIdAndAccountId(create.getTenantId(), accountId);
            // Only the first user for this tenant and account is used.
            User user = users.stream().findFirst().orElse(null);
            // 当userCode不为空时查用户表中是否存在且该用户此租户下存在
            if (null == user && StringUtils.isNotBlank(create.getUserCode())) {
                userId = findIdByTenantIdAndCode(create.getTenantId(), create.getUserCode());
            }
            if (null != user) {
                create.setUserId(user.getId());
            } else if (null != userId && userId > 0L) {
                create.setUserId(userId);
            }
        }
    }

    public void clearCache(final long userId) {
    }

    public List<UserExportDto> getExportData(List<Long> userIds) {

        // userIds must not be null. Each user then costs one org query and one role query.
        SearchFilter searchFilter = SearchFilter.build("id", Operator.IN, userIds.toArray());
        Specification<User> specification = DynamicSpecifications.bySearchFilter(Stream.of(searchFilter).collect(Collectors.toList()));

        // The named entity graph loads each user's account with the user, because the account's
        // email, phone and username are read below.
        List<User> users = userDao.findAll(specification, Sort.unsorted(), EntityGraphs.named("User.graph.account"));
        List<UserExportDto> userExportDtos = new ArrayList<>();

        users.forEach(user -> {
            List<OrgStruct> orgs = orgService.listByTenantIdAndUserId(user.getTenantId(), user.getId(), null);
            List<Role> roles = roleService.listByUserId(user.getId());
            Account account = user.getAccount();
            UserExportDto dto = new UserExportDto();
            dto.setUserName(user.getUserName());
            dto.setUserCode(user.getUserCode());
            dto.setUserNumber(user.getUserNumber());
            dto.setUserId(user.getId().toString());
            // Status values other than 1, 0 and 2 leave the status column empty.
            if (1 == user.getStatus()) {
                dto.setStatus("启用");
            } else if (0 == user.getStatus()) {
                dto.setStatus("未启用");
            } else if (2 == user.getStatus()) {
                dto.setStatus("停用");
            }
            dto.setEmail(account.getEmail());
            dto.setTelPhone(account.getTelPhone());
            dto.setAccountName(account.getUsername());
            //填充用户tag
            List<UserTag> tags = user.getUserTags();
            this.setUserExportDto(tags, dto);
            if (!CollectionUtils.isEmpty(orgs)) {
                // Multiple orgs and roles are joined with "/" into a single cell, in the order the
                // services return them.
                dto.setOrgNames(orgs.stream().map(OrgStruct::getOrgName).collect(Collectors.joining("/")));
                dto.setOrgCodes(orgs.stream().map(OrgStruct::getOrgCode).collect(Collectors.joining("/")));
            }
            if (!CollectionUtils.isEmpty(roles)) {
                dto.setRoleCodes(roles.stream().map(Role::getCode).collect(Collectors.joining("/")));
                dto.setRoleNames(roles.stream().map(Role::getName).collect(Collectors.joining("/")));
            }

            userExportDtos.add(dto);
        });

        return userExportDtos;
    }

    private void setUserExportDto(List<UserTag> tags, UserExportDto dto) {
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }
        for (UserTag tag : tags) {
            setUserExportDtoTags(dto, tag);
        }
    }

    // The tag name must not be null, because a switch on a null String throws. Values are
    // comma-separated lists, shown with "/" instead. For example, "a,b" becomes "a/b".
    private void setUserExportDtoTags(UserExportDto dto, UserTag tag) {
        //input value by tagName

        switch (tag.getTagName()) {
            case "invoiceType":
                String invoiceType = StringUtils.trimToEmpty(tag.getTagValue());
                invoiceType = invoiceType.replaceAll(",", "/");
                dto.setInvoices(invoiceType);
                break;
            case "printingEquipment":
                String printingEquipment = StringUtils.trimToEmpty(tag.getTagValue());
                printingEquipment = printingEquipment.replaceAll(",", "/");
                dto.setPrintingEquipment(printingEquipment);
                break;
            case "ticketOpeningTerminal":
                String ticketOpeningTerminal = StringUtils.trimToEmpty(tag.getTagValue());
                ticketOpeningTerminal = ticketOpeningTerminal.replaceAll(",", "/");
                dto.setTicketOpeningTerminal(ticketOpeningTerminal);
                break;
            // Unknown tag names are only logged and do not change the row.
            default:
                logger.warn("tagName:{},tagValue:{}", tag.getTagName(), tag.getTagValue());
                break;
        }

    }

    @Transactional
    //将用户与其所属组织下级组织的关系一次性修复
    public void fixUserOrg(User user) {

        final Set<Long> orgIds = orgUserRelDao.findOrgIdsByUserId(user.getId());

        final Set<String> parentIdsSet;
        // With no current org relations the query is skipped, and bindOrgs still runs with an
        // empty set.
        if (orgIds.isEmpty()) {
            parentIdsSet = new HashSet<>();
        } else {
            parentIdsSet = orgStructDao.findParentIdsByOrgIds(orgIds);
        }

        // 查找子组织ID
        final Set<Long> descendantOrgIds = new HashSet<>();

        for (final String parentIds : parentIdsSet) {
            // The trailing "%" makes this a prefix match on the parent-id path, so one query
            // returns every org nested under that path.
            final Set<Long> childrenOrgIds = orgStructDao.findOrgIdsByParentIdsLike(parentIds + "%");

            descendantOrgIds.addAll(childrenOrgIds);
        }

        bindOrgs((UserDto) user, descendantOrgIds, user.getModules(), true, false, false);
    }

    /**
     * 构建用户导出列表
     *
     * @param userList
     */
    private List<UserExportDTO> buildUserForExport(List<User> userList) {
        return userList.stream().map(user -> {
            UserExportDTO userDTO = new UserExportDTO();
            // The account is copied first and the user second, so a property that exists on both
            // ends up with the user's value.
            BeanUtils.copyProperties(user.getAccount(), userDTO);
            BeanUtils.copyProperties(user, userDTO);
            userDTO.setUserName(user.getUserName());
            userDTO.setChangePasswordFlag(user.getAccount().getChangePasswordFlag() ? 1 : 0);
            if (user.getUserSex() != null) {
                // A sex code of 0 maps to male and any other code maps to female. A null code
                // leaves the column empty.
                userDTO.setUserSex(user.getUserSex() == 0 ? "男" : "女");
            }
            SourceTypeEnum sourceTypeEnum = BaseEnum.getEnum(SourceTypeEnum.class, user.getSourceType());
            // Source types that do not match an enum value export as unknown.
            String sourceType = Objects.isNull(sourceTypeEnum) ? "未知" : sourceTypeEnum.getSourceTypeDesc();
            userDTO.setSourceType(sourceType);
            // Status must not be null here, since toString is called on it.
            userDTO.setStatus(user.getStatus().toString());
            userDTO.setExpiredDate(user.getExpiredDate() != null ? user.getExpiredDate().toString() : null);
            return userDTO;
        }).collect(Collectors.toList());
    }

    /**
     * 构建用户组织导出列表
     *
     * @param userList
     */
    private List<UserOrgExportDTO> buildUserOrgForExport(List<User> userList) {
        List<UserOrgExportDTO> all = Lists.newArrayList();
        for (User user : userList) {
            // This produces one row per user and org pair. A user with no current orgs produces no
            // rows.
            List<UserOrgExportDTO> userOrgExportDTOList = user.getCurrentOrgs().stream().map(org -> {
                UserOrgExportDTO userOrgExportDTO = new UserOrgExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userOrgExportDTO);
                userOrgExportDTO.setOrgCode(org.getOrgCode());
                userOrgExportDTO.setOrgName(org.getOrgName());
                userOrgExportDTO.setTaxNum(org.getTaxNum());
                if (!CollectionUtils.isEmpty(org.getCompanyNos())) {
                    userOrgExportDTO.setCompanyNos(org.getCompanyNos().stream().collect(Collectors.joining(",")));
                }
                return userOrgExportDTO;
            }).collect(Collectors.toList());
            all.addAll(userOrgExportDTOList);
        }
        return all;
    }

    /**
     * 构建用户角色导出列表
     *
     * @param userList
     */
    private List<UserRoleExportDTO> buildUserRoleForExport(List<User> userList) {
        List<UserRoleExportDTO> all = Lists.newArrayList();

        for (User user : userList) {
            // This produces one row per user and role pair.
            List<UserRoleExportDTO> userRoleExportDTOList = user.getRoles().stream().map(role -> {
                UserRoleExportDTO userRoleDto = new UserRoleExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userRoleDto);
                userRoleDto.setRoleCode(role.getCode());
                userRoleDto.setRoleName(role.getName());
                return userRoleDto;
            }).collect(Collectors.toList());
            all.addAll(userRoleExportDTOList);
        }
        return all;
    }

    /**
     * 构建用户对应开票类型导出列表
     *
     * @param userList
     */
    private List<UserTagDTO> buildUserInvoiceTypeExport(List<User> userList) {
        List<UserTagDTO> all = Lists.newArrayList();
        all = userList.stream().map(user -> {
            List<UserTagDTO> invoiceList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                // The tag name is matched ignoring case. Each comma-separated value becomes its
                // own row.
                if (userTag.getTagName().equalsIgnoreCase("invoiceType")) {
                    String[] invoices = userTag.getTagValue().split(",");
                    Arrays.stream(invoices).forEach(inv -> {
                        UserTagDTO tag = new UserTagDTO();
                        tag.setUsername(user.getAccount().getUsername());
                        tag.setTelPhone(user.getAccount().getTelPhone());
                        tag.setEmail(user.getAccount().getEmail());
                        tag.setInvoiceType(inv);
                        invoiceList.add(tag);
                    });
                }
            }
            return invoiceList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
        return all;
    }

    /**
     * 构建用户对应开票终端导出列表
     *
     * @param userList
     */
    private List<UserTerminalDTO> buildUserTerminalExport(List<User> userList) {
        return userList.stream().map(user -> {
            List<UserTerminalDTO> terminalList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                if ("ticketOpeningTerminal".equalsIgnoreCase(userTag.getTagName())) {
                    // Empty tag values are skipped. All terminals in one tag are resolved with a
                    // single batch call.
                    if (StringUtils.isNotEmpty(userTag.getTagValue())) {
                        String[] terminals = userTag.getTagValue().split(",");
                        Map<String, MsTerminalQueryResponseInfo> resultMap = terminalApiService.getTerminalMap(Arrays.asList(terminals));
                        for (String terminal : terminals) {
                            UserTerminalDTO dto = new UserTerminalDTO();
                            BeanUtils.copyProperties(user.getAccount(), dto);
                            dto.setTicketOpeningTerminal(terminal);
                            MsTerminalQueryResponseInfo terminalInfo = resultMap.get(terminal);
                            // A terminal missing from the lookup result still gets a row, but with
                            // no company, tax number or device number.
                            if (terminalInfo != null) {
                                if (terminalInfo.getCompanyInfo() != null) {
                                    dto.setCompanyName(terminalInfo.getCompanyInfo().getCompanyName());
                                    dto.setTaxNum(terminalInfo.getCompanyInfo().getTaxNo());
                                }
                                dto.setDevNum(terminalInfo.getTerminalNo());
                            }
                            terminalList.add(dto);
                        }
                    }
                }
            }
            return terminalList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * 构建用户对应开票设备导出列表
     *
     * @param userList
     */
    private List<UserTerminalDTO> buildUserEquipmentExport(List<User> userList) {
        return userList.stream().map(user -> {
            List<UserTerminalDTO> equipmentList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                if ("printingEquipment".equalsIgnoreCase(userTag.getTagName())) {
                    if (StringUtils.isNotEmpty(userTag.getTagValue())) {
                        String[] strings = userTag.getTagValue().split(",");
                        // All devices in one tag are resolved with a single batch call. A device
                        // missing from the result still gets a row without company details.
                        Map<String, MsDeviceInfo> resultMap = terminalApiService.getDeviceMap(Arrays.asList(strings));
                        for (String equipment : strings) {
                            UserTerminalDTO dto = new UserTerminalDTO();
                            BeanUtils.copyProperties(user.getAccount(), dto);
                            dto.setPrintingEquipment(equipment);
                            MsDeviceInfo terminalInfo = resultMap.get(equipment);
                            if (terminalInfo != null) {
                                if (terminalInfo.getCompanyInfo() != null) {
                                    dto.setCompanyName(terminalInfo.getCompanyInfo().getCompanyName());
                                    dto.setTaxNum(terminalInfo.getCompanyInfo().getTaxNo());
                                }
                                dto.setDevNum(terminalInfo.getDeviceNo());
                            }
                            equipmentList.add(dto);
                        }
                    }
                }
            }
            return equipmentList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * 构建拓展属性导出列表
     *
     * @param userList
     */
    private List<UserTagDTO> buildUserExtExport(List<User> userList) {
        // Every user gets exactly one row, which stays blank when the user has no
        // extension-attribute tag. If a user has several such tags, the last one wins.
        return userList.stream().map(user -> {
            UserTagDTO dto = new UserTagDTO();
            for (UserTag userTag : user.getUserTags()) {
                if ("businessExtensionAttribute".equalsIgnoreCase(userTag.getTagName())) {
                    BeanUtils.copyProperties(user.getAccount(), dto);
                    dto.setBusinessExtensionAttribute(userTag.getTagValue());
                    dto.setTagType("businessExtensionAttribute");
                }
            }
            return dto;
        }).collect(Collectors.toList());
    }

    // The email is preferred, then the phone, then the username. Both null and empty values fall
    // through to the next field.
    private String getAccountName(Account account) {
        String accountName = account.getEmail();
        if (StringUtils.isEmpty(accountName)) {
            accountName = account.getTelPhone();
        }
        if (StringUtils.isEmpty(accountName)) {
            accountName = account.getUsername();
        }
        return accountName;
    }
}
