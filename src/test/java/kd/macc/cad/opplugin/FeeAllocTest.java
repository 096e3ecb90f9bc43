/*
 * Runs confirm and op_unconfirm through OpTestSupport.run on basic, non-production, plan
 * non-production and in-cost-center fee allocation bills, then reads stored records for status,
 * auditor and downstream deletions. setUp loads one fixture for every test. It has books 1 and 2,
 * both in current period 2, and factories 201 and 202 mapped to cost centers 311 and 312, with 202
 * closed. It also has a plan scheme closed for period 1, and bills in each allocation state. The
 * tests check the successful transitions first and then each refusal, asserting that refused bills
 * and their downstream records stay as they were.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 费用分配单确认/反确认：基本生产、非生产、成本中心内分配
 */
public class FeeAllocTest {

    @Before
    public void setUp() {
        Store.clear();
        RequestContext.set(10L, 100L);
        // Shared fields of an allocated, unconfirmed bill in book 1, period 2 with a blank voucher
        // number. Bills that append 'period': 1 or another status after it expect the later key to
        // count.
        String bill = "'costaccount': 1, 'period': 2, 'appnum': 'sca', 'vouchernum': ' ', 'billstatus': 'A', 'allocstatus': '1'";
        // Fields of bills in org 200 and multi-factory book 2; they carry no status, and the
        // non-production bills add allocation status 2.
        String mfBill = "'org': 200, 'costaccount': 2, 'period': 2, 'appnum': 'sca', 'vouchernum': ' '";
        // Factory 201 maps to cost center 311 and 202 to 312, and only 202 is closed in book 2,
        // period 2. Plan scheme 501 is closed for period 1 and open for period 2. BA-03 and CO-03
        // are confirmed eca bills, and carry bill 3001 comes from CO-03.
        Runner.load(JSON.parseObject("{"
                + "'bos_user': [{'id': 10, 'number': 'U10'}],"
                + "'bos_org': [{'id': 100, 'number': 'ORG1'}, {'id': 200, 'number': 'ORG2'},"
                + "  {'id': 201, 'number': 'F1', 'name': '工厂一'}, {'id': 202, 'number': 'F2', 'name': '工厂二'}],"
                + "'bd_periodtype': [{'id': 1, 'number': 'PT'}],"
                + "'bd_period': [{'id': 1, 'number': '202403', 'periodtype': 1, 'begindate': '2024-03-01', 'enddate': '2024-03-31'},"
                + "  {'id': 2, 'number': '202404', 'periodtype': 1, 'begindate': '2024-04-01', 'enddate': '2024-04-30'}],"
                + "'cal_bd_costaccount': [{'id': 1, 'number': 'CA1', 'calorg': 100},"
                + "  {'id': 2, 'number': 'CA2', 'calorg': 200, 'enablemulfactory': true}],"
                + "'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 1, 'currentperiod': 2}]},"
                + "  {'org': 200, 'entry': [{'costaccount': 2, 'currentperiod': 2}]}],"
                + "'bos_costcenter': [{'id': 311, 'number': 'CC1'}, {'id': 312, 'number': 'CC2'}],"
                + "'cad_manuorgcenter': [{'org': 200, 'manuorg': 201, 'costcenter': 311, 'appnum': 'sca'},"
                + "  {'org': 200, 'manuorg': 202, 'costcenter': 312, 'appnum': 'sca'}],"
                + "'cal_closeaccount': [{'org': 200, 'manuorg': 202, 'costaccount': 2, 'period': 2, 'isclose': true}],"
                + "'cad_planscheme': [{'id': 501, 'number': 'PS1', 'name': '方案一', 'entryentity': ["
                + "  {'startperiod': 1, 'endperiod': 1, 'enabled': '1', 'close': '1'},"
                + "  {'startperiod': 2, 'endperiod': 2, 'enabled': '1', 'close': '0'}]}],"
                + "'cad_basicalloc': [{'id': 1001, 'billno': 'BA-01', 'org': 100, " + bill + "},"
                + "  {'id': 1002, 'billno': 'BA-02', 'org': 100, " + bill + ", 'period': 1},"
                + "  {'id': 1003, 'billno': 'BA-03', 'org': 100, " + bill + ", 'appnum': 'eca', 'allocstatus': '2', 'billstatus': 'C'},"
                + "  {'id': 1101, 'billno': 'BA-11', 'costcenter': 311, " + mfBill + "},"
                + "  {'id': 1102, 'billno': 'BA-12', 'costcenter': 312, " + mfBill + "}],"
                + "'cad_auxprodalloc': [{'id': 1201, 'billno': 'AX-01', 'costcenter': 311, " + mfBill + "}],"
                + "'cad_nonprodalloc': [{'id': 4001, 'billno': 'NP-01', 'manuorg': 201, " + mfBill + ", 'allocstatus': '2'},"
                + "  {'id': 4002, 'billno': 'NP-02', 'manuorg': 202, " + mfBill + ", 'allocstatus': '2'}],"
                + "'cad_plannonprodalloc': [{'id': 4101, 'billno': 'PNP-01', 'org': 100, 'planscheme': 501, " + bill + "},"
                + "  {'id': 4102, 'billno': 'PNP-02', 'org': 100, 'planscheme': 501, " + bill + ", 'period': 1}],"
                + "'cad_mfgfeeallocco': [{'id': 2001, 'billno': 'CO-01', 'org': 100, " + bill + ","
                + "    'entryentity': [{'amount': 60}, {'amount': 40}]},"
                + "  {'id': 2002, 'billno': 'CO-02', 'org': 100, " + bill + ", 'appnum': 'eca', 'entryentity': [{'amount': 80}]},"
                + "  {'id': 2003, 'billno': 'CO-03', 'org': 100, " + bill + ", 'appnum': 'eca', 'allocstatus': '2',"
                + "    'billstatus': 'C', 'entryentity': [{'amount': 30}]},"
                + "  {'id': 2004, 'billno': 'CO-04', 'org': 100, " + bill + ", 'appnum': 'aca'}],"
                + "'eca_costcarrybill': [{'id': 3001, 'srcbillid': 2003, 'billtype': 'cad_mfgfeeallocco', 'vouchernum': ' '}]}"));
    }

    /**
     * Returns every carry bill whose srcbillid equals the given id; an empty list means none was
     * pushed for that bill.
     */
    private static List<DynamicObject> carryBillsOf(long srcBillId) {
        return Store.all("eca_costcarrybill").stream().filter(c -> c.getLong("srcbillid") == srcBillId)
                .collect(Collectors.toList());
    }

    @Test
    public void basicConfirmMarksBillConfirmedAndAudited() {
        // BA-01 is allocated (status 1) in period 2, the current period of book 1.
        OperationResult result = run("confirm", "cad_basicalloc", 1001L);
        assertEquals("", messages(result));
        DynamicObject bill = Store.get("cad_basicalloc", 1001L);
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));
        // The auditor is user 10, the first id given to the request context.
        assertEquals(10L, bill.getLong("auditor_id"));
        assertNotNull(bill.getDate("auditdate"));
    }

    @Test
    public void basicUnconfirmRevertsAndDeletesDownstreamAllocationAndCarryBills() {
        // BA-03 is confirmed (2, C) and belongs to app eca.
        OperationResult result = run("op_unconfirm", "cad_basicalloc", 1003L);
        assertEquals("", messages(result));
        DynamicObject bill = Store.get("cad_basicalloc", 1003L);
        assertEquals("1", bill.getString("allocstatus"));
        assertEquals("A", bill.getString("billstatus"));
        // the eca in-cost-center bills of the group go, with their carry bill; other apps' stay
        assertNull(Store.get("cad_mfgfeeallocco", 2002L));
        assertNull(Store.get("cad_mfgfeeallocco", 2003L));
        assertNull(Store.get("eca_costcarrybill", 3001L));
        assertNotNull(Store.get("cad_mfgfeeallocco", 2001L));
        assertNotNull(Store.get("cad_mfgfeeallocco", 2004L));
    }

    @Test
    public void nonProdConfirmOfPlanBillInOpenPlanPeriod() {
        // PNP-01 is in period 2, which plan scheme 501 leaves open.
        OperationResult result = run("confirm", "cad_plannonprodalloc", 4101L);
        assertEquals("", messages(result));
        DynamicObject bill = Store.get("cad_plannonprodalloc", 4101L);
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(10L, bill.getLong("auditor_id"));
    }

    @Test
    public void nonProdUnconfirmDeletesDownstreamBillsOfItsFactoryOnly() {
        // NP-01 is for factory 201, mapped to cost center 311.
        OperationResult result = run("op_unconfirm", "cad_nonprodalloc", 4001L);
        assertEquals("", messages(result));
        DynamicObject bill = Store.get("cad_nonprodalloc", 4001L);
        assertEquals("1", bill.getString("allocstatus"));
        assertEquals("A", bill.getString("billstatus"));
        // Unconfirm records user 10 as modifier.
        assertEquals(10L, bill.getLong("modifier_id"));
        // Downstream bills of cost center 311 go, in both basic and auxiliary allocation; BA-12 of
        // cost center 312 belongs to factory 202 and remains.
        assertNull(Store.get("cad_basicalloc", 1101L));
        assertNull(Store.get("cad_auxprodalloc", 1201L));
        assertNotNull(Store.get("cad_basicalloc", 1102L));
    }

    @Test
    public void innerCsConfirmPushesCarryBillForEcaBillsOnly() {
        // CO-01 is an sca bill with two entries and CO-02 an eca bill with one.
        OperationResult result = run("confirm", "cad_mfgfeeallocco", 2001L, 2002L);
        assertEquals("", messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("2", Store.get("cad_mfgfeeallocco", 2001L).getString("allocstatus"));
        assertEquals("C", Store.get("cad_mfgfeeallocco", 2002L).getString("billstatus"));
        // Only the eca bill gets a carry bill, with one entry against CO-02's single entry.
        assertTrue(carryBillsOf(2001L).isEmpty());
        List<DynamicObject> carry = carryBillsOf(2002L);
        assertEquals(1, carry.size());
        assertEquals("cad_mfgfeeallocco", carry.get(0).getString("billtype"));
        assertEquals(1, carry.get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void innerCsUnconfirmRevertsAndDeletesCarryBill() {
        // CO-03 is confirmed, and its carry bill 3001 has no voucher.
        OperationResult result = run("op_unconfirm", "cad_mfgfeeallocco", 2003L);
        assertEquals("", messages(result));
        DynamicObject bill = Store.get("cad_mfgfeeallocco", 2003L);
        assertEquals("1", bill.getString("allocstatus"));
        assertEquals("A", bill.getString("billstatus"));
        assertNull(Store.get("eca_costcarrybill", 3001L));
    }

    @Test
    public void commonChecksPeriodCloseAndOwnVoucher() {
        // not the account's current period; a plan bill in a closed plan period
        assertTrue(messages(run("confirm", "cad_basicalloc", 1002L)).contains("不允许对非当前期间数据进行操作"));
        assertTrue(messages(run("confirm", "cad_plannonprodalloc", 4102L)).contains("已关闭"));
        // the production org's period is closed, named in the message; the other factory passes
        OperationResult closed = run("op_unconfirm", "cad_nonprodalloc", 4002L);
        assertTrue(messages(closed).contains("生产组织（工厂二）"));
        // The refused bill keeps allocation status 2.
        assertEquals("2", Store.get("cad_nonprodalloc", 4002L).getString("allocstatus"));
        // an own voucher blocks the unconfirm, not the confirm
        DynamicObject bill = Store.get("cad_basicalloc", 1003L);
        bill.set("vouchernum", "PZ-9");
        Store.save(bill);
        // The refused unconfirm also leaves CO-02, which the successful unconfirm of BA-03
        // deletes.
        assertTrue(messages(run("op_unconfirm", "cad_basicalloc", 1003L)).contains("当前单据已生成了凭证"));
        assertNotNull(Store.get("cad_mfgfeeallocco", 2002L));
    }

    @Test
    public void statusMustFitTheOperation() {
        // BA-03 is already confirmed, while BA-01 and CO-02 are only allocated.
        assertTrue(messages(run("confirm", "cad_basicalloc", 1003L)).contains("单据在已分配状态才可以操作确认"));
        assertTrue(messages(run("op_unconfirm", "cad_basicalloc", 1001L)).contains("单据在已确认状态才能操作反确认"));
        assertTrue(messages(run("op_unconfirm", "cad_mfgfeeallocco", 2002L)).contains("单据在已确认状态才能操作反确认"));
        // The refused confirm leaves BA-03 at status C.
        assertEquals("C", Store.get("cad_basicalloc", 1003L).getString("billstatus"));
    }

    @Test
    public void downstreamVoucherBlocksTheWholeBatch() {
        // BA-11 is downstream of NP-01 through factory 201 and cost center 311.
        DynamicObject downstream = Store.get("cad_basicalloc", 1101L);
        downstream.set("vouchernum", "PZ-1");
        Store.save(downstream);
        OperationResult result = run("op_unconfirm", "cad_nonprodalloc", 4001L, 4002L);
        // Both bills fail with one error each; NP-02 also lies in closed factory 202.
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(messages(result).contains("下游的分配单已经生成了凭证"));
        assertTrue(result.getSuccessPkIds().isEmpty());
        // AX-01 has no voucher but survives too, so nothing downstream of NP-01 is deleted once
        // one downstream bill has a voucher.
        assertNotNull(Store.get("cad_auxprodalloc", 1201L));
        assertEquals("2", Store.get("cad_nonprodalloc", 4001L).getString("allocstatus"));
    }

    @Test
    public void innerCsNeedsEntriesAndCarryBillWithoutVoucher() {
        // CO-04 has no entries.
        assertTrue(messages(run("confirm", "cad_mfgfeeallocco", 2004L)).contains("单据分配结果为空"));
        DynamicObject carry = Store.get("eca_costcarrybill", 3001L);
        carry.set("vouchernum", "PZ-1");
        Store.save(carry);
        // A voucher on carry bill 3001 refuses the unconfirm of CO-03, leaving both the carry bill
        // and the confirmed status.
        assertTrue(messages(run("op_unconfirm", "cad_mfgfeeallocco", 2003L)).contains("下游成本结转单已生成凭证"));
        assertNotNull(Store.get("eca_costcarrybill", 3001L));
        assertEquals("2", Store.get("cad_mfgfeeallocco", 2003L).getString("allocstatus"));
    }
}
