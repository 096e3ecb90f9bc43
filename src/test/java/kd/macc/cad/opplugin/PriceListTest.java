/*
 * Tests the save, audit and import operations on resource rates, resource outsourcing prices,
 * purchase prices and calculated purchase prices, running each against the in-memory Store. setUp
 * seeds the same base records before every test. Each test builds records from the RATE, OUT and
 * PUR JSON templates, changing single values by string replace, and runs an operation through
 * OpTestSupport.run. It then checks the OperationResult and the stored rows. Where a batch fails,
 * the expected text lists one message per problem, joined by newlines, in the order the records
 * were passed.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.importRows;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.run;
import static kd.macc.cad.opplugin.OpTestSupport.store;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 价目表: 标准资源费率、资源外协价、物料标准价目表的保存、审核和引入, 采购价设置保存
 */
public class PriceListTest {

    @Before
    public void setUp() {
        // Clearing first keeps records saved or audited by an earlier test from turning into
        // duplicates or dimension conflicts in the next one.
        Store.clear();
        // The second argument is 100, the id of the only seeded org; cal_bd_costtypeorg and
        // cad_matdefsubelement below are both keyed to that org.
        RequestContext.set(10L, 100L);
        // Cost type 10 (type "1") is accepted by the saves, while cost type 11 (type "0") is the
        // one the tests expect to be refused. The element details map sub-element 501 to element
        // 301 and 502 to 302. Material 9002 uses an auxiliary property with flex key f1 that
        // affects price, and flex value 651 only holds key f2. Router 7001 has a single process
        // entry with parent 10 and operation number 20.
        Runner.load(JSON.parseObject("{"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG1\"}],"
                + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"priceprecision\": 2}],"
                + "\"cad_costtype\": [{\"id\": 10, \"number\": \"CT01\", \"type\": \"1\", \"currency\": 1},"
                + "  {\"id\": 11, \"number\": \"CT00\", \"type\": \"0\", \"currency\": 1}],"
                + "\"cal_bd_costtypeorg\": [{\"costtype\": 10, \"calorg\": 100}],"
                + "\"bd_measureunits\": [{\"id\": 8, \"number\": \"h\"}, {\"id\": 11, \"number\": \"pcs\"}],"
                + "\"cad_element\": [{\"id\": 301, \"number\": \"E01\"}, {\"id\": 302, \"number\": \"E02\"},"
                + "  {\"id\": 309, \"number\": \"E09\"}],"
                + "\"cad_subelement\": [{\"id\": 501, \"number\": \"SE01\", \"type\": \"001\"},"
                + "  {\"id\": 502, \"number\": \"SE02\", \"type\": \"002\", \"supmaterielcount\": true}],"
                + "\"cad_elementdetail\": [{\"element\": 301, \"subelement\": 501}, {\"element\": 302, \"subelement\": 502}],"
                + "\"bd_auxproperty\": [{\"id\": 601, \"flexfield\": \"f1\"}],"
                + "\"bd_flexauxprop\": [{\"id\": 651, \"value\": \"{\\\"f2\\\":7}\"}],"
                + "\"bd_material\": [{\"id\": 9001, \"number\": \"M001\"}, {\"id\": 9002, \"number\": \"M002\","
                + "  \"isuseauxpty\": true, \"auxptyentry\": [{\"auxpty\": 601, \"isaffectprice\": true}]}],"
                + "\"cad_matdefsubelement\": [{\"org\": 100, \"material\": 9001, \"subelement\": 501, \"enable\": \"1\"}],"
                + "\"cad_resource\": [{\"id\": 701, \"number\": \"RES1\"}],"
                + "\"mpdm_workcenter\": [{\"id\": 801, \"number\": \"WC1\"}],"
                + "\"mpdm_workprocedure\": [{\"id\": 800, \"number\": \"OP1\"}],"
                + "\"mpdm_workstation\": [{\"id\": 900, \"number\": \"WS1\"}],"
                + "\"cad_router\": [{\"id\": 7001, \"number\": \"R1\", \"sourceid\": 7000, \"processentry\":"
                + "  [{\"parent\": \"10\", \"operationno\": \"20\", \"operation\": 800, \"operationdesc\": \"cut\","
                + "  \"workstation\": 900}]}]}"));
    }

    /**
     * Calc basis 002 with unit 11 (pcs) is the valid combination, and 002 is the basis under which
     * the save zeroes the quantities. The effect date carries a time of day so the save can be
     * seen dropping it.
     */
    private static final String RATE = "{\"number\": \"RR1\", \"costtype\": 10, \"workcenter\": 801, \"resource\": 701,"
            + " \"subelement\": 501, \"calcbasis\": \"002\", \"resourceunit\": 11, \"amount\": 50,"
            + " \"effectdate\": \"2024-04-30 20:00:00\", \"entryentity\": [{\"seq\": 1, \"attaamt\": 5, \"attaqty\": 3}]}";

    /**
     * The processseq "10" and operationno "20" are the values that pick out router 7001's only
     * process entry. Calc basis 001 is the basis under which the save zeroes the amounts.
     */
    private static final String OUT = "{\"number\": \"RO1\", \"costtype\": 10, \"resource\": 701, \"material\": 9001,"
            + " \"subelement\": 502, \"calcbasis\": \"001\", \"resourceunit\": 8, \"amount\": 40, \"qty\": 2,"
            + " \"srcroute\": \"cad_router\", \"route\": 7001, \"processseq\": \"10\", \"operationno\": \"20\","
            + " \"entryentity\": [{\"seq\": 1, \"attaqty\": 2, \"attaamt\": 9}]}";

    /**
     * Row 1 holds sub-element 501 with a price that has three decimals, so the currency's
     * priceprecision of 2 can be seen rounding it. Row 2 holds 502, whose sub-element sets
     * supmaterielcount, with rate 20 and price 2.00. The test at 194 shows that 2.50 is refused
     * for that row.
     */
    private static final String PUR = "{\"billno\": \"PP001\", \"costtype\": 10, \"material\": 9001, \"amount\": 12,"
            + " \"effectdate\": \"2024-05-01\", \"entryentity\": [{\"subelement\": 501, \"price\": 10.004, \"rate\": 5},"
            + " {\"subelement\": 502, \"rate\": 20, \"price\": 2.00}]}";

    @Test
    public void saveResourceRateFillsCurrencyElementAndManualRule() {
        // The record only exists in memory here; the save is what fills the derived fields checked
        // below.
        DynamicObject rate = record("cad_resourcerate", RATE);
        OperationResult result = run("save", "cad_resourcerate", rate);
        assertTrue(messages(result), result.isSuccess());

        DynamicObject saved = Store.load("cad_resourcerate", rate.getPkValue());
        // Currency 1 comes from cost type 10, and element 301 comes from the element detail row
        // that pairs it with sub-element 501.
        assertEquals(1L, saved.getLong("currency.id"));
        assertEquals(301L, saved.getLong("element.id"));
        assertEquals(1003L, saved.getLong("pricerule.id"));
        // Only the date part of the effect date is kept, so the stored value equals the bare date.
        assertEquals(DynamicObject.toDate("2024-04-30"), saved.getDate("effectdate"));
        // With calc basis 002 the header qty and each entry's attaqty are zeroed, even though the
        // template gives attaqty 3.
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("qty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("attaqty")));
    }

    @Test
    public void resourceRateRulesOnBasisUnitAmountAndCostType() {
        // Basis 001 measures resource hours, and unit 11 (pcs) is not an hour, minute or second
        // unit.
        DynamicObject hourInPieces = record("cad_resourcerate", RATE.replace("\"002\"", "\"001\""));
        // Replacing "50" with "0" clears the header amount, and the second replace clears the
        // extra-cost amount on row 1. That record therefore gives two messages.
        DynamicObject noAmount = record("cad_resourcerate", RATE.replace("50", "0").replace("\"attaamt\": 5", "\"attaamt\": 0"));
        DynamicObject calculating = record("cad_resourcerate", RATE.replace("\"costtype\": 10", "\"costtype\": 11"));
        // Three records produce four messages: one each for the unit and the cost type, and two
        // for the missing amounts.
        OperationResult result = run("save", "cad_resourcerate", hourInPieces, noAmount, calculating);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("计算依据为资源工时，资源单位必须为“时/分/秒”，请修改。\n"
                + "请填写单据头的 “金额”。\n"
                + "请填写 “附加制造费用.金额” 第1行。\n"
                + "不能手工新增。", messages(result));
        // No record of the batch is stored, so one record failing does not let the others through
        // in part.
        assertTrue(Store.all("cad_resourcerate").isEmpty());
    }

    @Test
    public void saveResourceOutTakesOperationFromTheRoute() {
        DynamicObject out = record("cad_resourceout", OUT);
        OperationResult result = run("save", "cad_resourceout", out);
        assertTrue(messages(result), result.isSuccess());

        DynamicObject saved = Store.load("cad_resourceout", out.getPkValue());
        // The operation, workstation and description are copied from the router's process entry
        // whose parent and operation number equal processseq 10 and operationno 20.
        assertEquals(800L, saved.getLong("operation.id"));
        assertEquals(900L, saved.getLong("workstation.id"));
        assertEquals("cut", saved.getString("operationdesc"));
        // pdmrouteid takes the router's sourceid of 7000, not its own id of 7001.
        assertEquals(7000L, saved.getLong("pdmrouteid"));
        assertEquals(1002L, saved.getLong("pricerule.id"));
        assertEquals(302L, saved.getLong("element.id"));
        assertEquals(1L, saved.getLong("currency.id"));
        // Under calc basis 001 the header amount and each entry's attaamt are zeroed, which is the
        // reverse of the resource rate's basis 002, where the quantities are cleared.
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("amount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("attaamt")));
    }

    @Test
    public void resourceOutRulesOnSequenceRouteAndAuxProperty() {
        // Only processseq is the quoted "10", so only it changes. 12345 has five digits, one more
        // than the four allowed.
        DynamicObject badSeq = record("cad_resourceout", OUT.replace("\"10\"", "\"12345\""));
        // No process entry of router 7001 has operation number 30, so nothing can be copied.
        DynamicObject noRoute = record("cad_resourceout", OUT.replace("\"20\"", "\"30\""));
        // Material 9002 uses an auxiliary property that affects price, so leaving auxpty empty is
        // refused.
        DynamicObject noAux = record("cad_resourceout", OUT.replace("9001", "9002"));
        // Flex value 651 only holds key f2, not the material's f1, so it counts as missing rather
        // than mismatched and gives the same message.
        DynamicObject wrongAux = record("cad_resourceout", OUT.replace("9001", "9002").replace("\"qty\"", "\"auxpty\": 651, \"qty\""));
        OperationResult result = run("save", "cad_resourceout", badSeq, noRoute, noAux, wrongAux);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("序列号【12345】不合法，请输入4位或4位以内的正整数。\n"
                + "未能按照工艺路线编码+序列号+工序号维度获取到工序编码/工序说明/工位相关信息。请检查数据是否正确。\n"
                + "辅助属性未填写。\n"
                + "辅助属性未填写。", messages(result));
    }

    @Test
    public void resourceOutAndPurPriceNeedTheWholeAuxPropertyKeyNotOneItPrefixes() {
        // Key f10 begins with the material's flex key f1. The test shows that a key only starting
        // with f1 does not satisfy the requirement.
        store("bd_flexauxprop", "{\"id\": 652, \"value\": \"{\\\"f10\\\":7}\"}");
        DynamicObject prefixOnly = record("cad_resourceout", OUT.replace("9001", "9002").replace("\"qty\"", "\"auxpty\": 652, \"qty\""));
        OperationResult result = run("save", "cad_resourceout", prefixOnly);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("辅助属性未填写。", messages(result));
        // The purchase price save applies the same whole-key rule to the same flex value.
        assertFalse(run("save", "cad_purprices", record("cad_purprices",
                PUR.replace("9001", "9002").replace("\"amount\"", "\"auxpty\": 652, \"amount\""))).isSuccess());
    }

    @Test
    public void auxPropertyInfoMatchesWholeFlexKeysAndTakesAnEmptyObject() {
        // Two properties whose flex keys differ only by a trailing 0, so any prefix match would
        // wrongly pick Color.
        store("bd_auxproperty", "{\"id\": 611, \"name\": \"Color\", \"flexfield\": \"f1\", \"valuetype\": 3}");
        store("bd_auxproperty", "{\"id\": 612, \"name\": \"Size\", \"flexfield\": \"f10\", \"valuetype\": 3}");
        Set<Long> ids = new HashSet<>(Arrays.asList(611L, 612L));

        // Only Size has its flex key f10 present in the value. The result is name, colon, then the
        // value written as JSON, hence the quotes around XL.
        assertEquals("Size:\"XL\"", CommonOp.getAuptyInfo(ids, "{\"f10\":\"XL\"}"));
        // An empty flex object matches no property and yields an empty string rather than null.
        assertEquals("", CommonOp.getAuptyInfo(ids, "{}"));
    }

    @Test
    public void savePurPriceRoundsPricesAndFillsKeyElementCurrencyAndAmount() {
        DynamicObject pur = record("cad_purprices", PUR);
        OperationResult result = run("save", "cad_purprices", pur);
        assertTrue(messages(result), result.isSuccess());

        DynamicObject saved = Store.load("cad_purprices", pur.getPkValue());
        // The price rule id 1001 is filled by the save, as 1003 and 1002 are for the rate and
        // outsourcing records.
        assertEquals(1001L, saved.getLong("pricerule.id"));
        assertEquals(1L, saved.getLong("currency.id"));
        assertEquals(new BigDecimal("12.00"), saved.getBigDecimal("amount"));
        assertTrue(saved.getBoolean("istoupdate"));
        // The key starts with material 9001, followed by zero for each empty dimension and an
        // empty trailing lot. Compare "…_L1" at 259, where a lot is set.
        assertEquals("9001_0_0_0_0_0_", saved.getString("keycol"));
        // The key record created by the save is the one the bill links to through keycolid.
        assertEquals(Store.all("cad_keycol").get(0).getPkValue(), saved.get("keycolid_id"));
        DynamicObject first = saved.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject second = saved.getDynamicObjectCollection("entryentity").get(1);
        // The price is rounded to 10.00 by currency 1's priceprecision of 2.
        assertEquals(new BigDecimal("10.00"), first.getBigDecimal("price"));
        // The rate on row 1 (sub-element 501) is cleared to zero, while row 2 (502) keeps its 20.
        assertEquals(0, BigDecimal.ZERO.compareTo(first.getBigDecimal("rate")));
        assertEquals(301L, first.getLong("element.id"));
        assertEquals(302L, second.getLong("element.id"));
        assertEquals(0, new BigDecimal("20").compareTo(second.getBigDecimal("rate")));
    }

    @Test
    public void purPriceRulesOnBillNoCostTypeEntriesAndRates() {
        // Stores PP001 first, so that the reused bill number in the next batch is refused.
        assertTrue(run("save", "cad_purprices", record("cad_purprices", PUR)).isSuccess());
        DynamicObject sameBillNo = record("cad_purprices", PUR);
        DynamicObject calculating = record("cad_purprices", PUR.replace("PP001", "PP002").replace("\"costtype\": 10", "\"costtype\": 11"));
        // Row 2 then repeats sub-element 501 and so its element 301, which the save reports
        // against row 2.
        DynamicObject repeated = record("cad_purprices", PUR.replace("PP001", "PP003").replace("\"subelement\": 502", "\"subelement\": 501"));
        // Only row 2's price changes. 2.50 is refused for rate 20, while 2.00 passes at 166.
        DynamicObject wrongRate = record("cad_purprices", PUR.replace("PP001", "PP004").replace("2.00", "2.50"));
        // A bill without entry rows is refused rather than saved empty.
        DynamicObject noEntries = record("cad_purprices", "{\"billno\": \"PP005\", \"costtype\": 10, \"material\": 9001}");
        OperationResult result = run("save", "cad_purprices", sameBillNo, calculating, repeated, wrongRate, noEntries);

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(String.join("\n",
                String.format("\u5df2\u5b58\u5728\u5355\u636e\u7f16\u53f7%s\u3002", "PP001"),
                "\u4e0d\u652f\u6301\u6210\u672c\u7c7b\u578b\u4e3a\u201c\u6838\u7b97\u6210\u672c\u201d\u7684\u5f15\u5165\u3002",
                String.format("\u5206\u5f55\u7b2c%s\u884c\u6210\u672c\u8981\u7d20\u4e0e\u6210\u672c\u5b50\u8981\u7d20\u91cd\u590d\u3002", 2),
                String.format("\u5206\u5f55\u7b2c%s\u884c\u4e0d\u7b49\u4e8e\u7269\u6599\u5b50\u8981\u7d20*\u6bd4\u7387\u3002", 2),
                "\u7269\u6599\u5bf9\u5e94\u6210\u672c\u5b50\u8981\u7d20\u4fe1\u606f\u7684\u5206\u5f55\u4e3a\u7a7a\uff0c\u8bf7\u5b8c\u5584\u8be5\u5206\u5f55\u7684\u6570\u636e\u540e\u518d\u8bd5\u3002"),
                messages(result));
        // Only the PP001 stored before the batch remains; none of the five failing records was
        // saved.
        assertEquals(1, Store.all("cad_purprices").size());
    }

    @Test
    public void auditResourceRatesRefusesDuplicateDimensions() {
        Object first = store("cad_resourcerate", RATE);
        // Dropping the work center gives a different dimension combination, so this record does
        // not clash with the first.
        Object other = store("cad_resourcerate", RATE.replace("\"workcenter\": 801,", ""));
        // Differs from the first only in number, so it has the same dimensions.
        Object twin = store("cad_resourcerate", RATE.replace("RR1", "RR2"));
        OperationResult result = run("audit", "cad_resourcerate", first, other, twin);

        // The first and other records are audited. The twin is refused because it matches a record
        // in the same batch.
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("C", Store.get("cad_resourcerate", first).getString("billstatus"));
        assertEquals("C", Store.get("cad_resourcerate", other).getString("billstatus"));
        assertEquals("相同维度的组合不允许同时审核。", messages(result));

        // Audited alone, the twin now clashes with the first record, which is already audited, and
        // gets the second message. Its billstatus stays empty.
        result = run("audit", "cad_resourcerate", twin);
        assertEquals("当前维度组合已经存在已审核的价目表，不允许重复审核。", messages(result));
        assertEquals("", Store.get("cad_resourcerate", twin).getString("billstatus"));
    }

    @Test
    public void auditPurPriceLeavesOtherPriceRulesOpenEnded() {
        // Extra JSON fields inserted before "amount", giving the new bill price rule 1001 and an
        // open-ended expiry.
        String expDate = "\"expdate\": \"2999-12-31\", \"pricerule\": 1001";
        // An audited record of another price rule (1009) for the same material, cost type and
        // sub-elements.
        Object otherRule = store("cad_purprices", PUR.replace("\"amount\"", "\"billstatus\": \"C\", \"pricerule\": 1009,"
                + " \"expdate\": \"2999-12-31\", \"amount\""));
        Object pur = store("cad_purprices", PUR.replace("PP001", "PP002").replace("\"amount\"", expDate + ", \"amount\""));
        OperationResult result = run("audit", "cad_purprices", pur);

        assertTrue(messages(result), result.isSuccess());
        assertEquals("C", Store.get("cad_purprices", pur).getString("billstatus"));
        // Auditing a 1001 bill leaves the 1009 record's expiry at the default date, so the closing
        // of older records is limited to the same price rule.
        assertEquals(DateUtils.getDeFaultExpDate(), Store.get("cad_purprices", otherRule).getDate("expdate"));
    }

    @Test
    public void auditPurPriceEndsTheOpenEndedRecordOfTheSameDimensions() {
        String open = "\"billstatus\": \"C\", \"pricerule\": 1001, \"expdate\": \"2999-12-31\", \"amount\"";
        // An audited, open-ended record with the same dimensions and rule, effective before the
        // new bill.
        Object older = store("cad_purprices", PUR.replace("2024-05-01", "2024-01-01").replace("\"amount\"", open));
        // The new bill has status B and a later effect date; its billstatus must change to C on
        // audit.
        Object pur = store("cad_purprices", PUR.replace("PP001", "PP002").replace("2024-05-01", "2024-07-01")
                .replace("\"amount\"", open.replace("\"C\"", "\"B\"")));
        OperationResult result = run("audit", "cad_purprices", pur);

        assertTrue(messages(result), result.isSuccess());
        // The older record's expiry is set to the new bill's effect date, so the two periods meet
        // without a gap.
        assertEquals(DynamicObject.toDate("2024-07-01"), Store.get("cad_purprices", older).getDate("expdate"));
    }

    @Test
    public void saveCalcPurPriceComputesTheKeyOnce() {
        DynamicObject price = record("cad_calcpurprice", "{\"number\": \"CP1\", \"material\": 9001, \"lot\": \"L1\"}");
        // The first save creates the key and its cad_keycol record.
        assertTrue(run("save", "cad_calcpurprice", price).isSuccess());
        DynamicObject again = Store.load("cad_calcpurprice", price.getPkValue());
        // Saving the loaded record again must reuse the existing key rather than create a second
        // key record.
        assertTrue(run("save", "cad_calcpurprice", again).isSuccess());

        DynamicObject saved = Store.load("cad_calcpurprice", price.getPkValue());
        assertEquals("9001_0_0_0_0_0_L1", saved.getString("keycol"));
        // A single key record after two saves shows the key was computed only once.
        assertEquals(1, Store.all("cad_keycol").size());
        assertEquals(Store.all("cad_keycol").get(0).getPkValue(), saved.get("keycolid_id"));
    }

    @Test
    public void importPurPriceFillsTheMaterialsDefaultSubElement() {
        // Rows are numbered from 1 in result.saved and result.messages, and only rows that saved
        // appear in saved.
        Importer.Result result = importRows("cad_purprices",
                "{\"billno\": \"PP001\", \"material\": {\"number\": \"M001\"}, \"costtype\": {\"number\": \"CT01\"},"
                + " \"amount\": 10, \"entryentity\": [{\"price\": 10}]}",
                "{\"billno\": \"PP002\", \"material\": {\"number\": \"M002\"}, \"costtype\": {\"number\": \"CT01\"},"
                + " \"amount\": 10, \"entryentity\": [{\"price\": 10}]}");

        assertEquals(1, result.saved.size());
        DynamicObject saved = Store.load("cad_purprices", result.saved.get(1));
        DynamicObject entry = saved.getDynamicObjectCollection("entryentity").get(0);
        // Row 1's empty entry gets sub-element 501, taken from the cad_matdefsubelement record for
        // org 100 and material 9001, and element 301 from its element detail.
        assertEquals(501L, entry.getLong("subelement.id"));
        assertEquals(301L, entry.getLong("element.id"));
        // M002 has no default sub element: its entry stays as it was, and the save decides
        assertEquals("[\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002]", String.valueOf(result.messages.get(2)));
    }

    @Test
    public void importPurPriceFillsTheRowsOfTheNextCostTypeAfterOneWithoutOrg() {
        // Cost type 9 has no cal_bd_costtypeorg row, unlike cost type 10.
        store("cad_costtype", "{\"id\": 9, \"number\": \"CT09\", \"type\": \"1\", \"currency\": 1}");
        String row = "{\"billno\": \"PP001\", \"material\": {\"number\": \"M001\"}, \"costtype\": {\"number\": \"CT09\"},"
                + " \"amount\": 10, \"entryentity\": [{\"price\": 10}]}";
        Importer.Result result = importRows("cad_purprices", row, row.replace("PP001", "PP002").replace("CT09", "CT01"));

        // Row 2, using CT01, still gets its default sub-element and element even though row 1
        // names a cost type with no org.
        DynamicObject entry = Store.load("cad_purprices", result.saved.get(2)).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(501L, entry.getLong("subelement.id"));
        assertEquals(301L, entry.getLong("element.id"));
    }

    @Test
    public void importResourceRowNamesTheEntryRowByItsPlace() {
        Importer.Result result = importRows("cad_resourcerate", "{\"number\": \"RR1\", \"costtype\": {\"number\": \"CT01\"},"
                + " \"resource\": {\"number\": \"RES1\"}, \"subelement\": {\"number\": \"SE01\"}, \"calcbasis\": \"002\","
                + " \"resourceunit\": {\"number\": \"pcs\"}, \"amount\": 50, \"entryentity\": [{\"attaamt\": 5}, {}]}");

        // The second entry has no seq in the import, yet the message calls it row 2, so the row
        // number comes from the entry's position.
        assertEquals("[请填写 “附加制造费用.金额” 第2行。]", String.valueOf(result.messages.get(1)));
    }

    @Test
    public void importResourceRowsFillsElementsAndRejectsMismatches() {
        String row = "{\"number\": \"RR1\", \"costtype\": {\"number\": \"CT01\"}, \"resource\": {\"number\": \"RES1\"},"
                + " \"subelement\": {\"number\": \"SE01\"}, \"calcbasis\": \"002\", \"resourceunit\": {\"number\": \"pcs\"},"
                + " \"amount\": 50, \"entryentity\": [{\"seq\": 1, \"attasubelement\": {\"number\": \"SE02\"}, \"attaamt\": 5}]}";
        // Row 2 adds a header element E09, which has no element detail for SE01. Row 3 adds an
        // entry element E01, which is not paired with SE02.
        Importer.Result result = importRows("cad_resourcerate", row,
                row.replace("RR1", "RR2").replace("\"subelement\"", "\"element\": {\"number\": \"E09\"}, \"subelement\""),
                row.replace("RR1", "RR3").replace("\"attasubelement\"", "\"attaelement\": {\"number\": \"E01\"}, \"attasubelement\""));

        assertEquals(1, result.saved.size());
        DynamicObject saved = Store.load("cad_resourcerate", result.saved.get(1));
        // Row 1 gets element 301 from SE01 and attaelement 302 from SE02, neither of which was
        // given in the import.
        assertEquals(301L, saved.getLong("element.id"));
        assertEquals(302L, saved.getDynamicObjectCollection("entryentity").get(0).getLong("attaelement.id"));
        assertEquals("[\u5355\u636e\u5934\u8981\u7d20\u4e0e\u5b50\u8981\u7d20\u4e0d\u5339\u914d\u3002]", result.messages.get(2).toString());
        assertEquals("[\u5355\u636e\u4f53\u8981\u7d20\u4e0e\u5b50\u8981\u7d20\u4e0d\u5339\u914d\u3002]", result.messages.get(3).toString());
        // The failed row 2 is present in saved with a null value, while row 3 has no entry at all.
        assertNull(result.saved.get(2));
        assertFalse(result.saved.containsKey(3));
        // The saved import row also has its currency filled, as the plain save does at 88.
        assertNotNull(saved.get("currency"));
    }
}
