/*
 * Tests deleting and importing cost objects; importing, saving, unauditing and enabling planned
 * output bills; and unauditing actual output bills. setUp loads the records object of
 * scenarios/costobject-output.json, and most ids asserted below come from that file. Imports go
 * through OpTestSupport.importRows, whose result maps 1-based row positions to saved ids and to
 * logs. Operations go through run.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.importRows;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 成本核算对象删除/引入, 计划生产数量引入/保存/反审核/启用, 实际完工产量单反审核
 */
public class CostObjectOutputTest {

    @Before
    public void setUp() throws IOException {
        Store.clear();
        RequestContext.set(10L, 100L);
        // The path is relative, so it resolves against the working directory the tests run from.
        String text = new String(Files.readAllBytes(Paths.get("scenarios/costobject-output.json")), StandardCharsets.UTF_8);
        // OrderedField keeps the file's key order, so Runner.load receives entities and fields in
        // the order they are written.
        Runner.load(JSON.parseObject(text, Feature.OrderedField).getJSONObject("records"));
    }

    /**
     * messages is keyed by 1-based row position, and String.valueOf turns a missing entry into
     * "null".
     */
    private static String log(Importer.Result result, int row) {
        return String.valueOf(result.messages.get(row));
    }

    /**
     * Builds an unsaved planned output bill for cost object 5010; each extra field is a JSON
     * fragment, joined by commas after the fixed ones.
     */
    private static DynamicObject bill(String billno, String... fields) {
        return Store.fromJson("cad_plannedoutputbill", JSON.parseObject("{\"billno\": \"" + billno + "\", \"costobject\": 5010"
                + (fields.length == 0 ? "" : ", " + String.join(", ", fields)) + "}"));
    }

    /**
     * Head of a row for cost center CC01, factory MO01, material M01 and source order MO-001;
     * callers add the line number and close the brace.
     */
    private static final String CC01_M01 = "\"costcenter\": {\"number\": \"CC01\"}, \"manuorg\": {\"number\": \"MO01\"},"
            + " \"material\": {\"number\": \"M01\"}, \"srcbillnumber\": \"MO-001\"";

    // ---- 成本核算对象删除

    @Test
    public void deleteTakesTheByProductObjectsAndProductGroupsAlong() {
        // Only 5001 and 5003 are requested, yet 5002 and product group 901 are expected to go with
        // them, while group 902 stays.
        OperationResult result = run("delete", "cad_costobject", 5001L, 5003L);
        assertEquals(2, result.getSuccessPkIds().size());
        assertNull(Store.get("cad_costobject", 5001L));
        assertNull(Store.get("cad_costobject", 5002L));
        assertNull(Store.get("cad_costobject", 5003L));
        assertNull(Store.get("cad_productintogroup", 901L));
        assertNotNull(Store.get("cad_productintogroup", 902L));
    }

    @Test
    public void deleteIsRefusedWhileADiyDriverOrAStayingByProductUsesTheObject() {
        // Both are refused, one for a custom cost driver value and one for a by-product that is
        // still referenced. 5006 is not in the request and must survive too.
        OperationResult result = run("delete", "cad_costobject", 5004L, 5005L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result).contains("自定义成本动因值"));
        assertTrue(messages(result).contains("联副产品被其他单据引用"));
        assertNotNull(Store.get("cad_costobject", 5004L));
        assertNotNull(Store.get("cad_costobject", 5005L));
        assertNotNull(Store.get("cad_costobject", 5006L));
    }

    @Test
    public void deleteKeepsTheProductGroupOfAByProductObjectThatIsRefused() {
        // Refused on its own, 5005 leaves product group 902 in place.
        OperationResult result = run("delete", "cad_costobject", 5005L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertNotNull(Store.get("cad_costobject", 5005L));
        assertNotNull(Store.get("cad_productintogroup", 902L));
    }

    // ---- 成本核算对象引入

    @Test
    public void importBuildsTheCostObjectFromTheWorkOrderLine() {
        Importer.Result result = importRows("cad_costobject", "{" + CC01_M01 + ", \"srcbillrow\": \"1\","
                + " \"remark\": {\"zh_CN\": \"r\"}}");
        assertEquals(1, result.saved.size());
        DynamicObject saved = Store.get("cad_costobject", result.saved.get(1));
        // The number joins P, the cost center, the order number, the line and the material. The
        // next test changes rule 51's objruleass to alter this prefix.
        assertEquals("P-CC01-MO-001-1-M01", saved.getString("billno"));
        assertEquals("A", saved.getString("billstatus"));
        // The numbers resolve to ids: MO01 to 200, MO-001 to 801 and M01 to 601.
        assertEquals(200L, saved.getLong("manuorg_id"));
        assertEquals(801L, saved.getLong("probill"));
        assertEquals("pom_mftorder", saved.getString("srcbilltype"));
        assertEquals(601L, saved.getLong("material_id"));
    }

    @Test
    public void importRejectsDuplicatesAndLinesAlreadyCovered() {
        String row = "{" + CC01_M01 + ", \"srcbillrow\": \"1\"}";
        // The same row twice in one batch saves once, and importing it again later is logged as a
        // duplicate number.
        assertEquals(1, importRows("cad_costobject", row, row).saved.size());
        assertTrue(log(importRows("cad_costobject", row), 1).contains("编码重复"));

        // the same line under another number (rule prefix changed) is not built twice
        DynamicObject rule = Store.get("cad_costobjectrule", 51L);
        // With the prefix changed, the row would get a new number. Order 801's line is already
        // covered, though, so nothing is saved and only one object points at that line.
        rule.set("objruleass", "Q");
        Store.save(rule);
        Importer.Result result = importRows("cad_costobject", row);
        assertTrue(result.saved.isEmpty());
        assertEquals(1, Store.all("cad_costobject").stream().filter(o -> o.getLong("probill") == 801L
                && o.getLong("probillentryid") != 0L).count());
    }

    @Test
    public void importChecksCostCenterRuleFactoryMaterialAndSourceLine() {
        Importer.Result result = importRows("cad_costobject",
                "{\"material\": {\"number\": \"M01\"}}",
                "{\"costcenter\": {\"number\": \"CC09\"}, \"material\": {\"number\": \"M01\"}}",
                "{\"costcenter\": {\"number\": \"CC01\"}, \"manuorg\": {\"number\": \" \"}, \"material\": {\"number\": \"M01\"}}",
                "{\"costcenter\": {\"number\": \"CC02\"}, \"material\": {\"number\": \"M09\"}}",
                "{" + CC01_M01 + ", \"srcbillrow\": \"2\"}",
                "{\"costcenter\": {\"number\": \"CC03\"}, \"material\": {\"number\": \"M01\"}}");
        assertTrue(result.saved.isEmpty());
        assertTrue(log(result, 1).contains("成本中心编码为空"));
        assertTrue(log(result, 2).contains("成本中心不存在或不可用"));
        assertTrue(log(result, 3).contains("没有设置生产组织"));
        assertTrue(log(result, 4).contains("产品编码在该成本中心对应的核算组织下不存在"));
        assertTrue(log(result, 5).contains("工单/委外工单不存在或未下达"));
        assertTrue(log(result, 6).contains("生产编号为空"));

        // Once rule 52 is gone, a CC02 row of the kind that imports in other tests finds no usable
        // rule.
        Store.delete("cad_costobjectrule", 52L);
        assertTrue(log(importRows("cad_costobject", "{\"costcenter\": {\"number\": \"CC02\"}, \"material\": {\"number\": \"M01\"}}"), 1)
                .contains("没有可用的核算规则"));
    }

    @Test
    public void importFindsOrCreatesTheAuxPropertyAndSetsTheProductGroup() {
        // The rows differ only by material; both name product group PG01 and the aux value RED
        // under Color.
        String row = "{\"costcenter\": {\"number\": \"CC02\"}, \"material\": {\"number\": \"%s\"},"
                + " \"productgroup\": {\"number\": \"PG01\"}, \"auxpty\": {\"Color\": {\"number\": \"RED\"}}}";
        Importer.Result result = importRows("cad_costobject", String.format(row, "M01"), String.format(row, "M02"));
        assertEquals(2, result.saved.size());
        // Only one bd_flexauxprop is created, and the second row reuses it.
        assertEquals(1, Store.all("bd_flexauxprop").size());
        DynamicObject aux = Store.all("bd_flexauxprop").get(0);
        assertEquals("{\"f0001\":9001}", aux.getString("value"));
        DynamicObject saved = Store.get("cad_costobject", result.saved.get(2));
        // A CC02 number is cost center plus material, with no order part.
        assertEquals("CC02-M02", saved.getString("billno"));
        assertEquals(aux.getPkValue(), saved.get("auxpty_id"));
        assertEquals(901L, saved.getLong("productgroup_id"));
    }

    @Test
    public void importAddsTheModelNumberForSalesOrderAndProductRulesThatAskForIt() {
        // CC03 rows carry a producenum and CC04 rows do not; each is imported twice in one batch.
        String so = "{\"costcenter\": {\"number\": \"CC03\"}, \"material\": {\"number\": \"M01\"}, \"producenum\": \"SC-9\"}";
        String fl = "{\"costcenter\": {\"number\": \"CC04\"}, \"material\": {\"number\": \"M01\"}}";
        Importer.Result result = importRows("cad_costobject", so, fl, so, fl);
        assertEquals(2, result.saved.size());
        // Both numbers end in the suffix X1, and the CC03 one also holds producenum SC-9.
        assertEquals("CC03-M01-SC-9-X1", Store.get("cad_costobject", result.saved.get(1)).getString("billno"));
        assertEquals("CC04-M01-X1", Store.get("cad_costobject", result.saved.get(2)).getString("billno"));
        // The repeats at rows 3 and 4 would get the same numbers, so they are logged as
        // duplicates.
        assertTrue(log(result, 3).contains("编码重复"));
        assertTrue(log(result, 4).contains("编码重复"));
    }

    // ---- 计划生产数量引入

    @Test
    public void plannedOutputImportSavesTheCheckedRowAsImported() {
        // bizdate is after planneddate, which the manual save test refuses, yet this imported row
        // saves; the cost object is found by billno CO-02 through importprop.
        Importer.Result result = importRows("cad_plannedoutputbill", "{\"billno\": \"JH-102\", \"costcenter\": {\"number\": \"CC02\"},"
                + " \"accountorg\": {\"number\": \"ORG01\"}, \"costobject\": {\"importprop\": \"billno\", \"billno\": \"CO-02\"},"
                + " \"bizdate\": \"2024-03-05\", \"planneddate\": \"2024-03-01\"}");
        assertEquals(1, result.saved.size());
        DynamicObject saved = Store.get("cad_plannedoutputbill", result.saved.get(1));
        // source 1 marks the bill as imported, and CO-02 resolves to 5011.
        assertEquals("1", saved.getString("source"));
        assertEquals(5011L, saved.getLong("costobject_id"));
    }

    @Test
    public void plannedOutputImportChecksCostCenterOrgCostObjectAndFactory() {
        String head = "{\"costcenter\": {\"number\": \"CC01\"}, ";
        // Row 1 lacks a cost center, and row 2 names MO01 as accounting org. Row 3 pairs CC01 with
        // CO-02, whose cost center differs, and row 4 uses CO-01 with CC01 and hits the factory
        // check. Row 5 uses CC03 with no cost object.
        Importer.Result result = importRows("cad_plannedoutputbill",
                "{\"accountorg\": {\"number\": \"ORG01\"}}",
                head + "\"accountorg\": {\"number\": \"MO01\"}}",
                head + "\"accountorg\": {\"number\": \"ORG01\"}, \"costobject\": {\"billno\": \"CO-02\"}}",
                head + "\"accountorg\": {\"number\": \"ORG01\"}, \"costobject\": {\"billno\": \"CO-01\"}}",
                "{\"costcenter\": {\"number\": \"CC03\"}, \"accountorg\": {\"number\": \"ORG01\"}}");
        assertTrue(result.saved.isEmpty());
        assertTrue(log(result, 1).contains("成本中心编号为空"));
        assertTrue(log(result, 2).contains("核算组织与成本中心对应的核算组织不匹配"));
        assertTrue(log(result, 3).contains("成本中心与成本核算对象对应的成本中心不匹配"));
        assertTrue(log(result, 4).contains("请设置生产组织"));
        assertTrue(log(result, 5).contains("成本核算对象为空"));
    }

    // ---- 计划生产数量保存/反审核/启用

    @Test
    public void plannedOutputSaveNeedsThePlannedDayNotBeforeTheBusinessDay() {
        // Same day, with the planned time before the business time: the check compares days, so
        // this bill passes.
        DynamicObject sameDay = bill("JH-201", "\"source\": \"0\"", "\"bizdate\": \"2024-03-01 10:00:00\"",
                "\"planneddate\": \"2024-03-01 08:00:00\"");
        // The imported bill (source 1) skips the date check, while manual JH-203 with the same
        // dates fails.
        DynamicObject imported = bill("JH-202", "\"source\": \"1\"", "\"bizdate\": \"2024-03-05\"", "\"planneddate\": \"2024-03-01\"");
        DynamicObject late = bill("JH-203", "\"source\": \"0\"", "\"bizdate\": \"2024-03-05\"", "\"planneddate\": \"2024-03-01\"");
        OperationResult result = run("save", "cad_plannedoutputbill", sameDay, imported, late);
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(messages(result).contains("计划完工日期≥业务日期"));
        // The refused bill never reached the store, so it has no primary key.
        assertNull(late.getPkValue());
    }

    @Test
    public void plannedOutputUnauditIsRefusedForAClosedBillUnlessFromAca() {
        // Only 1102, JH-002, is refused as closed; 1101 and 1103 go back to A.
        OperationResult result = run("unaudit", "cad_plannedoutputbill", 1101L, 1102L, 1103L);
        assertEquals("不能反审核。单据编号“JH-002”已经关闭。", messages(result));
        assertEquals("A", Store.get("cad_plannedoutputbill", 1101L).getString("billstatus"));
        assertEquals("C", Store.get("cad_plannedoutputbill", 1102L).getString("billstatus"));
        assertEquals("A", Store.get("cad_plannedoutputbill", 1103L).getString("billstatus"));
    }

    @Test
    public void enableReopensTheClosedBillAndRecomputesWip() {
        // Both bills are enabled. 1104 gets wipqty 70, recomputed from the file's data, and its
        // close user, time and style cleared. 1105 ends with zero wipqty.
        OperationResult result = run("enable", "cad_plannedoutputbill", 1104L, 1105L);
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject reopened = Store.get("cad_plannedoutputbill", 1104L);
        assertEquals(0, reopened.getBigDecimal("wipqty").compareTo(new java.math.BigDecimal(70)));
        assertFalse(reopened.getBoolean("closestatu"));
        assertNull(reopened.get("closeuser"));
        assertNull(reopened.get("closedatetime"));
        assertNull(reopened.get("closestyle"));
        assertEquals(0, Store.get("cad_plannedoutputbill", 1105L).getBigDecimal("wipqty").signum());
    }

    @Test
    public void enableIsRefusedForAnOpenBillOrASettledCostObject() {
        // Setting cost object 5012's bizstatus to b before the run makes it settled for the enable
        // check.
        DynamicObject settled = Store.get("cad_costobject", 5012L);
        settled.set("bizstatus", "b");
        Store.save(settled);
        // One bill is refused as still open and the other because its cost object is settled, and
        // 1107 stays closed.
        OperationResult result = run("enable", "cad_plannedoutputbill", 1106L, 1107L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result).contains("计划生产数量归集未关闭"));
        assertTrue(messages(result).contains("成本核算对象已结算"));
        assertTrue(Store.get("cad_plannedoutputbill", 1107L).getBoolean("closestatu"));
    }

    // ---- 实际完工产量单反审核

    @Test
    public void factUnauditDeletesTheAbsorptionBillsWithoutVoucher() {
        // Unauditing 1201 returns it to A and deletes its absorption bills 1301 and 1302, while
        // 1304 stays.
        OperationResult result = run("unaudit", "cad_factnedoutputbill", 1201L);
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("A", Store.get("cad_factnedoutputbill", 1201L).getString("billstatus"));
        assertNull(Store.get("sca_resourceabsorb", 1301L));
        assertNull(Store.get("sca_resourceabsorb", 1302L));
        assertNotNull(Store.get("sca_resourceabsorb", 1304L));
    }

    @Test
    public void factUnauditIsRefusedWhenAVoucherExistsOrTheBillnoEndsInPz() {
        // 1202 has a voucher and 1203 is refused under the reversal message; 1202 stays at C and
        // 1304 is kept.
        OperationResult result = run("unaudit", "cad_factnedoutputbill", 1202L, 1203L);
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(messages(result).contains("已生成凭证，反审核失败"));
        assertTrue(messages(result).contains("或为凭证冲销单"));
        assertNotNull(Store.get("sca_resourceabsorb", 1304L));
        assertEquals("C", Store.get("cad_factnedoutputbill", 1202L).getString("billstatus"));
    }
}
