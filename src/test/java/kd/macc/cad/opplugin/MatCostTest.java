/*
 * Exercises the save, audit and unaudit operations of material cost records (cad_matcostinfo)
 * against an in-memory store that setUp empties and reseeds before each test. Each test builds or
 * stores records and runs an operation through OpTestSupport. It then checks the result's joined
 * error messages and success ids together with what Store holds afterwards. runWithLaterCheck adds
 * an extra validator plug-in for a single call and restores the registration afterwards, so the
 * other tests see the plain plug-in list.
 */
package kd.macc.cad.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kd.macc.cad.opplugin.OpTestSupport.messages;
import static kd.macc.cad.opplugin.OpTestSupport.record;
import static kd.macc.cad.opplugin.OpTestSupport.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 物料成本保存、审核、反审核
 */
public class MatCostTest {

    /** A further plug-in on the same operation whose validator, run after the material cost one, refuses M2. */
    public static class RefuseM2 extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // The validator adds one error for each data entity whose material id is 202. In a
            // batch only the M2 records fail this check, and the rest still pass it.
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : getDataEntities()) {
                        if (dataEntity.getDataEntity().getLong("material.id") == 202L) {
                            addErrorMessage(dataEntity, "M2 refused");
                        }
                    }
                }
            });
        }
    }

    @Before
    public void setUp() {
        // Store is shared static state, so it is emptied first. Otherwise records saved by one
        // test would shift the key, count and index assertions of the next.
        Store.clear();
        // Audit stamps the current user as auditor, and the audit test expects auditor.id 10, the
        // user seeded below.
        RequestContext.set(10L, 100L);
        // Seeds cost types 11 (type "2") and 12 (type "1"), both in currency 1, and maps
        // subelements 501/502 to elements 301/302. Material M2 (202) uses aux properties 401
        // (flexfield f1, affects price) and 402 (f2). Flex value 601 holds f1 and f2, while 602
        // holds only f2. Record 1001 (type 11, M1, one row at 12.5) and record 1002 (type 12, M2,
        // no rows) both start in status B.
        Runner.load(JSON.parseObject("{"
                + "\"bos_user\": [{\"id\": 10, \"number\": \"U10\"}],"
                + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\"}],"
                + "\"cad_costtype\": [{\"id\": 11, \"number\": \"CT1\", \"type\": \"2\", \"currency\": 1},"
                + "  {\"id\": 12, \"number\": \"CT2\", \"type\": \"1\", \"currency\": 1}],"
                + "\"cad_element\": [{\"id\": 301, \"number\": \"E1\"}, {\"id\": 302, \"number\": \"E2\"}],"
                + "\"cad_subelement\": [{\"id\": 501, \"number\": \"SE1\"}, {\"id\": 502, \"number\": \"SE2\"}],"
                + "\"cad_elementdetail\": [{\"element\": 301, \"subelement\": 501}, {\"element\": 302, \"subelement\": 502}],"
                + "\"bd_auxproperty\": [{\"id\": 401, \"flexfield\": \"f1\"}, {\"id\": 402, \"flexfield\": \"f2\"}],"
                + "\"bd_flexauxprop\": [{\"id\": 601, \"value\": \"{\\\"f1\\\":101,\\\"f2\\\":202}\"},"
                + "  {\"id\": 602, \"value\": \"{\\\"f2\\\":202}\"}],"
                + "\"bd_material\": [{\"id\": 201, \"number\": \"M1\"}, {\"id\": 202, \"number\": \"M2\", \"isuseauxpty\": true,"
                + "  \"auxptyentry\": [{\"auxpty\": 401, \"isaffectprice\": true}, {\"auxpty\": 402}]}],"
                + "\"cal_bd_costaccount\": [{\"id\": 801, \"costtype\": 11}, {\"id\": 802, \"costtype\": 12}],"
                + "\"cad_matcostinfo\": [{\"id\": 1001, \"costtype\": 11, \"material\": 201, \"status\": \"B\", \"enable\": \"1\","
                + "  \"entryentity\": [{\"element\": 301, \"subelement\": 501, \"standardcost\": 12.5}]},"
                + "  {\"id\": 1002, \"costtype\": 12, \"material\": 202, \"status\": \"B\", \"enable\": \"1\"}]}"));
    }

    /**
     * Fixes the entity to cad_matcostinfo. The varargs are unsaved records for save and primary
     * keys for audit and unaudit.
     */
    private static OperationResult run(String op, Object... recordsOrPks) {
        return OpTestSupport.run(op, "cad_matcostinfo", recordsOrPks);
    }

    /** Runs op with RefuseM2 registered after the material cost plug-in. */
    private static OperationResult runWithLaterCheck(String op, Object... pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
        List<String> registered = type.getRegistered(op);
        // Only the first registered plug-in is kept and RefuseM2 is placed after it, so its
        // validator runs after that plug-in's validators. registered.get(0) needs the list to be
        // non-empty.
        type.register(op, Arrays.asList(registered.get(0), RefuseM2.class.getName()));
        try {
            return run(op, pks);
        } finally {
            // Restoring in finally keeps the extra validator out of every other test, even when
            // run throws.
            type.register(op, registered);
        }
    }

    private static DynamicObject matCost(String json) {
        return record("cad_matcostinfo", json);
    }

    @Test
    public void saveSetsKeyCurrencyAndElementsAndReducesTheAuxProperty() {
        // matversion is given only to show that save clears it. Both rows carry a subelement but
        // no element, and save fills the element in.
        DynamicObject plain = matCost("{\"costtype\": 11, \"material\": 201, \"matversion\": 701,"
                + " \"entryentity\": [{\"subelement\": 501, \"standardcost\": 5}, {\"subelement\": 502, \"standardcost\": 3}]}");
        // A standard cost of 0 is accepted, unlike the negative cost in the refusal test.
        DynamicObject withAux = matCost("{\"costtype\": 11, \"material\": 202, \"auxpty\": 601,"
                + " \"entryentity\": [{\"subelement\": 501, \"standardcost\": 0}]}");
        OperationResult result = run("save", plain, withAux);
        assertTrue(messages(result), result.isSuccess());

        DynamicObject saved = Store.load("cad_matcostinfo", plain.getPkValue());
        assertNull(saved.getValues().get("matversion"));
        assertEquals(1L, saved.getLong("currency.id"));
        // Elements come from cad_elementdetail: 501 maps to 301 and 502 maps to 302.
        assertEquals(301L, saved.getDynamicObjectCollection("entryentity").get(0).getLong("element.id"));
        assertEquals(302L, saved.getDynamicObjectCollection("entryentity").get(1).getLong("element.id"));
        assertEquals("201_0_0_0_0_0_", saved.getString("keycol"));
        // The key text is held both on the record and on the cad_keycol record it points to.
        assertEquals(saved.getString("keycol"), saved.getString("keycolid.keycol"));

        DynamicObject savedAux = Store.load("cad_matcostinfo", withAux.getPkValue());
        // Of 601's {f1:101, f2:202}, only f1 survives, because only aux property 401 (flexfield
        // f1) is marked isaffectprice on M2. The reduced value becomes a flex record of its own,
        // and the key references that record too.
        assertEquals("{\"f1\":101}", savedAux.getString("auxpty.value"));
        assertEquals(savedAux.getLong("auxpty.id"), savedAux.getLong("keycolid.auxproperty.id"));
    }

    @Test
    public void sameDimensionsShareOneKeyAndOneReducedAuxProperty() {
        String json = "{\"costtype\": 11, \"material\": 202, \"auxpty\": 601, \"entryentity\": [{\"subelement\": 501}]}";
        run("save", matCost(json));
        // M1 does not use aux properties, so the third record's 602 is dropped and it gets a key
        // of its own.
        run("save", matCost(json), matCost(json.replace("601", "602").replace("202", "201")));
        List<Object> keys = new ArrayList<>();
        for (DynamicObject saved : Store.all("cad_matcostinfo")) {
            keys.add(saved.getLong("keycolid_id"));
        }
        // 1001, 1002 have no key; the three saved: M2 twice with one key, M1 (aux dropped) another
        assertEquals(keys.get(2), keys.get(3));
        assertTrue(!keys.get(2).equals(keys.get(4)));
        // There are two keys: one shared by both M2 records and one for M1.
        assertEquals(2, Store.all("cad_keycol").size());
        // The count is 601 and 602 plus a single reduced {f1:101} value, which the second M2 save
        // reuses instead of adding another.
        assertEquals(3, Store.all("bd_flexauxprop").size());
        assertNull(Store.all("cad_matcostinfo").get(4).getValues().get("auxpty"));
    }

    @Test
    public void saveRefusesBadRowsMissingAuxAndCostType() {
        // 603 holds only f10, which is no flexfield of an M2 aux property.
        store("bd_flexauxprop", "{\"id\": 603, \"value\": \"{\\\"f10\\\":5}\"}");
        OperationResult result = run("save",
                matCost("{\"costtype\": 11, \"material\": 201, \"entryentity\": [{\"subelement\": 501},"
                        + " {\"subelement\": 502}, {\"subelement\": 501}]}"),
                matCost("{\"costtype\": 11, \"material\": 201, \"entryentity\": [{\"subelement\": 501, \"standardcost\": -1}]}"),
                matCost("{\"costtype\": 11, \"material\": 202}"),
                matCost("{\"costtype\": 11, \"material\": 202, \"auxpty\": 602}"),
                matCost("{\"costtype\": 11, \"material\": 202, \"auxpty\": 603}"),
                matCost("{\"material\": 201}"),
                matCost("{\"costtype\": 11, \"material\": 201, \"entryentity\": [{\"subelement\": 501, \"standardcost\": 0}]}"));
        // Messages come in record order. The first two name the failing row: the repeated
        // subelement in the first record, then the negative cost in the second. The next three are
        // for M2 with no aux, with 602 and with 603; neither 602 nor 603 carries the
        // price-affecting f1, so both get the same message as a missing aux property.
        assertEquals("第3\n第1\n辅助属性未填写。\n辅助属性未填写。\n辅助属性未填写。\n保存失败。请填写成本类型。", messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        // Refused records are not written: the store holds the two seeded records plus the single
        // valid one.
        assertEquals(3, Store.all("cad_matcostinfo").size());
    }

    @Test
    public void manualSaveIsRefusedOnceTheCostTypeHasRolledUpCosts() {
        // Stores a cost-type-12 record with source "1". From then on, a type-12 record without
        // that source is refused.
        store("cad_matcostinfo", "{\"costtype\": 12, \"material\": 201, \"source\": \"1\"}");
        // Only the first record is refused. The second has source "1" itself, and the third is on
        // cost type 11, which has no such record.
        OperationResult result = run("save", matCost("{\"costtype\": 12, \"material\": 202, \"auxpty\": 601}"),
                matCost("{\"costtype\": 12, \"material\": 202, \"auxpty\": 601, \"source\": \"1\"}"),
                matCost("{\"costtype\": 11, \"material\": 202, \"auxpty\": 601}"));
        assertEquals("保存失败。物料成本信息在进行卷算更新后，不允许手工编辑,请通过成本更新操作更新。", messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    public void auditWritesEffectiveResultAndStampsAuditor() {
        OperationResult result = run("audit", 1001L, 1002L);
        assertTrue(messages(result), result.isSuccess());

        // The effective result is stored under the same id as the material cost record it comes
        // from.
        DynamicObject effective = Store.load("cad_calceffectiveresult", 1001L);
        assertEquals(201L, effective.getLong("material.id"));
        assertEquals(11L, effective.getLong("costtype.id"));
        DynamicObject entry = effective.getDynamicObjectCollection("entryentity").get(0);
        // Quantity is 1, and the price is the standard cost of the record's single row, 12.5,
        // carried with that row's element.
        assertEquals(0, entry.getBigDecimal("qty").compareTo(java.math.BigDecimal.ONE));
        assertEquals("12.5", entry.getBigDecimal("price").toPlainString());
        assertEquals(301L, entry.getLong("element.id"));
        // cost type of type "1" gets no effective result, but is stamped all the same
        assertNull(Store.get("cad_calceffectiveresult", 1002L));
        for (Object id : new Object[] {1001L, 1002L}) {
            DynamicObject mat = Store.load("cad_matcostinfo", id);
            assertEquals("C", mat.getString("status"));
            assertEquals(10L, mat.getLong("auditor.id"));
            assertNotNull(mat.getDate("audittime"));
            // Audit also sets the default effective and expiry dates.
            assertEquals(DateUtils.getDefaultEffectDate(), mat.getDate("effectdate"));
            assertEquals(DateUtils.getDeFaultExpDate(), mat.getDate("expdate"));
        }
    }

    @Test
    public void auditWritesNoEffectiveResultForARecordThatALaterCheckRefuses() {
        // 1003 is an M2 record on cost type 11, the type that gets effective results, and RefuseM2
        // refuses it.
        store("cad_matcostinfo", "{\"id\": 1003, \"costtype\": 11, \"material\": 202, \"status\": \"B\", \"enable\": \"1\"}");
        OperationResult result = runWithLaterCheck("audit", 1001L, 1003L);
        assertEquals("M2 refused", messages(result));
        // An effective result is written only for records that pass every validator, including one
        // registered after the material cost plug-in. 1001 gets a result, while 1003 keeps status
        // B and gets none.
        assertNotNull(Store.get("cad_calceffectiveresult", 1001L));
        assertEquals("B", Store.load("cad_matcostinfo", 1003L).getString("status"));
        assertNull(Store.get("cad_calceffectiveresult", 1003L));
    }

    @Test
    public void unauditDeletesTheEffectiveResult() {
        // Audit runs first so there is an effective result to delete. Unaudit then sets the status
        // back to A.
        run("audit", 1001L);
        OperationResult result = run("unaudit", 1001L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals("A", Store.load("cad_matcostinfo", 1001L).getString("status"));
        assertNull(Store.get("cad_calceffectiveresult", 1001L));
    }

    @Test
    public void unauditIsRefusedWhileAnAuditedRecordUsesTheCost() {
        run("audit", 1001L);
        // not audited, other cost type, other account type: none of them uses it
        store("cal_costrecord", "{\"billstatus\": \"A\", \"bizdate\": \"2024-03-01\", \"costaccount\": 801,"
                + " \"entry\": [{\"material\": 201, \"accounttype\": \"D\"}]}");
        store("cal_costrecord", "{\"billstatus\": \"C\", \"bizdate\": \"2024-03-01\", \"costaccount\": 802,"
                + " \"entry\": [{\"material\": 201, \"accounttype\": \"D\"}]}");
        store("cal_initbill", "{\"billstatus\": \"C\", \"bizdate\": \"2024-03-01\", \"costaccount\": 801,"
                + " \"entryentity\": [{\"material\": 201, \"accounttype\": \"C\"}]}");
        // None of these three bills blocks unaudit. The bill that does block it below is an
        // audited init bill on account 801 (cost type 11), material 201, account type D.
        assertTrue(run("unaudit", 1001L).isSuccess());

        // The record is brought back to audited through submit and audit, which recreates its
        // effective result.
        run("submit", 1001L);
        run("audit", 1001L);
        store("cal_initbill", "{\"billstatus\": \"C\", \"bizdate\": \"2024-03-01\", \"costaccount\": 801,"
                + " \"entryentity\": [{\"material\": 201, \"accounttype\": \"D\"}]}");
        OperationResult result = run("unaudit", 1001L);
        assertEquals("反审核失败，数据已被引用。", messages(result));
        // A refused unaudit changes neither the status nor the effective result.
        assertEquals("C", Store.load("cad_matcostinfo", 1001L).getString("status"));
        assertNotNull(Store.get("cad_calceffectiveresult", 1001L));
    }

    @Test
    public void unauditKeepsTheEffectiveResultOfARecordThatALaterCheckRefuses() {
        store("cad_matcostinfo", "{\"id\": 1003, \"costtype\": 11, \"material\": 202, \"status\": \"B\", \"enable\": \"1\"}");
        // Both records are audited with the plain plug-ins first, so both have effective results.
        run("audit", 1001L, 1003L);
        OperationResult result = runWithLaterCheck("unaudit", 1001L, 1003L);
        assertEquals("M2 refused", messages(result));
        // Deletion follows the same rule as writing. 1001 passes every check and loses its result,
        // while 1003 is refused and keeps status C and its result.
        assertNull(Store.get("cad_calceffectiveresult", 1001L));
        assertEquals("C", Store.load("cad_matcostinfo", 1003L).getString("status"));
        assertNotNull(Store.get("cad_calceffectiveresult", 1003L));
    }
}
