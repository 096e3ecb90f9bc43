/*
 * Rejects saving a plan scheme whose roll-up pricing rules are already assigned to another enabled
 * scheme of the same accounting organization and cost book. For each scheme it collects the rule
 * ids from the multi-select field and looks up one other scheme that shares any of them. If such a
 * scheme is found, its number and name go into the error message. Schemes with no rules selected
 * are not checked.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("mulcalcrule");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.startperiod");
        fieldKeys.add("entryentity.endperiod");
        fieldKeys.add("entryentity.enabled");
        fieldKeys.add("entryentity.close");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                // 获取单据包含的实体数据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkUniqueCalcRule(dataEntity);
                }
            }

            /**
             * 成本核算方案的【卷算取价规则】字段：
             * 成本实体+成本账簿下的取价规则，只能分配给一个核算组织下的一个方案，不能被多个核算组织、同一套方案下多个分录多次分配
             */
            private void checkUniqueCalcRule(ExtendedDataEntity dataEntity) {
                DynamicObject planScheme = dataEntity.getDataEntity();
                // The scheme's own id excludes it from the lookup below, so saving an existing
                // scheme again does not clash with its own stored rules.
                Long id = planScheme.getLong("id");
                DynamicObject org = planScheme.getDynamicObject("org");
                DynamicObject costAccount = planScheme.getDynamicObject("costaccount");
                // 卷算取价规则
                DynamicObjectCollection mulCalcRule = planScheme.getDynamicObjectCollection("mulcalcrule");
                if (!CadEmptyUtils.isEmpty(mulCalcRule)) {
                    // Each row of the multi-select collection gives one rule id. A repeated id
                    // only repeats a value in the "in" filter and does not change which schemes
                    // match.
                    List<Long> ruleIds = mulCalcRule.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());

                    QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                    qFilter.and(new QFilter("costaccount", "=", costAccount.getLong("id")));
                    // Only enabled schemes count, so a rule held by a disabled scheme can still be
                    // assigned here.
                    qFilter.and(new QFilter("enable", "=", true));
                    qFilter.and(new QFilter("id", "!=", id));
                    qFilter.and(new QFilter("mulcalcrule.fbasedataid", "in", ruleIds));
                    // queryOne returns a single row, so when several other schemes share the
                    // rules, only one of them is named in the message.
                    DynamicObject existCalcRule = QueryServiceHelper.queryOne("cad_planscheme", "id,number,name,mulcalcrule.fbasedataid ruleid", qFilter.toArray());
                    if (existCalcRule != null) {
                        String schemeNumber = existCalcRule.getString("number");
                        String schemeName = existCalcRule.getString("name");
                        String tip = String.format(ResManager.loadKDString("保存失败，卷算取价规则已分配给此核算组织+成本账薄下的【%1$s】+【%2$s】了。", "PlanSchemeSaveOp_0", "macc-cad-opplugin", new Object[]{}), new Object[]{schemeNumber, schemeName});
                        this.addErrorMessage(dataEntity, tip);
                    }
                }

            }

        });
    }
}
