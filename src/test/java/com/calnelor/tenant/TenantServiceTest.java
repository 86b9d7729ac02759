/*
 * Exercises the tenant service end to end. It covers creating a tenant with its root organization
 * and user, renaming with extension tags, lookups by id, code and name, and paging with extras. It
 * also covers audit history, rejection of bad input, and creation with a company and a service
 * package followed by binding that company to a second tenant. Tenants and users come from
 * inherited fixtures. Results are checked through DAOs for organization, role and relation tables,
 * so assertions see persisted rows.
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantExtension;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.OrgType;
import io.geewit.data.jpa.envers.domain.ComparedRevision;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class TenantServiceTest extends TenantTestSupport {

    @Autowired
    private OrgUserRelDao orgUserRelDao;
    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;
    @Autowired
    private CompanyServiceRelDao companyServiceRelDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleResourcesetRelDao roleResourcesetRelDao;

    @Test
    void createUpdateFindAndHistory() throws Exception {
        // The fixture tenant has exactly one root organization, of group type. Its parent-ids
        // chain is its own id followed by a hash, and the fixture user is linked to it.
        Fixture fixture = tenantWithUser();
        Tenant tenant = fixture.tenant;
        List<OrgStruct> roots = orgStructDao.findRootsByTenantId(tenant.getTenantId());
        assertThat(roots).singleElement().satisfies(root -> {
            assertThat(root.getOrgType()).isEqualTo(OrgType.GROUP);
            assertThat(root.getParentIds()).isEqualTo(root.getOrgId() + "#");
            assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenant.getTenantId(), root.getOrgId()))
                    .containsExactly(fixture.user.getId());
        });

        // The save request carries no code, and the result shows update keeps the stored code
        // while renaming. The single extension with value gold is read back later through paging.
        TenantModel.Request.Save save = new TenantModel.Request.Save();
        save.setTenantName(tenant.getTenantName() + "改");
        save.setExtensions(List.of(extension("level", "gold")));
        Tenant updated = tenantService.update(tenant.getTenantId(), save);
        assertThat(updated.getTenantName()).isEqualTo(tenant.getTenantName() + "改");
        assertThat(updated.getTenantCode()).isEqualTo(tenant.getTenantCode());

        assertThat(tenantService.findById(tenant.getTenantId()).getTenantName()).isEqualTo(tenant.getTenantName() + "改");
        assertThat(tenantService.findByCode(tenant.getTenantCode()).getTenantId()).isEqualTo(tenant.getTenantId());
        assertThat(tenantService.findTenantByCode(tenant.getTenantCode())).isEqualTo(tenant.getTenantId());
        // A null code with a matching name still finds the tenant, so the name alone is enough for
        // this lookup.
        assertThat(tenantService.findByTenantCodeOrTenantName(null, tenant.getTenantName() + "改").getTenantId())
                .isEqualTo(tenant.getTenantId());
        // actAs places the fixture user in UserInfoHolder, which currentTenants and
        // currentTenantInfo read. Clearing it in finally keeps that user from leaking into later
        // tests on the same thread, even when an assertion fails.
        actAs(fixture);
        try {
            assertThat(tenantService.currentTenants()).extracting(Tenant::getTenantId).containsExactly(tenant.getTenantId());
            assertThat(tenantService.currentTenantInfo().getTenantCode()).isEqualTo(tenant.getTenantCode());
        } finally {
            UserInfoHolder.clear();
        }

        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenant.getTenantCode());
        // Naming companyCount and extensions fills those extra fields. No company is bound to this
        // tenant, so the count is zero.
        query.setWithExtendParams("companyCount,extensions");
        Page<Tenant> page = tenantService.page(query, PageRequest.of(0, 10));
        assertThat(page.getContent()).singleElement().satisfies(found -> {
            assertThat(found.getCompanyCount()).isZero();
            assertThat(found.getExtensions()).singleElement()
                    .satisfies(e -> assertThat(((TenantExtension) e).getExtensionValue()).isEqualTo("gold"));
        });

        // Two revisions are expected: the creation and the rename. The newest is at index 0, and
        // its previous values hold the old name. The older revision's previous values must not
        // include a class key.
        Page<ComparedRevision<Tenant, String>> history = tenantService.findTenantHistories(tenant.getTenantId(), PageRequest.of(0, 10));
        assertThat(history.getContent()).hasSize(2);
        ComparedRevision<Tenant, String> last = history.getContent().get(0);
        assertThat(last.getEntity().getTenantName()).isEqualTo(tenant.getTenantName() + "改");
        assertThat(last.getPreviousValues()).containsEntry("tenantName", tenant.getTenantName());
        assertThat(history.getContent().get(1).getPreviousValues()).doesNotContainKey("class");
    }

    @Test
    void badTenantInputIsRefused() throws Exception {
        // This create request has no company. Each invalid extension list below must fail before
        // anything is stored, which the null lookup by code afterwards confirms.
        TenantModel.Request.Create create = new TenantModel.Request.Create();
        create.setTenantCode("t" + unique());
        create.setTenantName("租户" + unique());
        // Three failure cases follow. Eleven tags exceed the limit of ten, then a blank value is
        // refused, then a 65-character value is one over the 64 maximum.
        create.setExtensions(IntStream.range(0, 11).mapToObj(i -> extension("k" + i, "v")).collect(Collectors.toList()));
        assertThatThrownBy(() -> tenantService.create(create)).hasMessage("扩展标签个数不能超过【10】");
        create.setExtensions(List.of(extension("k", " ")));
        assertThatThrownBy(() -> tenantService.create(create)).hasMessage("扩展标签字段不能为空");
        create.setExtensions(List.of(extension("k", "v".repeat(65))));
        assertThatThrownBy(() -> tenantService.create(create)).hasMessage("扩展标签最大长度不能超过【64】");
        assertThat(tenantService.findTenantByCode(create.getTenantCode())).isNull();

        // Lookups by an unknown id, code, or code-and-name each throw, and the messages name the
        // values searched.
        assertThatThrownBy(() -> tenantService.findById(-1L)).hasMessage("未找到租户(id:-1)");
        assertThatThrownBy(() -> tenantService.findByCode("none" + unique())).hasMessage("不合法的租户code");
        assertThatThrownBy(() -> tenantService.findByTenantCodeOrTenantName("none", null))
                .hasMessage("查询租户(tenantCode:none,tenantName:null)不存在");

        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // bindCompanies checks an empty list, an unknown tenant id and an unknown company id, each
        // with its own message.
        assertThatThrownBy(() -> tenantService.bindCompanies(tenantId, Collections.emptyList())).hasMessage("公司id集合不能为空");
        assertThatThrownBy(() -> tenantService.bindCompanies(-1L, List.of(1L))).hasMessage("不合法的租户id");
        assertThatThrownBy(() -> tenantService.bindCompanies(tenantId, List.of(-1L))).hasMessage("未找到对应的公司, companyId = -1");
    }

    @Test
    void createWithCompanyAndPackagesThenBindCompanyToAnotherTenant() throws Exception {
        Resourceset resourceset = resourcesetWithResource();
        ServicePackage servicePackage = servicePackage(resourceset.getResourcesetId());
        CompanyModel.Request.Save company = company();
        TenantModel.Request.Create create = tenantCreate();
        create.setCompany(company);
        create.setPackageIds(Set.of(servicePackage.getServicePackageId()));
        // defaultRole together with one package yields a role named after the package. That role
        // is assigned to the created user and bound to the package's resource set, as checked
        // below.
        create.setDefaultRole(true);
        TenantModel.Response.CreateResult<?, ?, ?, ?, ?, ?> result = tenantService.create(create);

        Tenant tenant = result.getTenant();
        User user = (User) result.getUser();
        Company created = (Company) result.getCompany();
        assertThat(created.getTaxNum()).isEqualTo(company.getTaxNum());
        // The company gets its own organization under the tenant root. Its parent-ids chain is the
        // root id, a hash, its own id and a dollar sign. The user belongs to both organizations.
        OrgStruct root = orgStructDao.findRootsByTenantId(tenant.getTenantId()).get(0);
        List<Long> companyOrgIds = orgStructDao.findIdByTenantIdAndCompanyId(tenant.getTenantId(), created.getCompanyId());
        assertThat(companyOrgIds).hasSize(1);
        OrgStruct companyOrg = orgStructDao.findById(companyOrgIds.get(0)).orElseThrow();
        assertThat(companyOrg.getParentId()).isEqualTo(root.getOrgId());
        assertThat(companyOrg.getParentIds()).isEqualTo(root.getOrgId() + "#" + companyOrg.getOrgId() + "$");
        assertThat(orgUserRelDao.findOrgIdsByUserId(user.getId())).containsExactlyInAnyOrder(root.getOrgId(), companyOrg.getOrgId());
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(tenant.getTenantId(), created.getCompanyId())).isTrue();

        // The package is recorded for this tenant and company with status 1.
        List<CompanyServiceRel> packages = companyServiceRelDao.findByTenantIdAndCompanyId(tenant.getTenantId(), created.getCompanyId());
        assertThat(packages).singleElement().satisfies(rel -> {
            assertThat(rel.getServicePackageId()).isEqualTo(servicePackage.getServicePackageId());
            assertThat(rel.getStatus()).isEqualTo(1);
        });
        List<Role> packageRoles = roleDao.findByListTenantIdAndName(tenant.getTenantId(), servicePackage.getServicePackageName());
        assertThat(packageRoles).hasSize(1);
        Long packageRoleId = packageRoles.get(0).getId();
        assertThat(roleUserRelDao.findByUserId(user.getId())).extracting(RoleUserRel::getRoleId).contains(packageRoleId);
        assertThat(roleResourcesetRelDao.findByRoleId(packageRoleId)).extracting(RoleResourcesetRel::getResousesetId)
                .containsExactly(resourceset.getResourcesetId());

        // Binding the same company to a second tenant succeeds, and binding it again through
        // bindCompany also returns true. Afterwards that tenant holds exactly one company-type
        // node, named after the company and placed under its root.
        Fixture other = tenantWithUser();
        assertThat(tenantService.bindCompanies(other.tenant.getTenantId(), List.of(created.getCompanyId()))).isTrue();
        assertThat(tenantService.bindCompany(other.tenant.getTenantId(), created.getCompanyId())).isTrue();
        List<Long> otherCompanyOrgs = orgStructDao.findIdByTenantIdAndCompanyId(other.tenant.getTenantId(), created.getCompanyId());
        assertThat(otherCompanyOrgs).hasSize(1);
        OrgStruct otherOrg = orgStructDao.findById(otherCompanyOrgs.get(0)).orElseThrow();
        assertThat(otherOrg.getOrgType()).isEqualTo(OrgType.COMPANY);
        assertThat(otherOrg.getOrgName()).isEqualTo(company.getCompanyName());
        assertThat(otherOrg.getParentId()).isEqualTo(orgStructDao.findRootIdsByTenantId(other.tenant.getTenantId()).get(0));
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(other.tenant.getTenantId(), created.getCompanyId())).isTrue();
    }

    /**
     * Builds an extension tag from a key and value with no checks of its own, so invalid values
     * reach the service and are rejected there.
     */
    private static TenantModel.Request.Extension extension(String key, String value) {
        TenantModel.Request.Extension extension = new TenantModel.Request.Extension();
        extension.setExtensionKey(key);
        extension.setExtensionValue(value);
        return extension;
    }
}
