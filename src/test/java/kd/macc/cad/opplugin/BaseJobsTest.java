/*
 * Runs enable, disable, delete and save operations on material cost records, check items,
 * calculation dimension settings and purchase pricing rules through OpTestSupport.run. Each test
 * then checks the result messages and what the in-memory Store holds. setUp rebuilds the same
 * fixture before every test, so no test depends on another's writes.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.run;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/**
 * 物料成本启用/禁用、检查项删除、核算维度删除、采购取价规则保存
 */
public class BaseJobsTest {

    @Before
    public void setUp() {
        // Wipes every record left by an earlier test before the fixture is loaded again.
        Store.clear();
        // User 10 in org 100 is the acting user, and the disable test expects disabler_id to be
        // this 10.
        RequestContext.set(10L, 100L);
        Runner.load(JSON.parseObject("{"
                + "\"bos_user\": [{\"id\": 10, \"number\": \"U10\"}],"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\"}],"
                + "\"cad_costtype\": [{\"id\": 1, \"number\": \"CT1\"}, {\"id\": 2, \"number\": \"CT2\"}],"
                + "\"cad_matcostinfo\": [{\"id\": 11, \"enable\": \"0\", \"disabler\": 10, \"disabledate\": \"2026-01-01\"},"
                + "  {\"id\": 12, \"enable\": \"1\"}],"
                + "\"cad_checkitem\": [{\"id\": 21, \"number\": \"C1\", \"ispreset\": true}, {\"id\": 22, \"number\": \"C2\"}],"
                + "\"cad_matcalcseting\": [{\"id\": 31, \"number\": \"MD1\", \"costtype\": 1}, {\"id\": 32, \"number\": \"MD2\", \"costtype\": 2}],"
                + "\"cad_calcsimulationresult\": [{\"id\": 41, \"costtype\": 1}]}"));
    }

    @Test
    public void enableClearsTheDisableStamp() {
        // Record 11 starts disabled with a disabler and a date, and enabling must null both.
        // Record 12 is already enabled and goes through in the same batch.
        run("enable", "cad_matcostinfo", 11L, 12L);
        DynamicObject mat = Store.get("cad_matcostinfo", 11L);
        assertEquals("1", mat.getString("enable"));
        assertNull(mat.get("disabler_id"));
        assertNull(mat.getDate("disabledate"));
    }

    @Test
    public void disableStampsUserAndDate() {
        // Record 11 is already disabled, yet it is stamped again with the current user 10 and a
        // date, just like 12.
        run("disable", "cad_matcostinfo", 11L, 12L);
        for (Object id : new Object[] {11L, 12L}) {
            DynamicObject mat = Store.get("cad_matcostinfo", id);
            assertEquals("0", mat.getString("enable"));
            assertEquals(10L, mat.getLong("disabler_id"));
            assertNotNull(mat.getDate("disabledate"));
        }
    }

    @Test
    public void presetCheckItemIsKeptAndTheOtherDeleted() {
        // Item 21 is flagged ispreset, so its delete fails with a message, while 22 in the same
        // batch is still deleted.
        OperationResult result = run("delete", "cad_checkitem", 21L, 22L);
        assertTrue(messages(result).contains("删除失败"));
        assertNotNull(Store.get("cad_checkitem", 21L));
        assertNull(Store.get("cad_checkitem", 22L));
    }

    @Test
    public void calcDimensionOfACostTypeWithResultsIsKept() {
        // Setting 31 uses cost type 1, which simulation result 41 points at, so it is kept and the
        // message names MD1. Setting 32 on cost type 2 has no result and is deleted.
        OperationResult result = run("delete", "cad_matcalcseting", 31L, 32L);
        assertTrue(messages(result).contains("MD1"));
        assertNotNull(Store.get("cad_matcalcseting", 31L));
        assertNull(Store.get("cad_matcalcseting", 32L));
    }

    @Test
    public void pricingRuleReportsEachEmptyRequiredFieldByDisplayName() {
        // Every order field is filled except pricingday_order, so exactly one error is expected,
        // naming that field by its display name, and nothing is stored.
        DynamicObject rule = Store.fromJson("cad_purpricingrule", JSON.parseObject("{\"number\": \"R1\", \"org_con\": 100,"
                + "\"ispricing_order\": true, \"level_order\": \"1\", \"billtype_order\": \"B\", \"pricingvalue_order\": \"V\","
                + "\"pricingqty_order\": \"Q\", \"purorg_order\": 100}"));
        OperationResult result = run("save", "cad_purpricingrule", rule);
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(messages(result).contains("Order pricing days"));
        assertTrue(Store.all("cad_purpricingrule").isEmpty());

        // Filling the days while clearing org_con moves the single empty required field elsewhere,
        // so the count stays at one.
        rule.set("pricingday_order", "30");
        rule.set("org_con", null);
        result = run("save", "cad_purpricingrule", rule);
        assertEquals(1, result.getAllErrorInfo().size());
        // With org_con back, every required field is set, so this third run of the same object
        // saves it.
        rule.set("org_con", 100L);
        assertTrue(run("save", "cad_purpricingrule", rule).isSuccess());
        assertFalse(Store.all("cad_purpricingrule").isEmpty());
    }
}
