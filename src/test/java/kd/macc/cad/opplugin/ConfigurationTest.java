/*
 * Saves configuration records through OpTestSupport.run, or imports product groups through
 * Importer.run. Each test asserts on the exact messages the validators produce, on which primary
 * keys succeed and on what the Store holds afterwards. setUp seeds user 10 acting in org 101 under
 * root 100, with permissions on 101 and 102 only. It also seeds stored configs, a plan, a setting,
 * a product group and an sca parameter row, which the duplicate and change checks compare new
 * saves against. Most saves pass several records in one batch, so checks that look at earlier
 * records of the same batch are exercised too.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 归集配置、配置方案、物料明细核算维度、产品组、系统参数的保存和产品组引入
 */
public class ConfigurationTest {

    /**
     * A field-map row with selectvalue 0 that takes Material from entry.material; configs that
     * only need a valid, non-empty field map reuse it.
     */
    private static final String MAP_ROW = "{\"seq\": 1, \"costfieldname\": \"Material\", \"costfield\": \"material\","
            + " \"selectvalue\": \"0\", \"sourcefieldname\": \"Material\", \"sourcefield\": \"entry.material\"}";

    @Before
    public void setUp() {
        Store.clear();
        // User 10 acts in org 101, and the perm_userorg rows below grant this user only orgs 101
        // and 102, which the import permission tests rely on.
        RequestContext.set(10L, 101L);
        // cal_sysctrlentity makes 502 the current period of org 101 for book 401, with 501 before
        // it and 503 after it. Config 902, plan 951, setting 961, group 971 and the sca parameter
        // row are the stored records that later saves are compared with.
        Runner.load(JSON.parseObject("{"
                + "\"bos_user\": [{\"id\": 10, \"number\": \"U10\"}],"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ROOT\", \"orgfunctions\": \"10\"},"
                + "  {\"id\": 101, \"number\": \"O1\", \"name\": \"Plant one\", \"parent\": 100, \"orgfunctions\": \"10,04\"},"
                + "  {\"id\": 102, \"number\": \"O2\", \"parent\": 100, \"orgfunctions\": \"02\"},"
                + "  {\"id\": 103, \"number\": \"O3\", \"parent\": 100, \"orgfunctions\": \"10\"}],"
                + "\"perm_userorg\": [{\"user\": 10, \"org\": 101}, {\"user\": 10, \"org\": 102}],"
                + "\"cad_calcdimension\": [{\"id\": 301, \"number\": \"D1\"}],"
                + "\"cad_subelement\": [{\"id\": 311, \"name\": \"Overhead\"}, {\"id\": 312, \"name\": \"Labour\"}],"
                + "\"cad_costtype\": [{\"id\": 601, \"number\": \"CT1\", \"name\": \"Standard\"}, {\"id\": 602, \"name\": \"Plan\"}],"
                + "\"bd_period\": [{\"id\": 501, \"periodtype\": 460, \"begindate\": \"2000-01-01\", \"enddate\": \"2019-12-31\"},"
                + "  {\"id\": 502, \"periodtype\": 460, \"begindate\": \"2020-01-01\", \"enddate\": \"2099-12-31\"},"
                + "  {\"id\": 503, \"periodtype\": 460, \"begindate\": \"2100-01-01\", \"enddate\": \"2199-12-31\"}],"
                + "\"cal_bd_calpolicy\": [{\"id\": 451, \"periodtype\": 460}],"
                + "\"cal_bd_costaccount\": [{\"id\": 401, \"number\": \"A1\", \"name\": \"Main book\", \"calpolicy\": 451},"
                + "  {\"id\": 402, \"number\": \"A2\", \"name\": \"Second book\", \"calpolicy\": 451}],"
                + "\"cal_sysctrlentity\": [{\"org\": 101, \"entry\": [{\"costaccount\": 401, \"currentperiod\": 502}]}],"
                + "\"bd_material\": [{\"id\": 201, \"number\": \"M1\", \"name\": \"Frame\"}, {\"id\": 202, \"number\": \"M2\"},"
                + "  {\"id\": 203, \"number\": \"M3\", \"name\": \"Motor\"}],"
                + "\"cad_costcollectconfig\": [{\"id\": 901, \"number\": \"CC-001\", \"appnum\": \"aca\", \"org\": 101,"
                + "  \"costbill\": {\"id\": \"aca_matusecollect\"}, \"sourcebill\": {\"id\": \"cal_costrecord\"},"
                + "  \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"bizdate\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":\\\"2024-01-01\\\"}]}\","
                + "  \"fieldmapentity\": [" + MAP_ROW + ", {\"seq\": 2, \"costfieldname\": \"Sub-element\", \"costfield\": \"subelement\","
                + "    \"selectvalue\": \"2\", \"sourcedata\": 311}],"
                + "  \"costruleinfoentity\": [{\"costobjname\": \"Cost center\", \"costobjfield\": \"costcenter\","
                + "    \"srcbillname\": \"Cost center\", \"srcbillfield\": \"costcenter\"}]},"
                + "  {\"id\": 902, \"number\": \"CC-010\", \"appnum\": \"aca\", \"org\": 101, \"costbill\": {\"id\": \"cad_planfeebill\"},"
                + "  \"sourcebill\": {\"id\": \"cal_costrecord\"}, \"costcalcdimension\": 301, \"costaccount\": 401}],"
                + "\"cad_costconfigplan\": [{\"id\": 951, \"number\": \"CP-000\", \"appnum\": \"aca\", \"org\": 101,"
                + "  \"costbill\": {\"id\": \"cad_mfgfeebill\"}, \"calmethod\": \"1\", \"costcalcdimension\": 301, \"costaccount\": 401}],"
                + "\"cad_matcalcseting\": [{\"id\": 961, \"number\": \"MD-00\", \"name\": \"Std\", \"costtype\": 601}],"
                + "\"cad_productintogroup\": [{\"id\": 971, \"number\": \"G0\", \"name\": \"Existing\", \"calorg\": 101,"
                + "  \"grouptype\": \"1\", \"source\": \"MANUAL\", \"enable\": \"1\", \"effectdate\": \"2000-01-01\","
                + "  \"expdate\": \"2099-12-31\", \"entryentity\": [{\"material\": 203, \"producttype\": \"B\"}]}],"
                + "\"cad_sysparam\": [{\"appnum\": \"sca\", \"tab\": \"costaccounttabpage\", \"org\": 101, \"costaccount\": 401,"
                + "  \"reductstrategy\": \"ITEMIZED\", \"calckeyfield\": \"material,auxpty\", \"reductcalckeycol\": \"material\","
                + "  \"reductrestorekeycol\": \"material\"}]}"));
    }

    /**
     * Turns each JSON string into a record of the entity and saves them all in one run. The
     * validators therefore see the whole batch, and later records can be judged against earlier
     * ones.
     */
    private static OperationResult save(String entity, String... records) {
        List<Object> list = new ArrayList<>();
        for (String json : records) {
            list.add(record(entity, json));
        }
        return run("save", entity, list.toArray());
    }

    /**
     * Joins every error message with newlines and appends the operation's own message when it is
     * not null, so tests can compare the full text exactly.
     */
    private static String messages(OperationResult result) {
        String text = result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining("\n"));
        return result.getMessage() == null ? text : text + "\n" + result.getMessage();
    }

    /**
     * Fixes appnum aca, org 101 and source bill cal_costrecord, and splices the caller's fields in
     * raw. fields must therefore be a comma-separated JSON fragment with no trailing comma.
     */
    private static String config(String number, String fields) {
        return "{\"number\": \"" + number + "\", \"appnum\": \"aca\", \"org\": 101, \"sourcebill\": {\"id\": \"cal_costrecord\"}, "
                + fields + "}";
    }

    // ---- 归集配置 ----

    @Test
    public void costCollectConfigSaveLogsWhatChangedOnAStoredConfig() {
        // Same id 901 as the stored CC-001, but with a later bizdate filter and a Sub-element row
        // that now points at source data 312 instead of 311. It also adds an Amount formula row,
        // drops the Material row, and moves the rule row's source from Cost center to Work center.
        String edited = config("CC-001", "\"id\": 901, \"costbill\": {\"id\": \"aca_matusecollect\"},"
                + " \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"bizdate\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":\\\"2025-01-01\\\"}]}\","
                + " \"fieldmapentity\": [{\"seq\": 1, \"costfieldname\": \"Sub-element\", \"costfield\": \"subelement\", \"selectvalue\": \"2\","
                + "   \"sourcedata\": 312}, {\"seq\": 2, \"costfieldname\": \"Amount\", \"costfield\": \"amount\", \"selectvalue\": \"1\","
                + "   \"formuladesc\": \"qty*price\"}],"
                + " \"costruleinfoentity\": [{\"costobjname\": \"Cost center\", \"costobjfield\": \"costcenter\","
                + "   \"srcbillname\": \"Work center\", \"srcbillfield\": \"workcenter\"}]");
        // CC-002 has no id, so it is a new config and produces no change log.
        String fresh = config("CC-002", "\"costbill\": {\"id\": \"aca_matusecollect\"}, \"fieldmapentity\": [" + MAP_ROW + "]");
        OperationResult result = save("cad_costcollectconfig", edited, fresh);
        assertTrue(messages(result), result.isSuccess());

        List<DynamicObject> logs = Store.all("cad_configbilllog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("CC-001", log.getString("billno"));
        // count is 1 on the first log of CC-001, and the creator is the acting user 10.
        assertEquals(1, log.getInt("count"));
        assertEquals(10L, log.getLong("creator_id"));
        assertTrue(log.getString("afterfilter_tag").contains("2025-01-01"));
        // Each map change is flattened to changetype, name(field) and changed value, then sorted,
        // so the assertion does not depend on row order.
        List<String> changes = log.getDynamicObjectCollection("mapentry").stream()
                .map(r -> r.getString("changetype") + " " + r.getString("costfield") + " " + r.getString("changedvalue"))
                .sorted().collect(Collectors.toList());
        // The added Amount row carries 0 and its formula, and the dropped Material row carries 2
        // with an empty value. The Sub-element row carries 1 with its old and new source data
        // shown by name: Overhead for 311, Labour for 312.
        assertEquals("[0 Amount(amount) qty*price, 1 Sub-element(subelement) Overhead-->Labour, 2 Material(material) ]",
                changes.toString());
        // Rule rows are logged as the old name(field), an arrow, then the new name(field).
        assertEquals("Cost center(costcenter)-->Work center(workcenter)",
                log.getDynamicObjectCollection("ruleentry").get(0).getString("objchangefield"));

        // the same config saved unchanged writes no log; a second change counts on
        assertTrue(save("cad_costcollectconfig", edited).isSuccess());
        // The store now holds the edited values, so saving them again finds no difference and adds
        // no log.
        assertEquals(1, Store.all("cad_configbilllog").size());
        // Changing only the rule source text is a difference again, and the new log counts on to 2
        // for the same bill.
        assertTrue(save("cad_costcollectconfig", edited.replace("Work center", "Line")).isSuccess());
        assertEquals(2, Store.all("cad_configbilllog").get(1).getInt("count"));
    }

    @Test
    public void costCollectConfigSaveLogsADataRangeSetOnAConfigThatHadNone() {
        // Config 903 has no filter_tag, and Store.save puts it in place directly, so the later
        // save is an edit of a stored record.
        String plain = config("CC-020", "\"id\": 903, \"costbill\": {\"id\": \"cad_planfeebill\"}, \"costcalcdimension\": 301,"
                + " \"costaccount\": 402, \"fieldmapentity\": [" + MAP_ROW + "]");
        Store.save(record("cad_costcollectconfig", plain));
        // The replace inserts a filter_tag right after the id, turning the unfiltered stored
        // config into a filtered one.
        OperationResult result = save("cad_costcollectconfig", plain.replace("\"id\": 903,", "\"id\": 903, \"filter_tag\":"
                + " \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"bizdate\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":\\\"2025-01-01\\\"}]}\","));
        assertTrue(messages(result), result.isSuccess());
        // The log records the new range even though there was no earlier range to compare with.
        assertTrue(Store.all("cad_configbilllog").get(0).getString("afterfilter_tag").contains("2025-01-01"));
    }

    @Test
    public void costCollectConfigChecksTheFieldMapAndTheCarryRows() {
        // CC-E has no field map at all. CC-X has a selectvalue 1 row without formuladesc, source
        // fields from two different entries a and b, and a first carry row with only costobjfield.
        // CC-A has a valid map and carry rows led by auxpty.
        OperationResult result = save("cad_costcollectconfig",
                config("CC-E", "\"costbill\": {\"id\": \"aca_matusecollect\"}"),
                config("CC-X", "\"costbill\": {\"id\": \"aca_matusecollect\"}, \"fieldmapentity\": ["
                        + "{\"seq\": 1, \"costfieldname\": \"A\", \"selectvalue\": \"0\", \"sourcefieldname\": \"a\", \"sourcefield\": \"a.x\"},"
                        + "{\"seq\": 2, \"costfieldname\": \"B\", \"selectvalue\": \"1\", \"sourcefieldname\": \"b\", \"sourcefield\": \"b.y\"}],"
                        + " \"costruleinfoentity\": [{\"seq\": 1, \"costobjfield\": \"costcenter\"}]"),
                config("CC-A", "\"costbill\": {\"id\": \"aca_matusecollect\"}, \"fieldmapentity\": [" + MAP_ROW + "],"
                        + " \"costruleinfoentity\": [{\"costobjfield\": \"auxpty\"}, {\"costobjfield\": \"costcenter\"}]"));
        // Each message names its bill by number, so the three checks on CC-X all show up in the
        // same joined text.
        String text = messages(result);
        assertTrue(text, text.contains("单据【CC-E】字段映射关系不能为空。"));
        assertTrue(text, text.contains("单据“CC-X”字段映射中第2行计算公式不能为空"));
        assertTrue(text, text.contains("单据“CC-X”字段映射中源单字段名称不能选多个分录的来源数据"));
        assertTrue(text, text.contains("单据“CC-X”成本核算对象携带信息第1行"));
        // rows after an auxiliary property row are not checked
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void costCollectConfigRejectsAnotherConfigOfTheSameCombinationButNotUnderTheRootOrg() {
        // Same org, book, source bill, cost bill and dimension as stored config 902, with a valid
        // field map.
        String duplicate = "\"costbill\": {\"id\": \"cad_planfeebill\"}, \"costcalcdimension\": 301, \"costaccount\": 401,"
                + " \"fieldmapentity\": [" + MAP_ROW + "]";
        // CC-011 is new with that combination, CC-010 is 902 saved over itself, and CC-012 is
        // moved to root org 100 by text replace.
        OperationResult result = save("cad_costcollectconfig", config("CC-011", duplicate),
                config("CC-010", "\"id\": 902, " + duplicate),
                config("CC-012", duplicate).replace("\"org\": 101", "\"org\": 100"));
        // Only CC-011 fails, and the message names the existing holder CC-010 rather than the
        // rejected bill. Neither the config itself nor the root org counts as a duplicate.
        assertEquals("“CC-010”配置单已存在当前“核算组织+成本账簿+源单+成本单据+成本核算维度”的可用组合，请进行修改。",
                messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    // ---- 配置方案 ----

    @Test
    public void costConfigPlanSaveAllowsOnePlanPerCombination() {
        // appnum, org, cost bill, method and dimension are shared by all three plans; the book is
        // set per plan.
        String combination = "\"appnum\": \"aca\", \"org\": 101, \"costbill\": {\"id\": \"cad_mfgfeebill\"}, \"calmethod\": \"1\","
                + " \"costcalcdimension\": 301";
        // CP-001 uses book 402 and so differs from stored plan 951. CP-002 repeats 951's book 401.
        // The last record is 951 itself under a new number.
        OperationResult result = save("cad_costconfigplan",
                "{\"number\": \"CP-001\", " + combination + ", \"costaccount\": 402}",
                "{\"number\": \"CP-002\", " + combination + ", \"costaccount\": 401}",
                "{\"id\": 951, \"number\": \"CP-000R\", " + combination + ", \"costaccount\": 401}");
        // Only CP-002 fails, and the message names the existing CP-000.
        assertEquals("“CP-000”配置方案已存在当前“核算组织+成本账簿+成本单据+成本计算方法+成本核算维度”的可用组合，请进行修改。",
                messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        // Renaming 951 went through and the stored number changed, so a record is not its own
        // duplicate.
        assertEquals("CP-000R", Store.get("cad_costconfigplan", 951L).getString("number"));
    }

    // ---- 物料明细核算维度 ----

    @Test
    public void matCalcDimenSettingSaveAllowsOneSettingPerCostTypeAndRowsNeedAMaterialOrGroup() {
        // MD-02 reuses cost type 601, held by stored 961 MD-00, and 961 is resaved unchanged.
        // MD-01 and MD-03 both use 602, and each has a row without material or group; MD-01's row
        // is fully empty.
        OperationResult result = save("cad_matcalcseting",
                "{\"number\": \"MD-01\", \"costtype\": 602, \"entryentity\": [{\"calcdimension\": 301, \"material\": 201}, {}]}",
                "{\"id\": 961, \"number\": \"MD-00\", \"costtype\": 601}",
                "{\"number\": \"MD-02\", \"costtype\": 601}",
                "{\"number\": \"MD-03\", \"costtype\": 602, \"entryentity\": [{\"calcdimension\": 301}]}");
        // The duplicate message shows the cost type by name, Standard, and the holder as number /
        // name. Only one row message appears for the two settings with such rows, and two records
        // pass in all.
        assertEquals("当前成本类型“Standard”在【MD-00 / Std】单据中已存在，请勿重复设置。\n"
                + "当前分录中物料编码或物料分类不能为空。", messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void matCalcDimenSettingSaveOfAStoredSettingUnderANewNumberIsNoDuplicateOfItself() {
        // 961 keeps cost type 601 under a new number, so the duplicate search has to leave out the
        // record with the same id.
        OperationResult result = save("cad_matcalcseting", "{\"id\": 961, \"number\": \"MD-00X\", \"name\": \"Std\", \"costtype\": 601}");
        assertTrue(messages(result), result.isSuccess());
        assertEquals("MD-00X", Store.get("cad_matcalcseting", 961L).getString("number"));
    }

    // ---- 产品组 ----

    private static String group(String number, String type, String entries) {
        // Every group is a manual, enabled group of org 101 with the same effect range; type
        // becomes grouptype and entries the raw entry rows.
        return "{\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"calorg\": 101, \"grouptype\": \"" + type + "\","
                + " \"source\": \"MANUAL\", \"enable\": \"1\", \"effectdate\": \"2020-01-01\", \"expdate\": \"2099-12-31\","
                + " \"entryentity\": [" + entries + "]}";
    }

    @Test
    public void productGroupSaveChecksProductsTypesAndWeights() {
        // G1 has M1 as C, plus M2 as A with weight 40 and one weight row. G5 swaps the roles of
        // 201 and 202 from G1. G2 has two C rows. G3 puts 203 as C, while stored group Existing
        // holds it as B. G4 gives its only row weight 100.
        OperationResult result = save("cad_productintogroup",
                group("G1", "1", "{\"material\": 201, \"producttype\": \"C\", \"alloctype\": \"1\"},"
                        + "{\"material\": 202, \"producttype\": \"A\", \"alloctype\": \"2\", \"weight\": 40,"
                        + " \"weightentry\": [{\"element\": 321, \"subelement\": 311, \"allocweight\": 50}]}"),
                group("G5", "1", "{\"material\": 202, \"producttype\": \"C\", \"alloctype\": \"1\"},"
                        + "{\"material\": 201, \"producttype\": \"B\", \"alloctype\": \"1\"}"),
                group("G2", "1", "{\"material\": 201, \"producttype\": \"C\", \"alloctype\": \"1\"},"
                        + "{\"material\": 202, \"producttype\": \"C\", \"alloctype\": \"1\"}"),
                group("G3", "1", "{\"material\": 203, \"producttype\": \"C\", \"alloctype\": \"1\"}"),
                group("G4", "1", "{\"material\": 202, \"producttype\": \"C\", \"alloctype\": \"2\", \"weight\": 100}"));
        // Only G1 passes; each of the other four fails with one of the messages checked below.
        assertEquals(1, result.getSuccessPkIds().size());
        String text = messages(result);
        // M1 is the main product of G1, earlier in the same batch
        assertTrue(text, text.contains("保存失败，不支持同一物料即是主产品又是副产品，请检查产品“M1/Frame”在产品组“G1”的设置"));
        // This is G2, whose two rows are both C.
        assertTrue(text, text.contains("保存失败。分组依据=主副联时，产品类型只能有一个主产品。"));
        // The clash with stored group 971 is reported by its name, Existing, not by its number G0.
        assertTrue(text, text.contains("保存失败，不支持同一物料即是主产品又是副产品，请检查产品“M3/Motor”在产品组“Existing”的设置"));
        // G4's weight 100 fails because the range is open at both ends, while G1's 40 lies inside
        // it.
        assertTrue(text, text.contains("手工新增权重范围:0<权重<100。"));
    }

    @Test
    public void productGroupMainProductMayNotBeSetAgainInAnOverlappingPeriod() {
        // The two replaces narrow the effect range to a single later year, so G9 overlaps only
        // with its own copy.
        String group = group("G9", "1", "{\"material\": 202, \"producttype\": \"C\", \"alloctype\": \"1\"}")
                .replace("2020-01-01", "2030-01-01").replace("2099-12-31", "2030-12-31");
        // Stored directly, G9 is the earlier group the next save is checked against.
        Store.save(record("cad_productintogroup", group));
        // G10 is the same group under another number, so material 202 becomes a main product twice
        // in overlapping periods.
        String text = messages(save("cad_productintogroup", group.replace("G9", "G10")));
        assertTrue(text, text.contains("在产品组“G9”中已设置为主产品，不允许重复设置。"));
    }

    @Test
    public void productGroupWeightRowNeedsAWeightOrAFixedAmount() {
        // The second row has a weight row with element and sub-element but no allocweight, and no
        // weight on the row itself.
        OperationResult result = save("cad_productintogroup", group("G7", "1", "{\"material\": 201, \"producttype\": \"C\", \"alloctype\": \"1\"},"
                + "{\"material\": 202, \"producttype\": \"A\", \"alloctype\": \"1\", \"weightentry\": [{\"element\": 321, \"subelement\": 311}]}"));
        assertEquals("联产品分配权重明细有数据，分配权重必录。", messages(result));
    }

    @Test
    public void productGroupRowsThatDifferByVersionOnlyPass() {
        // Two material versions are stored first, so matversion 251 and 252 refer to existing
        // records.
        Store.save(record("bd_mversion", "{\"id\": 251, \"number\": \"V1\"}"));
        Store.save(record("bd_mversion", "{\"id\": 252, \"number\": \"V2\"}"));
        // Rows two and three share material 202 and type B and differ only by version, which is
        // not counted as a duplicate.
        OperationResult result = save("cad_productintogroup", group("G6", "1", "{\"material\": 201, \"producttype\": \"C\", \"alloctype\": \"1\"},"
                + "{\"material\": 202, \"producttype\": \"B\", \"alloctype\": \"1\", \"matversion\": 251},"
                + "{\"material\": 202, \"producttype\": \"B\", \"alloctype\": \"1\", \"matversion\": 252}"));
        assertTrue(messages(result), result.isSuccess());
    }

    @Test
    public void productGroupMessagesNameTheRowsOwnNumber() {
        // G8 uses grouptype 2 and, by text replace, groupfield bd_invtype. Its first row is empty
        // and its second has only material 201.
        OperationResult result = save("cad_productintogroup",
                group("G8", "2", "{}, {\"material\": 201}").replace("\"source\"", "\"groupfield\": \"bd_invtype\", \"source\""));
        // The missing group type is reported as row 2, the position of the row with material 201
        // in the list; a second message follows for the group-field check.
        assertEquals("产品信息第2行，分组类型未填写。\n分组字段为库存类型时，表体分组类型不唯一。", messages(result));
    }

    @Test
    public void productGroupImportChecksBasisAndOrgPermissionAndSetsTheCreatingOrg() {
        // Each JSON object is one import row, and references are number objects, such as calorg by
        // O1, for the importer to resolve.
        List<JSONObject> rows = new ArrayList<>();
        // Every row that uses this shares one entry with M1 as C, alloctype 1 and weight 0.
        String entries = ", \"entryentity\": [{\"material\": {\"number\": \"M1\"}, \"producttype\": \"C\", \"alloctype\": \"1\", \"weight\": 0}]";
        rows.add(JSON.parseObject("{\"number\": \"G4\", \"grouptype\": \"1\", \"calorg\": {\"number\": \"O1\"}" + entries + "}"));
        rows.add(JSON.parseObject("{\"number\": \"G5\", \"calorg\": {\"number\": \"O1\"}" + entries + "}"));
        rows.add(JSON.parseObject("{\"number\": \"G6\", \"grouptype\": \"1\", \"calorg\": {\"number\": \"O3\"}" + entries + "}"));
        rows.add(JSON.parseObject("{\"number\": \"G7\", \"grouptype\": \"1\", \"calorg\": {\"number\": \"O1\"},"
                + " \"createorg\": {\"number\": \"O2\"}" + entries + "}"));
        rows.add(JSON.parseObject("{\"number\": \"G8\", \"grouptype\": \"1\", \"calorg\": {\"number\": \"O1\"},"
                + " \"entryentity\": [{\"material\": {\"number\": \"M2\"}, \"producttype\": \"C\"}]}"));
        // G4 is complete and G5 has no grouptype. G6 uses org O3, for which user 10 has no
        // perm_userorg row, and G7 asks for creating org O2. G8 leaves alloctype and weight off a
        // C row under grouptype 1.
        Importer.Result result = Importer.run("cad_productintogroup", JSON.parseObject("{\"importtype\": \"new\"}"), rows);

        // Only row 1 is saved; saved and messages are both keyed by the 1-based row position.
        assertEquals(1, result.saved.size());
        // No createorg was given, so the saved group takes the context org 101.
        assertEquals(101L, Store.get("cad_productintogroup", result.saved.get(1)).getLong("createorg_id"));
        assertEquals("[导入失败，请填写分组依据。]", String.valueOf(result.messages.get(2)));
        assertEquals("[用户没有组织“O3”的权限，请检查。]", String.valueOf(result.messages.get(3)));
        // User 10 has a perm_userorg row for 102, yet O2 is refused; in the fixture, O2's
        // orgfunctions differ from O1's.
        assertEquals("[用户没有组织“O2”的权限，请检查。]", String.valueOf(result.messages.get(4)));
        assertEquals("[分组依据为主联副时，产品类型、分配类型及分配权重是必填项。]", String.valueOf(result.messages.get(5)));
    }

    @Test
    public void productGroupImportRefusesACreatingOrgWhenNoPermittedOrgIsAnAccountingOrg() {
        // Adds a permission for a second user 11 on org 102 only, on top of the setUp fixture.
        Runner.load(JSON.parseObject("{\"perm_userorg\": [{\"user\": 11, \"org\": 102}]}"));
        RequestContext.set(11L, 102L);
        Importer.Result result = Importer.run("cad_productintogroup", JSON.parseObject("{\"importtype\": \"new\"}"),
                Collections.singletonList(JSON.parseObject("{\"number\": \"G4\", \"grouptype\": \"3\", \"calorg\": {\"number\": \"O2\"},"
                        + " \"createorg\": {\"number\": \"O3\"}, \"entryentity\": [{\"material\": {\"number\": \"M1\"}}]}")));
        // Nothing is saved, because creating org O3 is refused for user 11.
        assertEquals(0, result.saved.size());
        assertEquals("[用户没有组织“O3”的权限，请检查。]", String.valueOf(result.messages.get(1)));
    }

    @Test
    public void productGroupImportOfBillsWithoutEntryRowsChecksEachRowAndGoesOn() {
        // A stored G3 of grouptype 3 with one entry row is the target of the override import.
        Store.save(record("cad_productintogroup", group("G3", "3", "{\"material\": 201}")));
        // The override row for G3 has a new name and no entryentity at all.
        Importer.Result result = Importer.run("cad_productintogroup", JSON.parseObject("{\"importtype\": \"override\"}"),
                Collections.singletonList(JSON.parseObject("{\"number\": \"G3\", \"name\": \"Renamed\", \"grouptype\": \"3\","
                        + " \"calorg\": {\"number\": \"O1\"}}")));
        assertEquals(String.valueOf(result.messages), 1, result.saved.size());
        assertEquals("Renamed", Store.get("cad_productintogroup", result.saved.get(1)).getString("name"));

        // G5 uses grouptype 1 with no entries, and G6 uses grouptype 3 with one M2 row.
        List<JSONObject> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"number\": \"G5\", \"grouptype\": \"1\", \"calorg\": {\"number\": \"O1\"}}"));
        rows.add(JSON.parseObject("{\"number\": \"G6\", \"grouptype\": \"3\", \"calorg\": {\"number\": \"O1\"},"
                + " \"entryentity\": [{\"material\": {\"number\": \"M2\"}}]}"));
        result = Importer.run("cad_productintogroup", JSON.parseObject("{\"importtype\": \"new\"}"), rows);
        // Row 1 fails for lacking a main product, and the import still goes on to row 2, which is
        // saved.
        assertEquals("[分组依据为“主联副”的产品组，需要设置主产品。]", String.valueOf(result.messages.get(1)));
        assertEquals(String.valueOf(result.messages), 1, result.saved.size());
    }

    // ---- 系统参数 ----

    private static String sysParam(String appnum, String accountRows) {
        // Builds a parameter record for the app with accountRows as the raw accountparamlist rows.
        // In every use here the only "]}" is the closing pair, so tests replace it to append
        // timelist or paramlist.
        return "{\"appnum\": \"" + appnum + "\", \"accountparamlist\": [" + accountRows + "]}";
    }

    @Test
    public void sysParamSaveGuardsCalculatedDataAndDuplicateRows() {
        // Calculation results exist for book 401 only in period 503, the one after the current
        // period 502.
        Runner.load(JSON.parseObject("{\"aca_calcresult\": [{\"costaccount\": 401, \"period\": 503}]}"));
        // a1 is a book-401 row of org 101 left open at calckeyfield, so each caller closes it with
        // a value and a brace.
        String a1 = "{\"org\": 101, \"costaccount\": 401, \"reductstrategy\": \"ITEMIZED\", \"reductcalckeycol\": \"material\","
                + " \"reductrestorekeycol\": \"material\", \"calckeyfield\": ";
        // The first record sets calckeyfield to material and adds timelist and paramlist rows that
        // carry an org. The second has key fields auxpty,material, then two identical book-402
        // rows, and a paramlist row with no accountorg.
        OperationResult result = save("cad_sysparam",
                sysParam("cad", a1 + "\"material\"}") .replace("]}", "], \"timelist\": [{\"actorg\": 101, \"importperiodscope\": \"1\"}],"
                        + " \"paramlist\": [{\"accountorg\": 101, \"billrange\": \"x\"}]}"),
                sysParam("cad", a1 + "\"auxpty,material\"}, {\"org\": 101, \"costaccount\": 402, \"reductstrategy\": \"1\"},"
                        + "{\"org\": 101, \"costaccount\": 402, \"reductstrategy\": \"1\"}").replace("]}", "], \"paramlist\": [{}]}"));
        // calculated data of a period other than the current and the previous one does not block a change of the key fields
        assertEquals("成本核算参数第3行，“核算组织”和“成本账簿”组合重复。\n成本归集参数-业务范围第1行，“核算组织”值为空。",
                messages(result));

        // Results now sit in the current period 502.
        Runner.load(JSON.parseObject("{\"aca_calcresult\": [{\"costaccount\": 401, \"period\": 502}]}"));
        // Two book-401 records with different calckeyfield values go into one batch.
        result = save("cad_sysparam", sysParam("cad", a1 + "\"material\"}"), sysParam("cad", a1 + "\"auxpty,material\"}"));
        // The refusal names the book as Main book, and exactly one of the two records passes.
        assertEquals("成本账簿“Main book”存在成本计算结果，不允许修改。", messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void sysParamSaveOfARowWithoutARestoreCalculationRangePasses() {
        // restorecalcrange is given as JSON null.
        OperationResult result = save("cad_sysparam", sysParam("cad", "{\"org\": 101, \"costaccount\": 402,"
                + " \"reductstrategy\": \"ITEMIZED\", \"restorecalcrange\": null}"));
        // A null restore range is accepted rather than rejected.
        assertTrue(messages(result), result.isSuccess());
    }

    @Test
    public void sysParamSaveOfTheScaAppGuardsThePerPeriodUpdateOnceNextPeriodIsUpdated() {
        // Cost type 601 is mapped to org 101 and book 401 only, and a material cost record of 601
        // takes effect inside period 503, the one after the current 502.
        Runner.load(JSON.parseObject("{\"cal_bd_costtypeorg\": [{\"costtype\": 601, \"calorg\": 101, \"costaccount\": 401,"
                + " \"bizstatus\": \"1\", \"effectdate\": \"2000-01-01\", \"invaliddate\": \"2099-12-31\"}],"
                + "\"cad_matcostinfo\": [{\"costtype\": 601, \"effectdate\": \"2100-01-15\"}]}"));
        // %s takes the reduction strategy, and each row turns on isupdatebyperiod for book 401.
        String row = "{\"org\": 101, \"costaccount\": 401, \"isupdatebyperiod\": true, \"reductstrategy\": \"%s\","
                + " \"calckeyfield\": \"material,auxpty\", \"reductcalckeycol\": \"material\", \"reductrestorekeycol\": \"material\"}";
        // OVERALL and ITEMIZED variants for book 401, plus a book-402 row that has no mapping in
        // cal_bd_costtypeorg.
        OperationResult result = save("cad_sysparam", sysParam("sca", String.format(row, "OVERALL")),
                sysParam("sca", String.format(row, "ITEMIZED")),
                sysParam("sca", "{\"org\": 101, \"costaccount\": 402, \"reductstrategy\": \"ITEMIZED\"}"));
        // One book-401 record is refused because the next period already has a cost update. The
        // 402 record is refused, with the org and the book each named as number/name.
        assertEquals("保存失败。物料已经在下期进行了标准成本更新，当期不允许修改按期进行成本更新参数。\n"
                + "保存失败。请先在“成本类型与组织对应表”维护核算组织“O1/Plant one”成本账簿“A2/Second book”对应的成本类型。",
                messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }
}
