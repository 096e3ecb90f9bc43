/*
 * Tests the save, enable, audit and import operations on cost router settings, cost BOM settings,
 * cost BOMs, calc rules, check items and cost drivers. setUp reads the stored records from
 * scenarios/settings.json before each test. Each test builds a batch with records(), runs one
 * operation and compares the errors as "index: message" strings. The index is the record's
 * position in the batch, so several messages can share one index. Most tests also count the
 * successful ids, which tells which records of a mixed batch passed.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

/**
 * 成本工艺路线设置、成本BOM设置及引入、卷算规则、检查项、成本动因
 */
public class SettingsTest {

    /** 检查方式A可配置的检查动作 */
    public static class NoOpCheckAction extends AbstractSingleCalcCheckAction {
    }

    @Before
    public void setUp() throws IOException {
        // Emptied first so the scenario file alone decides which records exist, for example the
        // enabled general setting RS-0 and the audited drivers.
        Store.clear();
        // The first argument, 10, is the id that the cost driver audit writes as auditor at 591.
        RequestContext.set(10L, 100L);
        // the scenario's stored records: cost types, materials, BOMs, settings and drivers
        String text = new String(Files.readAllBytes(Paths.get("scenarios/settings.json")), StandardCharsets.UTF_8);
        // Only the "records" object of the file is loaded; the path is relative to the working
        // directory the tests run in.
        Runner.load(JSON.parseObject(text).getJSONObject("records"));
    }

    /**
     * Builds one unsaved record per JSON string, keeping their order so the array positions match
     * the indexes in the messages.
     */
    private static DynamicObject[] records(String entity, String... json) {
        DynamicObject[] records = new DynamicObject[json.length];
        for (int i = 0; i < json.length; i++) {
            records[i] = record(entity, json[i]);
        }
        return records;
    }

    /** The messages, each as "index: text", in the order given. */
    private static List<String> messages(OperationResult result) {
        // Uses getAllErrorInfo rather than the result message, so each error keeps the index of
        // its record in the batch.
        return result.getAllErrorInfo().stream().map(i -> i.getDataEntityIndex() + ": " + i.getMessage())
                .collect(Collectors.toList());
    }

    // ---------- 成本工艺路线设置 ----------

    @Test
    public void routerSettingSaveWritesEachRowsKey() {
        // The first material row carries auxiliary property 601 and the second carries lot L1, so
        // each row needs its own key.
        DynamicObject[] settings = records("cad_routersetting", "{\"costtype\": 11, \"router\": 901, \"routertype\": \"A\","
                + " \"materialentry\": [{\"material\": 202, \"auxpty\": 601}, {\"material\": 203, \"lot\": \"L1\"}]}");
        OperationResult result = run("save", "cad_routersetting", (Object[]) settings);
        assertTrue(messages(result).toString(), result.isSuccess());

        DynamicObject saved = Store.load("cad_routersetting", settings[0].getPkValue());
        for (DynamicObject row : saved.getDynamicObjectCollection("materialentry")) {
            assertFalse(row.getString("keycol").isEmpty());
            // Each row's keycol text equals the keycol of the key record that keycolid points to,
            // and the materials also match.
            assertEquals(row.getString("keycol"), row.getString("keycolid.keycol"));
            assertEquals(row.getLong("material.id"), row.getLong("keycolid.material.id"));
        }
        // The auxiliary property of row 1 is copied onto its key record.
        assertEquals(601L, saved.getDynamicObjectCollection("materialentry").get(0).getLong("keycolid.auxproperty.id"));
    }

    @Test
    public void routerSettingSaveRefusesBadTypesRepeatedProductsAndMissingAux() {
        // Records 0 to 5 each break at least one rule. Record 1 alone yields three messages,
        // because it has no cost type and an empty router type that is both missing and not one of
        // A, B or C.
        OperationResult result = run("save", "cad_routersetting", (Object[]) records("cad_routersetting",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"D\"}",
                "{\"router\": 901, \"routertype\": \"\"}",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"B\", \"materialentry\": [{\"material\": 201}, {\"material\": 201}]}",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"A\", \"materialentry\": [{\"material\": 201}]}",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"C\"}",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"B\", \"materialentry\": [{\"material\": 202}, {}, {\"material\": 203}]}",
                // another cost type, another router type, or a disabled general setting: no repeat
                "{\"costtype\": 12, \"router\": 901, \"routertype\": \"A\", \"materialentry\": [{\"material\": 201}]}",
                "{\"costtype\": 11, \"router\": 901, \"routertype\": \"B\", \"materialentry\": [{\"material\": 201}]}"));
        assertEquals(Arrays.asList(
                "0: 工艺类型所填值不正确，正确为(A,B,C)。",
                "1: 成本类型不存在。", "1: 工艺类型不存在。", "1: 工艺类型所填值不正确，正确为(A,B,C)。",
                "2: 物料信息中存在相同的产品：M1。",
                "3: 产品M1已经设置了成本工艺路线，不允许重复设置。",
                "4: 已存在通用的成本工艺路线设置RS-0，不允许重复设置。",
                "5: 请填写“物料信息.辅助属性”字段", "5: 请填写“物料信息.物料编码”字段"), messages(result));
        // The two successes are records 6 and 7, which differ from stored settings in cost type or
        // router type.
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void routerSettingEnableSetsTheFlag() {
        // Record 1304 is stored disabled and passes the enable checks.
        OperationResult result = run("enable", "cad_routersetting", 1304L);
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("1", Store.load("cad_routersetting", 1304L).getString("enable"));
    }

    @Test
    public void routerSettingEnableRefusesASecondGeneralSettingAndMoreThanOneRecord() {
        // Record 1303 would be a second general setting for the cost type named in the message.
        OperationResult result = run("enable", "cad_routersetting", 1303L);
        assertEquals(Arrays.asList("0: Standard cost已经设置了通用的成本工艺路线。"), messages(result));

        // both pass the checks, but only one record may be enabled at a time
        result = run("enable", "cad_routersetting", 1304L, 1302L);
        // The single-record rule is reported through the result message and not per record, which
        // is why getMessage is checked here.
        assertEquals("请选择一条数据。", result.getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
        // Because the whole request is refused, 1304 keeps its stored disabled flag.
        assertEquals("0", Store.load("cad_routersetting", 1304L).getString("enable"));

        // a product already set on another enabled setting of the cost type
        Store.save(records("cad_routersetting", "{\"id\": 1305, \"costtype\": 11, \"router\": 901, \"routertype\": \"A\","
                + " \"enable\": \"0\", \"materialentry\": [{\"material\": 201}]}")[0]);
        result = run("enable", "cad_routersetting", 1305L);
        assertEquals(Arrays.asList("0: 产品M1已经设置了成本工艺路线，不允许重复设置。"), messages(result));
    }

    // ---------- 成本BOM设置 ----------

    @Test
    public void bomSettingSavePassesAMatchingBom() {
        DynamicObject[] settings = records("cad_bomsetting",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 202, \"auxprop\": 601, \"bom\": 1103, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 203, \"bomversion\": 701, \"bom\": 1102, \"bomtype\": 951}");
        OperationResult result = run("save", "cad_bomsetting", (Object[]) settings);
        assertTrue(messages(result).toString(), result.isSuccess());
        // Both records are saved, added to the one BOM setting already in the scenario.
        assertEquals(3, Store.all("cad_bomsetting").size());
    }

    @Test
    public void bomSettingSaveChecksTypeVersionAuxMaterialRateAndRepeats() {
        // Records 9 and 10 pass: cost type 12 does not control versions, and status C is not
        // checked. Record 8, without a cost type, yields three messages.
        OperationResult result = run("save", "cad_bomsetting", (Object[]) records("cad_bomsetting",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 201, \"bom\": 1101}",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 201, \"bom\": 1101, \"bomtype\": 952}",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 203, \"bom\": 1102, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 203, \"bomversion\": 702, \"bom\": 1102, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 202, \"bom\": 1103, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 201, \"bom\": 1103, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 201, \"bom\": 1101, \"bomtype\": 951,"
                        + " \"chargedefsubelement\": 501, \"chargestdrate\": 0.00}",
                "{\"status\": \"A\", \"costtype\": 11, \"material\": 201, \"bom\": 1101, \"bomtype\": 951}",
                "{\"status\": \"A\", \"material\": 204, \"bom\": 1101, \"bomtype\": 951}",
                // the cost type does not control versions, so M3's BOM version is not compared
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 203, \"bom\": 1102, \"bomtype\": 951}",
                // an audited setting is not checked
                "{\"status\": \"C\", \"costtype\": 11, \"material\": 201, \"bom\": 1101}"));
        assertEquals(Arrays.asList(
                "0: 请填写“BOM类型”。",
                "1: BOM类型与BOM不匹配。",
                "2: 请填写“明细信息”和“物料版本”。", "2: 物料版本与BOM的版本不匹配。",
                "3: 物料版本与BOM的版本不匹配。",
                "4: 请填写“明细信息”和“辅助属性”", "4: 辅助属性与BOM的辅助属性不匹配。",
                "5: 产品编码与BOM不匹配。",
                "6: 选择物料“费用默认子要素”后须填写“物料费用标准费率”。",
                "7: 成本类型“Standard cost”的产品“M1”已经设置了成本BOM，不允许重复设置。",
                "8: 请填写“成本类型”。", "8: 产品必须包含可生产属性。", "8: 产品编码与BOM不匹配。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void bomSettingSaveReportsAnEmptyBomOrProductInsteadOfFailingTheBatch() {
        OperationResult result = run("save", "cad_bomsetting", (Object[]) records("cad_bomsetting",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 202, \"auxprop\": 601, \"bom\": 1103, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 201, \"bomtype\": 951}",
                "{\"status\": \"A\", \"costtype\": 12, \"material\": 201}",
                "{\"status\": \"A\", \"costtype\": 12, \"bom\": 1101, \"bomtype\": 951}"));
        // A missing BOM or product becomes a message on that record, and record 0 is still saved.
        assertEquals(Arrays.asList("1: 请填写“BOM”。", "2: 请填写“BOM类型”。", "2: 请填写“BOM”。", "3: 请填写“产品”。"),
                messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    // ---------- 成本BOM引入 ----------

    @Test
    public void costBomImportRefusesRepeatedProductsAndFillsTheControlStrategy() {
        List<JSONObject> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"number\": \"BOM-P01\", \"material\": {\"number\": \"P01\"}, \"createorg\": 100,"
                + " \"copentry\": [{\"copentrymaterial\": {\"number\": \"C01\"}}, {\"copentrymaterial\": {\"number\": \"B01\"}}]}"));
        rows.add(JSON.parseObject("{\"number\": \"BOM-P02\", \"material\": {\"number\": \"P02\"}, \"createorg\": 100,"
                + " \"ctrlstrategy\": \"1\", \"copentry\": []}"));
        rows.add(JSON.parseObject("{\"number\": \"BOM-P01X\", \"material\": {\"number\": \"P01\"}, \"createorg\": 100,"
                + " \"copentry\": [{\"copentrymaterial\": {\"number\": \"C01\"}}, {\"copentrymaterial\": {\"number\": \"P01\"}}]}"));
        // Importing as "new" with rows numbered from 1, as the keys of saved and messages show.
        Importer.Result result = Importer.run("cad_costbom", JSON.parseObject("{\"importtype\": \"new\"}"), rows);

        // Only row 3 fails, because P01 is both its main product and one of its co-products.
        assertEquals("{3=[引入失败。主产品、联产品、副产品编号存在重复。]}", result.messages.toString());
        DynamicObject first = Store.load("cad_costbom", result.saved.get(1));
        assertEquals(211L, first.getLong("material.id"));
        assertEquals(2, first.getDynamicObjectCollection("copentry").size());
        // Row 1 gives no control strategy and gets "5", while row 2 keeps the "1" it gave.
        assertEquals("5", first.getString("ctrlstrategy"));
        assertEquals("1", Store.load("cad_costbom", result.saved.get(2)).getString("ctrlstrategy"));
    }

    // ---------- 卷算规则 ----------

    @Test
    public void calcRuleSavePassesACompleteRule() {
        OperationResult result = run("save", "cad_calcrule", (Object[]) records("cad_calcrule",
                "{\"number\": \"CR-1\", \"sourcebilll\": 1501, \"matrange\": \"1\", \"matcalcprop\": \"1\","
                        + " \"entryentity\": [{\"seq\": 1, \"element\": 301, \"pricelisttype\": 1601}, {\"seq\": 2}]}"));
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals(1, Store.all("cad_calcrule").size());
    }

    @Test
    public void calcRuleSaveNeedsRangeAndPropertyForBalancesAndBothColumnsPerRow() {
        // Record 0 with source 1501 needs a material range and a calc property. Record 1 with
        // source 1502 is only checked on its entry rows.
        OperationResult result = run("save", "cad_calcrule", (Object[]) records("cad_calcrule",
                "{\"sourcebilll\": 1501}",
                "{\"sourcebilll\": 1502, \"entryentity\": [{\"seq\": 1, \"pricelisttype\": 1601}, {\"seq\": 2, \"element\": 301}]}"));
        assertEquals(Arrays.asList("0: 请填写“物料范围来源”。", "0: 请填写“物料卷算属性”。",
                "1: 成本要素对应关系维护分录第1行，请填写“成本要素”。",
                "1: 成本要素对应关系维护分录第2行，请填写“价目类型”。"), messages(result));
    }

    // ---------- 检查项 ----------

    @Test
    public void checkItemSavePassesAPluginOrABusinessObjectWithFilter() {
        // Mode A names a class that extends AbstractSingleCalcCheckAction. Mode B needs a business
        // object and a filter.
        OperationResult result = run("save", "cad_checkitem", (Object[]) records("cad_checkitem",
                "{\"number\": \"CI-A\", \"checkmode\": \"A\", \"plugin\": \"" + NoOpCheckAction.class.getName() + "\"}",
                "{\"number\": \"CI-B\", \"checkmode\": \"B\", \"bizobject\": 1502, \"customfilter_tag\": \"{}\"}"));
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals(2, Store.all("cad_checkitem").size());
    }

    @Test
    public void checkItemSaveRefusesMissingOrWrongPluginsAndIncompleteModeB() {
        OperationResult result = run("save", "cad_checkitem", (Object[]) records("cad_checkitem",
                "{\"checkmode\": \"A\"}",
                "{\"checkmode\": \"A\", \"plugin\": \"x.y.NoSuch\"}",
                "{\"checkmode\": \"A\", \"plugin\": \"java.lang.String\"}",
                "{\"checkmode\": \"B\"}"));
        List<String> messages = messages(result);
        assertEquals(5, messages.size());
        assertEquals("0: 请填写“插件”。", messages.get(0));
        assertEquals("1: 您配置的插件不存在,请检查后重新输入。", messages.get(1));
        // Record 2 names an existing class that is not a check action. The text comes from the
        // ClassCastException raised when it is cast, so only its start is checked.
        assertTrue(messages.get(2), messages.get(2).startsWith("2: ") && messages.get(2).contains("cannot be cast"));
        assertEquals(Arrays.asList("3: 请填写“业务对象”。", "3: 请填写“过滤条件”。"), messages.subList(3, 5));
    }

    // ---------- 成本动因 ----------

    @Test
    public void costDriverSaveStoresFormulaIdsAndAuditStampsTheAuditor() {
        DynamicObject[] drivers = records("cad_costdriver",
                "{\"number\": \"CD_MIX\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*CD_B\"}",
                "{\"number\": \"CD_SUM\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"(CD_A+CD_B)*2\"}");
        OperationResult result = run("save", "cad_costdriver", (Object[]) drivers);
        assertTrue(messages(result).toString(), result.isSuccess());
        // Driver codes in the formula are replaced by ids from the scenario (CD_A by 101, CD_B by
        // 102), and operators and parentheses are left as they are.
        assertEquals("101*102", Store.load("cad_costdriver", drivers[0].getPkValue()).getString("formula"));
        assertEquals("(101+102)*2", Store.load("cad_costdriver", drivers[1].getPkValue()).getString("formula"));

        result = run("audit", "cad_costdriver", drivers[0].getPkValue(), drivers[1].getPkValue());
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject audited = Store.load("cad_costdriver", drivers[0].getPkValue());
        assertEquals("C", audited.getString("status"));
        // The auditor is the user id 10 set in RequestContext.
        assertEquals(10L, audited.getLong("auditor.id"));
        assertNotNull(audited.getDate("auditdate"));
        // The audit keeps the id-based formula written by the save and does not translate it
        // again.
        assertEquals("101*102", audited.getString("formula"));
    }

    @Test
    public void costDriverSaveChecksTheFormulasLevelsStatusAndNesting() {
        // Only record 8 passes. CD_D (index 7) is refused because its formula nests with a driver
        // whose name is shown in the message, and F3 refers to a CD_D in the scenario that is not
        // audited or is disabled.
        OperationResult result = run("save", "cad_costdriver", (Object[]) records("cad_costdriver",
                "{\"number\": \"F1\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A+CD_M\"}",
                "{\"number\": \"F2\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*CD_M\"}",
                "{\"number\": \"F3\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*CD_D\"}",
                "{\"number\": \"F4\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_M*2\"}",
                "{\"number\": \"F5\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*(CD_B\"}",
                "{\"number\": \"F6\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"101*NOPE\"}",
                "{\"number\": \"F7\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true}",
                "{\"id\": 107, \"number\": \"CD_D\", \"name\": \"Double rate\", \"allocclass\": \"COSTCENTER\","
                        + " \"iscomplexcd\": true, \"formula\": \"CD_C*2\"}",
                "{\"number\": \"F9\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*1.5-CD_B\"}"));
        assertEquals(Arrays.asList(
                "0: 保存失败，公式中存在不同分配层级的成本动因的加减，请修改。",
                "1: 保存失败，公式中存在物料级成本动因与成本中心级成本动因的乘除，请修改。",
                "2: 保存失败，公式中存在非审核或禁用状态的成本动因，请修改。",
                "3: 保存失败，公式运算结果层级非成本中心级或成本核算对象级，请修改。",
                "4: 保存失败，公式格式不正确，请修改。",
                "5: 保存失败，公式格式不正确，请修改。",
                "6: 保存失败，“复合成本动因”开关已打开，请填写公式或关闭开关。",
                "7: 保存失败，公式与Mixed rate存在嵌套，请修改。"), messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void costDriverSaveReplacesWholeCodesOnlyAndKeepsUnknownOnes() {
        DynamicObject[] drivers = records("cad_costdriver",
                "{\"number\": \"F1\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*CD_A1\"}",
                "{\"number\": \"F2\", \"allocclass\": \"COSTCENTER\", \"iscomplexcd\": true, \"formula\": \"CD_A*ZZ\"}");
        OperationResult result = run("save", "cad_costdriver", (Object[]) drivers);
        // ZZ is no known code, so it stays in the formula and makes F2's formula invalid.
        assertEquals(Arrays.asList("1: 保存失败，公式格式不正确，请修改。"), messages(result));
        // CD_A1 is replaced whole by its own id 110, not read as CD_A followed by 1.
        assertEquals("101*110", Store.load("cad_costdriver", drivers[0].getPkValue()).getString("formula"));
    }

    @Test
    public void costDriverSaveChecksNumberSwitchesAndTheWorkActivity() {
        // G1 is refused three times: material level with work, material level with a resource, and
        // both switches on. G3's activity 1401 already belongs to stored driver CD_W.
        OperationResult result = run("save", "cad_costdriver", (Object[]) records("cad_costdriver",
                "{\"number\": \"1CD\", \"allocclass\": \"COSTCENTER\"}",
                "{\"number\": \"CD_A\", \"allocclass\": \"COSTCENTER\"}",
                "{\"number\": \"G1\", \"allocclass\": \"MATERIAL\", \"isrelatedwork\": true, \"islinkresource\": true}",
                "{\"number\": \"G2\", \"allocclass\": \"COSTOBJECT\", \"isrelatedwork\": true, \"workactivity\": 1402}",
                "{\"number\": \"G3\", \"allocclass\": \"COSTCENTER\", \"isrelatedwork\": true, \"workactivity\": 1401}",
                "{\"number\": \"G4\", \"allocclass\": \"COSTCENTER\", \"isrelatedwork\": true, \"workactivity\": 1402}",
                "{\"number\": \"G5\", \"allocclass\": \"COSTCENTER\", \"isrelatedwork\": true, \"workactivity\": 1402}"));
        assertEquals(Arrays.asList(
                "0: 保存失败，成本动因编码不允许以数字开头，请修改编码。",
                "1: 保存失败，“编号”已存在，请修改。",
                "2: 保存失败，物料层级的成本动因不能关联作业，请修改。",
                "2: 保存失败，物料层级的成本动因不能关联资源，请修改。",
                "2: 保存失败，关联作业、关联资源、复合成本动因三个开关互斥，不能同时打开多个，请修改。",
                "3: 保存失败，成本核算对象层级的成本动因不能关联作业，请修改。",
                "4: 保存失败，工作活动已被成本动因“CD_W”关联，一个工作活动只能关联一个成本动因，请修改。",
                "6: 保存失败，工作活动已被成本动因“G4”关联，一个工作活动只能关联一个成本动因，请修改。"), messages(result));
        // G4 is the one success. G5 names the same activity 1402 in the same batch and is refused
        // with G4 as the owner, so the earlier record of a batch claims the activity.
        assertEquals(1, result.getSuccessPkIds().size());
    }
}
