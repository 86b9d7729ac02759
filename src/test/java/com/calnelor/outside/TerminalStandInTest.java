/*
 * Checks the user export's two sheets, one of terminals and one of devices. The user is tagged
 * with one terminal and one device that standInData supplies, and with one of each that has no
 * data. The supplied ones come out with their number, company name and tax number; the others come
 * out with only their id, and sheet trims their trailing blanks. Exported empty email and phone
 * cells read back as "".
 */
package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.api.model.UserModel;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.excel.ExcelTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TerminalStandInTest extends ExcelTest {

    @Test
    void userExportReadsTheBoundTerminalsAndDevicesFromTheStandIn() throws Exception {
        Fixture fixture = tenantWithUser();
        String id = unique();
        Map<String, String> company = Map.of("companyName", "终端公司" + id, "taxNo", "91" + id);
        standInData("terminals", List.of(Map.of("terminalId", "T" + id, "terminalNo", "66" + id, "companyInfo", company)));
        standInData("devices", List.of(Map.of("deviceId", "D" + id, "deviceNo", "PRN-" + id, "companyInfo", company)));
        // Devices and terminals are passed as comma-joined ids; each list holds one supplied id
        // and one "none" id that has no data.
        userService.saveUserTags(fixture.user.getId(), null, "D" + id + ",Dnone" + id, "T" + id + ",Tnone" + id, null, true);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(fixture.tenant.getTenantId());

        ExcelFileStore store = export(fixture, ExcelConfigBusinessType.USER_IMPORT, query);

        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        // Each tagged terminal gives its own row. The row for the terminal with no data ends at
        // its id because sheet drops trailing blank cells.
        assertThat(sheet(store.getTargetFileId(), "人员和税控终端")).containsExactly(
                List.of("账号", "邮箱", "手机号", "税控终端", "税控设备", "设备编号", "公司名称", "税号"),
                List.of(fixture.username, "", "", "T" + id, "", "66" + id, "终端公司" + id, "91" + id),
                List.of(fixture.username, "", "", "Tnone" + id));
        assertThat(sheet(store.getTargetFileId(), "人员和税控设备")).containsExactly(
                List.of("账号", "邮箱", "手机号", "税控终端", "税控设备", "设备编号", "公司名称", "税号"),
                List.of(fixture.username, "", "", "", "D" + id, "PRN-" + id, "终端公司" + id, "91" + id),
                List.of(fixture.username, "", "", "", "Dnone" + id));
    }
}
