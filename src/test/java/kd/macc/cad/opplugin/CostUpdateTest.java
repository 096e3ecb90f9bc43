/*
 * Runs three operations through OpTestSupport.run: save and unaudit of cost update applications
 * (cad_costupdatenew), and costupdate of established cost update bills
 * (cad_costupdateestablished). setUp loads one fixture for every test, with org 100, cost types
 * 10, 11 and 12, books 20 and 21, periods 202401 and 202402, materials and two existing
 * applications. The apply and established helpers build new bills over fixed defaults, and each
 * test overrides only the keys it needs. Each test runs a batch, then checks the joined messages,
 * the number of successful ids and the records read back through Store.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 成本更新申请单保存、反审核，成本更新单更新
 */
public class CostUpdateTest {

    /**
     * Entity key of the application bill; unaudit of an application removes the established bill
     * its updatebillid points to, as the unaudit test shows.
     */
    private static final String APPLY = "cad_costupdatenew";
    private static final String ESTABLISHED = "cad_costupdateestablished";

    @Before
    public void setUp() {
        // Cleared before the fixture is loaded, so each test starts from the same records whatever
        // the previous one saved or deleted.
        Store.clear();
        // The second id matches the fixture's org 100, the calc org of both books.
        RequestContext.set(10L, 100L);
        // Cost type 10 is kept in book 20 alone, while type 12 is kept in book 20 and in
        // multi-factory book 21. Book 20 is in period 202402, starts standard costing and updates
        // by period. Group 301 holds M2 (202). The unfinished CU-001 (status N) covers M1 and
        // group 301 for target type 10 and is linked to established bill 555. CU-002 is already
        // updated and is linked to 556.
        Runner.load(JSON.parseObject("{"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG1\"}],"
                + "\"cad_costtype\": [{\"id\": 10, \"number\": \"STD\", \"name\": \"标准\"}, {\"id\": 11, \"number\": \"SIM\"},"
                + "  {\"id\": 12, \"number\": \"MIX\"}],"
                + "\"bd_period\": [{\"id\": 202401, \"begindate\": \"2024-01-01\", \"enddate\": \"2024-01-31\"},"
                + "  {\"id\": 202402, \"begindate\": \"2024-02-01\", \"enddate\": \"2024-02-29\"}],"
                + "\"cal_bd_costaccount\": [{\"id\": 20, \"number\": \"CA1\", \"name\": \"账簿1\", \"calorg\": 100},"
                + "  {\"id\": 21, \"number\": \"CA2\", \"name\": \"账簿2\", \"calorg\": 100, \"enablemulfactory\": true}],"
                + "\"cal_bd_costtypeorg\": [{\"costtype\": 10, \"calorg\": 100, \"costaccount\": 20, \"bizstatus\": \"1\","
                + "  \"effectdate\": \"2020-01-01\", \"invaliddate\": \"2999-12-31\"},"
                + "  {\"costtype\": 12, \"calorg\": 100, \"costaccount\": 20, \"bizstatus\": \"1\","
                + "  \"effectdate\": \"2020-01-01\", \"invaliddate\": \"2999-12-31\"},"
                + "  {\"costtype\": 12, \"calorg\": 100, \"costaccount\": 21, \"bizstatus\": \"1\","
                + "  \"effectdate\": \"2020-01-01\", \"invaliddate\": \"2999-12-31\"}],"
                + "\"cal_sysctrlentity\": [{\"org\": 100, \"entry\": [{\"costaccount\": 20, \"currentperiod\": 202402}]}],"
                + "\"cad_sysparam\": [{\"org\": 100, \"costaccount\": 20, \"appnum\": \"sca\", \"tab\": \"costaccounttabpage\","
                + "  \"isupdatebyperiod\": true}],"
                + "\"sca_startstdcost\": [{\"org\": 100, \"entryentity\": [{\"costaccount\": 20, \"isenabled\": true}]}],"
                + "\"bd_material\": [{\"id\": 201, \"number\": \"M1\", \"name\": \"螺栓\"}, {\"id\": 202, \"number\": \"M2\", \"name\": \"螺母\"},"
                + "  {\"id\": 203, \"number\": \"M3\"}],"
                + "\"bd_materialgroup\": [{\"id\": 301, \"number\": \"G1\"}],"
                + "\"bd_materialgroupdetail\": [{\"group\": 301, \"material\": 202}],"
                + "\"bd_tracknumber\": [{\"id\": 401, \"number\": \"T1\"}],"
                + "\"cad_costobject\": [{\"id\": 501, \"billno\": \"CO-1\"}],"
                + "\"cad_costupdatenew\": [{\"id\": 901, \"billno\": \"CU-001\", \"billstatus\": \"C\", \"srccosttype\": 11,"
                + "  \"targetcosttype\": 10, \"period\": 202402, \"isspecifymaterial\": true, \"iscalccurlevel\": true,"
                + "  \"updatestatus\": \"N\", \"updatebillid\": 555, \"entryentity\": [{\"material\": 201}, {\"matgrp\": 301}]},"
                + "  {\"id\": 902, \"billno\": \"CU-002\", \"billstatus\": \"C\", \"targetcosttype\": 11, \"updatestatus\": \"Y\","
                + "  \"updatebillid\": 556}],"
                + "\"cad_costupdateestablished\": [{\"id\": 555, \"billno\": \"CE-001\", \"srccosttype\": 11, \"targetcosttype\": 10},"
                + "  {\"id\": 556, \"billno\": \"CE-002\", \"srccosttype\": 10, \"targetcosttype\": 11}]}"));
        // the calc key of material M1, as a saved material cost would have created it
        Map<String, Object> values = new HashMap<>();
        values.put("material", 201L);
        CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
    }

    /**
     * Builds an unsaved application for target type 10 from source 11 in period 202402:
     * unfinished, with material specification and current-level calculation on. The caller's JSON
     * comes after these keys, and tests that repeat a key such as isspecifymaterial expect their
     * own value to count.
     */
    private static DynamicObject apply(String json) {
        return record(APPLY, "{\"targetcosttype\": 10, \"srccosttype\": 11, \"period\": 202402, \"updatestatus\": \"N\","
                + " \"isspecifymaterial\": true, \"iscalccurlevel\": true, " + json + "}");
    }

    /**
     * Builds an established bill for target type 10 from source 12, effective 202402; the
     * by-period test shows a source 11 bill may go back to 202401 while a source 12 bill may not.
     */
    private static DynamicObject established(String json) {
        return record(ESTABLISHED, "{\"targetcosttype\": 10, \"srccosttype\": 12, \"effectperiod\": 202402, " + json + "}");
    }

    @Test
    public void saveStoresAnApplicationForOtherMaterials() {
        // M2 belongs to group 301 of the unfinished CU-001, yet a material row for it with lot L1
        // is still accepted.
        DynamicObject bill = apply("\"billno\": \"CU-003\", \"entryentity\": [{\"material\": 203}, {\"material\": 202, \"lot\": \"L1\"}]");
        OperationResult result = run("save", APPLY, bill);
        assertTrue(messages(result), result.isSuccess());
        assertEquals("CU-003", Store.load(APPLY, bill.getPkValue()).getString("billno"));
    }

    @Test
    public void saveChecksSwitchesRowsAndTrackNumbers() {
        // Each bill yields its own messages in batch order. The first repeats M3 and has both
        // switches on. The second mixes a row with a track number and one without, and its first
        // row has only a lot. The third turns specification on with no rows. The fourth targets
        // type 12, whose books 20 and 21 differ in multi-factory.
        OperationResult result = run("save", APPLY,
                apply("\"isallupdate\": true, \"entryentity\": [{\"material\": 203}, {\"material\": 203}]"),
                apply("\"entryentity\": [{\"lot\": \"L1\"}, {\"material\": 203, \"tracknumber\": 401}]"),
                apply("\"entryentity\": []"),
                apply("\"isspecifymaterial\": false, \"isallupdate\": true, \"iscalccurlevel\": false, \"targetcosttype\": 12"));
        assertEquals("“指定物料”分录中，“物料”、“辅助属性”、“配置号”、“跟踪号”组合存在重复，需删除重复行再保存。\n"
                + "保存失败。“指定物料更新”与“全量更新”需要一个开启，请检查成本参数设置。\n"
                + "不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行更新。\n"
                + "保存失败。第1行请选择具体的物料或物料分类。\n"
                + "“指定物料更新”开关已打开，请至少录入一行物料，或关闭开关。\n"
                + "操作失败，目标成本类型对应的成本账簿存在启用多工厂和未启用多工厂同时存在的场景。", messages(result));
        // No bill of the batch is saved, the ones with a single error included.
        assertEquals(0, result.getSuccessPkIds().size());
    }

    @Test
    public void saveReportsUnfinishedApplicationsOfTheSameKeys() {
        // Only the last bill, for M3 with lot L9, meets no unfinished application and is saved.
        OperationResult result = run("save", APPLY,
                apply("\"entryentity\": [{\"material\": 201}]"),
                apply("\"entryentity\": [{\"matgrp\": 301}]"),
                apply("\"isspecifymaterial\": false, \"isallupdate\": true, \"iscalccurlevel\": false"),
                apply("\"entryentity\": [{\"material\": 203, \"lot\": \"L9\"}]"));
        String duplicate = "该目标成本类型已存在更新申请单[\"CU-001\"]未完成更新，不能重复申请。";
        // One error for each of the first three bills, in batch order; the M1 row and the full
        // update of target type 10 both give the identical text naming CU-001.
        assertEquals(3, result.getAllErrorInfo().size());
        assertEquals(duplicate, result.getAllErrorInfo().get(0).getMessage());
        // a group meeting CU-001's group: refused, the bill list is looked up by group
        assertTrue(result.getAllErrorInfo().get(1).getMessage().startsWith("该目标成本类型已存在更新申请单"));
        assertEquals(duplicate, result.getAllErrorInfo().get(2).getMessage());
        assertEquals(1, result.getSuccessPkIds().size());

        // once CU-001 is updated, M1 may be applied for again; a non-component application still
        // meets the unfinished one saved above
        DynamicObject done = Store.load(APPLY, 901L);
        done.set("updatestatus", "Y");
        Store.save(done);
        assertTrue(run("save", APPLY, apply("\"entryentity\": [{\"material\": 201}]")).isSuccess());
        assertEquals(1, run("save", APPLY, apply("\"isspecifymaterial\": false, \"isallupdate\": true,"
                + " \"iscalccurlevel\": false")).getAllErrorInfo().size());
    }

    @Test
    public void saveRequiresTheBooksCurrentPeriodUnlessTracked() {
        // Book 20, kept by target type 10, is in 202402, so period 202401 is refused for the
        // untracked M3. The M2 row with track number 401 is accepted in the same past period.
        OperationResult result = run("save", APPLY,
                apply("\"period\": 202401, \"entryentity\": [{\"material\": 203}]"),
                apply("\"period\": 202401, \"entryentity\": [{\"material\": 202, \"tracknumber\": 401}]"));
        assertEquals("保存失败。“生效期间”与目标成本类型对应的成本账簿期间不符，请重新选择“生效期间”。", messages(result));
        // Only the tracked bill is saved.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void unauditDeletesTheEstablishedBillUnlessUpdated() {
        // CU-001 (901) is unfinished and CU-002 (902) is already updated, so only 901 succeeds.
        OperationResult result = run("unaudit", APPLY, 901L, 902L);
        assertEquals("单据已完成更新，不能反审核。", messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        // Unaudit sets 901 back to status A and removes established bill 555, the one its
        // updatebillid names.
        assertEquals("A", Store.load(APPLY, 901L).getString("billstatus"));
        assertNull(Store.get(ESTABLISHED, 555L));
        // The refused 902 stays audited and keeps its established bill 556.
        assertEquals("C", Store.load(APPLY, 902L).getString("billstatus"));
        assertNotNull(Store.get(ESTABLISHED, 556L));
    }

    @Test
    public void costUpdatePassesAChangedCostInTheCurrentPeriod() {
        // Source 12 into target 10 in book 20's current period 202402. M1 moves by 1.5, from a
        // storage cost of 10 to 11.5, and an M2 row without a difference raises no error.
        OperationResult result = run("costupdate", ESTABLISHED,
                established("\"costupdateentry\": [{\"material\": 201, \"diffprice\": 1.5}, {\"material\": 202}],"
                        + " \"storagecostentry\": [{\"stormaterial\": 201, \"oldcost\": 10, \"newcost\": 11.5}]"));
        assertTrue(messages(result), result.isSuccess());
    }

    @Test
    public void costUpdateChecksDifferencesAndAmountLimits() {
        // The first bill's only row has no difference, giving the no-change message; the second
        // changes M1 by -2 but carries amounts around 10^13.
        OperationResult result = run("costupdate", ESTABLISHED,
                established("\"costupdateentry\": [{\"material\": 201}]"),
                established("\"costupdateentry\": [{\"material\": 201, \"diffprice\": -2}],"
                        + " \"storagecostentry\": [{\"stormaterial\": 201, \"oldcost\": 9999999999999.9999999999,"
                        + "   \"newcost\": 20000000000000}],"
                        + " \"productentry\": [{\"costobject\": 501, \"productcost\": -20000000000000,"
                        + "   \"updatedcost\": 10000000000000}]"));
        // Only the new storage cost 20000000000000 (naming M1) and the updated production cost
        // 10000000000000 (naming CO-1) are reported. The old cost just under 10^13 and the
        // negative product cost raise no message.
        assertEquals("更新失败，相关物料没有发生标准成本的变更，不需要进行标准成本更新。\n"
                + "“库存成本信息”页签的物料编码【M1】金额20000000000000异常，请核实后再进行成本更新。\n"
                + "“生产成本信息”页签的成本核算对象编码【CO-1】金额10000000000000异常，请核实后再进行成本更新。",
                messages(result));
    }

    @Test
    public void costUpdateByPeriodRefusesPastPeriodsLaterCostsAndSyncedRecords() {
        // M1 has a type 10 cost effective 2024-03-01, after period 202402 ends on 2024-02-29,
        // while M2's starts on 2024-02-01. CR-1 is audited (C) and CR-2 is still at A; both are
        // for M2 in book 20, period 202402.
        Runner.load(JSON.parseObject("{\"cad_matcostinfo\": [{\"costtype\": 10, \"material\": 201, \"effectdate\": \"2024-03-01\"},"
                + "  {\"costtype\": 10, \"material\": 202, \"effectdate\": \"2024-02-01\"}],"
                + "\"cal_costrecord\": [{\"billno\": \"CR-1\", \"billstatus\": \"C\", \"calorg\": 100, \"costaccount\": 20,"
                + "  \"period\": 202402, \"entry\": [{\"material\": 202, \"accounttype\": \"D\"}, {\"material\": 202, \"accounttype\": \"C\"}]},"
                + "  {\"billno\": \"CR-2\", \"billstatus\": \"A\", \"calorg\": 100, \"costaccount\": 20,"
                + "  \"period\": 202402, \"entry\": [{\"material\": 202, \"accounttype\": \"D\"}]}]}"));
        // Errors come in bill order. M1 meets its later cost, the second bill's 202401 lies before
        // the book's 202402, and M2 meets CR-1, while CR-2 is not named.
        OperationResult result = run("costupdate", ESTABLISHED,
                established("\"costupdateentry\": [{\"material\": 201, \"diffprice\": 1}]"),
                established("\"effectperiod\": 202401, \"costupdateentry\": [{\"material\": 203, \"diffprice\": 1}]"),
                established("\"costupdateentry\": [{\"material\": 202, \"diffprice\": 1}]"),
                // a component update of the same cost types may go back to earlier periods
                established("\"srccosttype\": 11, \"effectperiod\": 202401, \"costupdateentry\": [{\"material\": 203, \"diffprice\": 1}]"));
        assertEquals("更新失败。待更新物料中的【M1/螺栓】存在大于生效期间的标准成本，不允许按期进行标准成本更新。\n"
                + "更新失败。不能对往期的标准成本进行更新。\n"
                + "成本类型【STD/标准】物料“M2/螺母”本期已同步了“CR-1”，不允许进行成本更新。", messages(result));
        // Only the last bill, of source 11, is updated.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void costUpdateRequiresStandardCostingAndPeriodSettingsOfTheBooks() {
        // a second book of the cost type, started neither for standard costs nor in the period settings
        Runner.load(JSON.parseObject("{\"cal_bd_costtypeorg\": [{\"costtype\": 10, \"calorg\": 100, \"costaccount\": 21,"
                + "  \"bizstatus\": \"1\", \"effectdate\": \"2020-01-01\", \"invaliddate\": \"2999-12-31\"}]}"));
        // Type 10 now also maps to book 21, which has no standard-costing start entry and no
        // period settings entry, so both messages name CA2.
        DynamicObject bill = established("\"costupdateentry\": [{\"material\": 203, \"diffprice\": 1}]");
        assertEquals("更新失败，成本账簿[CA2/账簿2]未启用标准成本核算。\n"
                + "更新失败。成本账簿[CA2/账簿2]在“核算期间设置”未设置或未启用。", messages(run("costupdate", ESTABLISHED, bill)));

        // The fixture holds one period-settings record and one standard-costing record, both for
        // org 100, so get(0) removes the one each check reads; after a removal the leading message
        // names no book.
        Store.delete("cal_sysctrlentity", Store.all("cal_sysctrlentity").get(0).getPkValue());
        assertTrue(messages(run("costupdate", ESTABLISHED, bill)).startsWith("成本账簿在“核算期间设置”未设置或未启用。"));
        Store.delete("sca_startstdcost", Store.all("sca_startstdcost").get(0).getPkValue());
        // With the standard-costing start record also gone, its unnamed message comes first.
        assertTrue(messages(run("costupdate", ESTABLISHED, bill)).startsWith("更新失败，对应的成本账簿未启用标准成本核算。"));
    }
}
