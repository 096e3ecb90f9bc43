/*
 * Tests the plan scheme save and delete checks, and the import, save and delete rules of four plan
 * bills (cost driver, work, fee and resource), against seeded org, period, account, cost center
 * and scheme data. setUp empties Store and reloads the same seed before each test. Import tests
 * feed single-quoted JSON rows through importRows and read the Importer result by row number. Save
 * and delete tests go through run and compare joined messages and success ids. Scheme 71 is the
 * common anchor: its entries leave 202402 and 202403 open and 202404 closed.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.importRows;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 计划方案保存/删除，计划作业动因、计划作业、计划费用、计划资源单据的引入、保存、删除
 */
public class PlanSchemeTest {

    @Before
    public void setUp() {
        Store.clear();
        RequestContext.set(10L, 100L);
        // Orgs 100 and 200 do accounting and 210/220 are plants, with only 200 related to 210.
        // Only account 22 has enablemulfactory. Cost centers 31, 33 and 34 have duty 4, and 32 has
        // duty 5. Driver 51 uses unit 9, allocates by COSTCENTER and belongs to activity 41, while
        // activity 42 has no driver. Unit 9 converts only to 6, and scheme 71 holds rule 61.
        Runner.load(JSON.parseObject("{"
                + "'bos_user': [{'id': 10, 'number': 'U10'}],"
                + "'bos_org': [{'id': 100, 'number': 'ORG01', 'name': 'Org 1', 'fisaccounting': true, 'orgfunctions': '10'},"
                + "  {'id': 200, 'number': 'ORG02', 'name': 'Org 2', 'fisaccounting': true, 'orgfunctions': '10'},"
                + "  {'id': 210, 'number': 'MO01', 'name': 'Plant 1', 'orgfunctions': '04'},"
                + "  {'id': 220, 'number': 'MO02', 'name': 'Plant 2', 'orgfunctions': '04'}],"
                + "'bos_orgrelation': [{'fromorg': 200, 'fromviewtype': '10', 'toorg': 210, 'toviewtype': '04'}],"
                + "'bd_periodtype': [{'id': 1, 'number': 'PT1'}],"
                + "'bd_period': [{'id': 2402, 'number': '202402', 'periodtype': 1, 'begindate': '2024-02-01', 'enddate': '2024-02-29'},"
                + "  {'id': 2403, 'number': '202403', 'name': '2024-03', 'periodtype': 1, 'begindate': '2024-03-01', 'enddate': '2024-03-31'},"
                + "  {'id': 2404, 'number': '202404', 'periodtype': 1, 'begindate': '2024-04-01', 'enddate': '2024-04-30'}],"
                + "'cal_bd_calpolicy': [{'id': 11, 'periodtype': 1}],"
                + "'cal_bd_costaccount': [{'id': 21, 'number': 'CA01', 'calorg': 100, 'calpolicy': 11},"
                + "  {'id': 22, 'number': 'CA02', 'calorg': 200, 'calpolicy': 11, 'enablemulfactory': true}],"
                + "'sca_startstdcost': [{'org': 100, 'entryentity': [{'costaccount': 21, 'isenabled': true}]},"
                + "  {'org': 200, 'entryentity': [{'costaccount': 22, 'isenabled': true}]}],"
                + "'bos_org_duty': [{'id': 4, 'number': '4'}, {'id': 5, 'number': '5'}],"
                + "'bos_costcenter': [{'id': 31, 'number': 'CC01', 'name': 'Machining', 'accountorg': 100, 'orgduty': 4},"
                + "  {'id': 32, 'number': 'CC02', 'name': 'Power', 'accountorg': 100, 'orgduty': 5},"
                + "  {'id': 33, 'number': 'CC03', 'name': 'Assembly', 'accountorg': 200, 'orgduty': 4},"
                + "  {'id': 34, 'number': 'CC04', 'name': 'Paint', 'accountorg': 200, 'orgduty': 4}],"
                + "'cad_manuorgcenter': [{'org': 200, 'manuorg': 210, 'costcenter': 33, 'appnum': 'sca'}],"
                + "'bd_measureunits': [{'id': 9, 'number': 'H'}, {'id': 5, 'number': 'PCS'}, {'id': 6, 'number': 'MIN'}],"
                + "'bd_measureunitconv': [{'srcmuid': 9, 'desmuid': 6}],"
                + "'cad_new_workactivity': [{'id': 41, 'number': 'WA01'}, {'id': 42, 'number': 'WA02'}],"
                + "'cad_costdriver': [{'id': 51, 'number': 'D1', 'name': 'Setup', 'allocclass': 'COSTCENTER', 'unit': 9, 'isrelatedwork': true,"
                + "  'workactivity': 41, 'appnum': 'sca'}],"
                + "'cad_calcrule': [{'id': 61, 'number': 'R1'}, {'id': 62, 'number': 'R2'}],"
                + "'cad_planscheme': [{'id': 71, 'number': 'PS01', 'name': 'Plan', 'org': 100, 'costaccount': 21, 'enable': '1',"
                + "  'mulcalcrule': [{'fbasedataid': 61}],"
                + "  'entryentity': [{'startperiod': 2402, 'endperiod': 2403, 'enabled': '1', 'close': '0'},"
                + "    {'startperiod': 2404, 'endperiod': 2404, 'enabled': '1', 'close': '1'}]},"
                + "  {'id': 72, 'number': 'PS02', 'name': 'Draft', 'org': 100, 'costaccount': 21, 'enable': '1',"
                + "  'entryentity': [{'startperiod': 2402, 'endperiod': 2404, 'enabled': '0'}]},"
                + "  {'id': 74, 'number': 'PS04', 'name': 'Plan B', 'org': 200, 'costaccount': 22, 'enable': '1',"
                + "  'entryentity': [{'startperiod': 2402, 'endperiod': 2404, 'enabled': '1'}]}],"
                + "'cad_plancostdriver': [{'id': 801, 'org': 100, 'costaccount': 21, 'period': 2403, 'planscheme': 71,"
                + "  'costcenter': 32, 'costdriver': 51, 'entryentity': [{'benefcostcenter': 31, 'entryqty': 3}]},"
                + "  {'id': 802, 'org': 100, 'costaccount': 21, 'period': 2404, 'planscheme': 71, 'costcenter': 32, 'costdriver': 51}],"
                + "'cad_planwork': [{'id': 811, 'org': 100, 'costaccount': 21, 'period': 2402, 'planscheme': 71},"
                + "  {'id': 812, 'org': 100, 'costaccount': 21, 'period': 2404, 'planscheme': 71},"
                + "  {'id': 813, 'org': 100, 'costaccount': 21, 'period': 2403, 'planscheme': 72}]}"));
    }

    /** An import row of ORG01 / CA01 / PS01 in 202403, with the given cost center and extra cells. */
    private static String row(String costCenter, String extra) {
        // Only the period cell carries importprop number. Callers swap the ORG01, CA01, PS01 and
        // 202403 texts with replace to point a row at other data.
        return "{'org': {'number': 'ORG01'}, 'costaccount': {'number': 'CA01'}, 'costcenter': {'number': '" + costCenter + "'},"
                + "'planscheme': {'number': 'PS01'}, 'period': {'number': '202403', 'importprop': 'number'}" + extra + "}";
    }

    private static DynamicObject saved(Importer.Result result, String entity, int row) {
        // result.saved and result.messages are read by import row starting at 1, and a refused row
        // has null in saved.
        return Store.get(entity, result.saved.get(row));
    }

    @Test
    public void importPlanCostDriverFillsPeriodDateAndQty() {
        Importer.Result result = importRows("cad_plancostdriver",
                row("CC01", ", 'costdriver': {'number': 'D1'}, 'entryentity': [{'benefcostcenter': {'number': 'CC01'}, 'entryqty': 10},"
                        + " {'benefcostcenter': {'number': 'CC02'}, 'entryqty': 2.5}]"),
                "{'org': {'number': 'ORG01'}, 'costaccount': {'number': 'CA01'}, 'costcenter': {'number': 'CC01'},"
                        + " 'planscheme': {'number': 'PS01'}, 'costdriver': {'number': 'D1'}, 'entryentity': []}");
        DynamicObject bill = saved(result, "cad_plancostdriver", 1);
        assertEquals(2403L, bill.getLong("period_id"));
        // Row 1 is for 202403, so its period is 2403 and its business date is that period's end,
        // 2024-03-31.
        assertEquals("2024-03-31 00:00:00", bill.getString("bizdate"));
        // Qty is the sum of the detail quantities: 10 + 2.5 = 12.5.
        assertEquals(0, bill.getBigDecimal("qty").compareTo(new java.math.BigDecimal("12.5")));
        // The base unit comes from cost driver D1, whose unit is 9.
        assertEquals(9L, bill.getLong("costbaseunit_id"));
        // Row 2 has no period cell at all, so it is refused and not saved.
        assertEquals("[核算期间编码未填入]", result.messages.get(2).toString());
        assertNull(result.saved.get(2));
    }

    @Test
    public void importPlanCostDriverCountsABlankEntryQtyAsZero() {
        Importer.Result result = importRows("cad_plancostdriver",
                row("CC01", ", 'costdriver': {'number': 'D1'}, 'entryentity': [{'benefcostcenter': {'number': 'CC01'}, 'entryqty': 4},"
                        + " {'benefcostcenter': {'number': 'CC02'}}]"),
                row("CC02", ", 'costdriver': {'number': 'D1'}").replace("202403", "202402"));
        // A detail row with no entryqty adds 0, so the total is 4 + 0 = 4.
        assertEquals(result.messages.toString(), "4", saved(result, "cad_plancostdriver", 1).getBigDecimal("qty").toPlainString());
        // Row 2 has no detail rows, which a cost driver bill refuses.
        assertEquals("[保存失败，请至少维护一条明细信息。]", result.messages.get(2).toString());
    }

    @Test
    public void savePlanCostDriverSetsUnitAndQty() {
        OperationResult result = run("save", "cad_plancostdriver", record("cad_plancostdriver",
                "{'org': 100, 'costaccount': 21, 'period': 2402, 'planscheme': 71, 'costcenter': 31, 'costdriver': 51, 'manuorg': 210,"
                        + " 'entryentity': [{'benefcostcenter': 31, 'entryqty': 2.5}, {'benefcostcenter': 32, 'entryqty': 4}]}"));
        assertEquals(messages(result), 1, result.getSuccessPkIds().size());
        DynamicObject bill = Store.get("cad_plancostdriver", result.getSuccessPkIds().get(0));
        // Qty is 2.5 + 4 = 6.5, and the unit is again driver 51's.
        assertEquals("6.5", bill.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        assertEquals(9L, bill.getLong("costbaseunit_id"));
        // Account 21 has no enablemulfactory, so save drops the manuorg 210 given here.
        assertNull(bill.get("manuorg_id"));
    }

    @Test
    public void deletePlanCostDriverRefusedInClosedPeriod() {
        // 801 lies in 202403, inside scheme 71's open entry. 802 lies in 202404, whose entry is
        // closed, so only 802 stays, and its message names the scheme by name.
        OperationResult result = run("delete", "cad_plancostdriver", 801L, 802L);
        assertNull(Store.get("cad_plancostdriver", 801L));
        assertNotNull(Store.get("cad_plancostdriver", 802L));
        assertEquals("计划方案【Plan】的该期间已关闭。", messages(result));
    }

    @Test
    public void importPlanWorkLinksTheCostDriverOfItsActivity() {
        Importer.Result result = importRows("cad_planwork",
                row("CC01", ", 'workactivity': {'number': 'WA01'}, 'entryentity': [{'benefcostcenter': {'number': 'CC01'}, 'entryqty': 3}]"),
                row("CC02", ", 'workactivity': {'number': 'WA02'}, 'entryentity': [{'benefcostcenter': {'number': 'CC01'}, 'entryqty': 1}]"));
        DynamicObject bill = saved(result, "cad_planwork", 1);
        // WA01 is activity 41, the activity of driver 51, so the bill links driver 51. WA02 has no
        // driver, so its row fails.
        assertEquals(51L, bill.getLong("costdriver_id"));
        assertEquals(3L, bill.getLong("qty"));
        assertEquals("[作业活动编码:【WA02】未找到对应成本动因]", result.messages.get(2).toString());
        assertNull(result.saved.get(2));
    }

    @Test
    public void importPlanWorkCountsABlankEntryQtyAsZero() {
        Importer.Result result = importRows("cad_planwork",
                row("CC01", ", 'workactivity': {'number': 'WA01'}, 'entryentity': [{'benefcostcenter': {'number': 'CC01'}, 'entryqty': 2},"
                        + " {'benefcostcenter': {'number': 'CC02'}}]"),
                row("CC02", ", 'workactivity': {'number': 'WA01'}"));
        assertEquals(result.messages.toString(), 2L, saved(result, "cad_planwork", 1).getLong("qty"));
        // Unlike a cost driver bill, a work bill with no detail rows is saved, with qty 0.
        assertEquals(0L, saved(result, "cad_planwork", 2).getLong("qty"));
    }

    @Test
    public void deletePlanWorkRefusedInClosedPeriod() {
        // The closed-period rule matches the one for cost driver bills: 811 in 202402 is deleted,
        // and 812 in 202404 stays.
        OperationResult result = run("delete", "cad_planwork", 811L, 812L);
        assertNull(Store.get("cad_planwork", 811L));
        assertNotNull(Store.get("cad_planwork", 812L));
        assertEquals("计划方案【Plan】的该期间已关闭。", messages(result));
    }

    @Test
    public void importPlanFeeBillMatchesAllocTypeToCostCenterDuty() {
        // CC01 has duty 4. Allocation type C passes with it and B is refused. The saved row's
        // business date is again the end of 202403.
        Importer.Result result = importRows("cad_planfeebill", row("CC01", ", 'allocmold': 'C'"), row("CC01", ", 'allocmold': 'B'"));
        assertEquals("2024-03-31 00:00:00", saved(result, "cad_planfeebill", 1).getString("bizdate"));
        assertEquals("[成本中心编码【CC01】与分配类型【辅助生产分配】不匹配]", result.messages.get(2).toString());
        assertNull(result.saved.get(2));
    }

    @Test
    public void savePlanResourceNeedsAnHourConvertibleUnit() {
        // Unit 9, and unit 6 that 9 converts to, are both accepted. Unit 5 has no conversion and
        // is refused.
        OperationResult result = run("save", "cad_planresource",
                record("cad_planresource", "{'org': 100, 'period': 2403, 'planscheme': 71, 'resourceunit': 9, 'sourcetype': 'MANUAL'}"),
                record("cad_planresource", "{'org': 100, 'period': 2403, 'planscheme': 71, 'resourceunit': 6, 'sourcetype': 'MANUAL'}"),
                record("cad_planresource", "{'org': 100, 'period': 2403, 'planscheme': 71, 'resourceunit': 5, 'sourcetype': 'MANUAL'}"));
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("保存失败，未找到工时单位的转换关系.", messages(result));
        assertEquals(2, Store.all("cad_planresource").size());
    }

    @Test
    public void savePlanSchemeRefusesARollUpRuleOfAnotherScheme() {
        // PS05 takes a rule no scheme holds. PS06 takes rule 61 under another org and account, so
        // it does not clash. PS07 takes 61 under org 100 and account 21, where PS01 already holds
        // it.
        OperationResult result = run("save", "cad_planscheme",
                record("cad_planscheme", "{'number': 'PS05', 'org': 100, 'costaccount': 21, 'enable': '1', 'mulcalcrule': [{'fbasedataid': 62}]}"),
                record("cad_planscheme", "{'number': 'PS06', 'org': 200, 'costaccount': 22, 'enable': '1', 'mulcalcrule': [{'fbasedataid': 61}]}"),
                record("cad_planscheme", "{'number': 'PS07', 'org': 100, 'costaccount': 21, 'enable': '1', 'mulcalcrule': [{'fbasedataid': 61}]}"));
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("保存失败，卷算取价规则已分配给此核算组织+成本账薄下的【PS01】+【Plan】了。", messages(result));
        // a re-save of the scheme that holds the rule does not clash with itself
        assertEquals(1, run("save", "cad_planscheme", Store.copy(Store.get("cad_planscheme", 71L))).getSuccessPkIds().size());
    }

    @Test
    public void deletePlanSchemeRefusedWhenEnabledOrUsed() {
        Store.save(record("cad_planscheme", "{'id': 73, 'number': 'PS03', 'name': 'Unused', 'org': 100, 'costaccount': 21,"
                + " 'entryentity': [{'startperiod': 2402, 'endperiod': 2404, 'enabled': '0'}]}"));
        // 73's only entry is disabled and no bill uses it, so it is the one deleted. 71 is refused
        // for its enabled entries.
        OperationResult result = run("delete", "cad_planscheme", 71L, 72L, 73L);
        assertEquals(1, result.getSuccessPkIds().size());
        assertNull(Store.get("cad_planscheme", 73L));
        // PS02 is used by cad_planwork 813 in 202403, a period inside its entry's range but at neither end
        assertEquals("删除失败，方案【Plan】中存在已启用的核算期间\n删除失败，“PS02/Draft”计划方案已被计划单据引用。", messages(result));
    }

    @Test
    public void importRowsFollowTheMultiFactoryRules() {
        // Row 1 names a plant under account 21, which is not multi-factory. Rows 2 to 4 use
        // ORG02/CA02/PS04, where account 22 is multi-factory. Row 2 omits the plant, row 3 pairs
        // CC04 with MO01 although only CC03 is linked to MO01, and row 4 is valid.
        Importer.Result result = importRows("cad_plancostdriver",
                row("CC01", ", 'manuorg': {'number': 'MO01'}, 'entryentity': []"),
                row("CC03", ", 'entryentity': []").replace("ORG01", "ORG02").replace("CA01", "CA02").replace("PS01", "PS04"),
                row("CC04", ", 'manuorg': {'number': 'MO01'}, 'entryentity': []").replace("ORG01", "ORG02").replace("CA01", "CA02").replace("PS01", "PS04"),
                row("CC03", ", 'manuorg': {'number': 'MO01'}, 'costdriver': {'number': 'D1'}, 'entryentity': [{'benefcostcenter': {'number': 'CC03'}, 'entryqty': 1}]")
                        .replace("ORG01", "ORG02").replace("CA01", "CA02").replace("PS01", "PS04"));
        // Each refused row's list holds only the multi-factory message, even though these rows
        // also lack a cost driver and details.
        assertEquals("[核算组织【Org 1】未开启多工厂，请勿填写生产组织]", result.messages.get(1).toString());
        assertEquals("[生产组织编码未填入]", result.messages.get(2).toString());
        assertEquals("[成本中心【Paint】和生产组织【Plant 1】不存在对应关系]", result.messages.get(3).toString());
        // Row 4 keeps its plant as manuorg 210.
        assertEquals(result.messages.toString(), 210L, saved(result, "cad_plancostdriver", 4).getLong("manuorg_id"));
    }

    @Test
    public void importLogsEveryMismatchOfAccountCenterAndScheme() {
        // A disabled scheme 75 under org 100 and account 22, so that one row can break three rules
        // at once.
        Store.save(record("cad_planscheme", "{'id': 75, 'number': 'PS05', 'org': 100, 'costaccount': 22, 'enable': '0'}"));
        Importer.Result result = importRows("cad_planfeebill",
                row("CC03", ", 'allocmold': 'C'").replace("CA01", "CA02").replace("PS01", "PS05"));
        // All three mismatches are collected into one message for the row: CA02 belongs to org
        // 200, CC03 belongs to org 200, and PS05 is disabled.
        assertEquals("[核算组织编码:【ORG01】与成本账簿编码:【CA02】不存在关联关系,"
                + " 成本中心编码【CC03】与核算组织编码【ORG01】不存在关联关系, 计划方案编码【PS05】已禁用]",
                result.messages.get(1).toString());
        // a user restricted to other orgs may not import into ORG01
        Store.save(record("perm_userorg", "{'user': 10, 'org': 200}"));
        result = importRows("cad_planfeebill", row("CC01", ", 'allocmold': 'C'"));
        assertEquals("[当前账户没有核算组织【Org 1】权限]", result.messages.get(1).toString());
    }

    @Test
    public void savePlanCostDriverChecksManuOrgCenterAndTwins() {
        String twin = "{'org': 100, 'costaccount': 21, 'period': 2403, 'planscheme': 71, 'costcenter': 32, 'costdriver': 51,"
                + " 'entryentity': [{'benefcostcenter': 31, 'entryqty': 1}]}";
        // one batch: each bill is judged on its own, and the twin has the same cost center, driver,
        // period and scheme as the stored bill 801
        OperationResult result = run("save", "cad_plancostdriver", record("cad_plancostdriver",
                twin.replace("'costcenter': 32,", "")), record("cad_plancostdriver", twin));
        // The first bill lacks a cost center. The twin is refused as a duplicate, and its message
        // uses 801's cost center name Power, driver name Setup and the period name 2024-03.
        assertEquals("保存失败。请填写“成本中心”\n保存失败，【Power】 【Setup】 在【2024-03】数值已维护。", messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
        // Org 200 is related only to plant 210, so plant 220 is refused.
        assertEquals("保存失败。不满足条件：当前生产组织与核算组织无关联关系。", messages(run("save", "cad_plancostdriver",
                record("cad_plancostdriver", "{'org': 200, 'costaccount': 22, 'manuorg': 220, 'period': 2403, 'planscheme': 74,"
                        + " 'costcenter': 33, 'costdriver': 51, 'entryentity': [{'benefcostcenter': 33, 'entryqty': 1}]}"))));
        // Without a beneficiary cost center the bill breaks driver 51's COSTCENTER rule. Moving it
        // to 202402 keeps it from being a twin of 801.
        assertEquals("保存失败。不满足条件：成本动因的分配层级为成本中心或成本核算对象时，受益成本中心为必录。", messages(run("save",
                "cad_plancostdriver", record("cad_plancostdriver", twin.replace("'benefcostcenter': 31, ", "").replace("2403", "2402")))));
    }

    @Test
    public void savePlanCostDriverRefusesABillWithoutCostDriver() {
        String bill = "{'org': 100, 'costaccount': 21, 'period': 2402, 'planscheme': 71, 'costcenter': 31, 'costdriver': 51,"
                + " 'entryentity': [{'benefcostcenter': 31, 'entryqty': 1}]}";
        OperationResult result = run("save", "cad_plancostdriver",
                record("cad_plancostdriver", bill.replace(" 'costdriver': 51,", "")), record("cad_plancostdriver", bill));
        // The bill without a cost driver is refused, and the full one is saved with driver 51.
        assertEquals("保存失败。请填写“成本动因”", messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(51L, Store.get("cad_plancostdriver", result.getSuccessPkIds().get(0)).getLong("costdriver_id"));
    }

    @Test
    public void planBillsNeedAnEnabledPeriodOfTheirScheme() {
        // Scheme 72's entry is disabled, and org 200 of scheme 74 is related to plant 210 but not
        // to 220, so only the third bill is saved.
        OperationResult result = run("save", "cad_planresource",
                record("cad_planresource", "{'org': 100, 'period': 2403, 'planscheme': 72, 'resourceunit': 9}"),
                record("cad_planresource", "{'org': 200, 'manuorg': 220, 'period': 2403, 'planscheme': 74, 'resourceunit': 9, 'sourcetype': 'excel'}"),
                record("cad_planresource", "{'org': 200, 'manuorg': 210, 'period': 2403, 'planscheme': 74, 'resourceunit': 9, 'sourcetype': 'Excel'}"));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("计划方案【Draft】的该期间未启用。\n保存失败。生产组织与核算组织没有委托关系，不能引入", messages(result));
        // Period 202405 lies outside every entry of scheme 71. The value Store.save returns is
        // then used as the key to delete a work bill in that period.
        Store.save(record("bd_period", "{'id': 2405, 'number': '202405', 'periodtype': 1, 'begindate': '2024-05-01'}"));
        assertEquals("计划方案【Plan】中不存在该期间。", messages(run("delete", "cad_planwork",
                Store.save(record("cad_planwork", "{'period': 2405, 'planscheme': 71}")))));
    }
}
