/*
 * Blocks deletion of a plan scheme while it is still in use, checking the scheme's period entries
 * in order. A scheme fails if any entry is marked enabled. It also fails if a fee, resource,
 * work-hour or cost-driver plan bill exists for the scheme's accounting organization, cost book,
 * this scheme and any period in an entry's start-to-end range. The check stops at the first
 * failing entry, so each scheme gets at most one error message. The header and entry fields read
 * here are listed in onPreparePropertys so they are loaded for the validator.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.util.List;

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
import kd.macc.cad.common.helper.PeriodHelper;

public class PlanSchemeDelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.startperiod");
        fieldKeys.add("entryentity.endperiod");
        fieldKeys.add("entryentity.enabled");
        fieldKeys.add("entryentity.close");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(
                new AbstractValidator() {

                    @Override
                    public void validate() {
                        // 获取单据包含的实体数据
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            // 1、核算组织+核算期间+成本账簿+方案名称，核算期间已启用，不能删除；
                            // 2、存在关联的费用、资源使用率、工时、成本动因单据任一单据，不能删除；
                            checkExistBizData(dataEntity);
                        }
                    }

                    /**
                     * 1、核算组织+核算期间+成本账簿+方案名称，核算期间已启用，不能删除；
                     * 2、存在关联的费用、资源使用率、工时、成本动因单据任一单据，不能删除；
                     */
                    private void checkExistBizData(ExtendedDataEntity dataEntity) {
                        // The message stays empty unless a check fails, and it is used only when
                        // cancel is set.
                        String tip = "";
                        DynamicObject planScheme = dataEntity.getDataEntity();
                        DynamicObjectCollection entryEntity = planScheme.getDynamicObjectCollection("entryentity");
                        // 若已有单据被引用，则无法进行删除，提示方案编号
                        String schemeNumber = planScheme.getString("number");
                        String schemeName = planScheme.getString("name");
                        long schemeId = planScheme.getLong("id");
                        DynamicObject org = planScheme.getDynamicObject("org");
                        DynamicObject costAccount = planScheme.getDynamicObject("costaccount");
                        boolean cancel = false;
                        // The enabled test comes before the bill queries, so an enabled entry
                        // fails without any query. An enabled entry later in the list is reached
                        // only if no earlier entry already matched bills.
                        for (DynamicObject dynamicObject : entryEntity) {
                            // Only the exact string "1" counts as enabled. Any other value lets
                            // the entry go on to the bill lookup.
                            String enable = dynamicObject.getString("enabled");
                            // 该核算期间的核算期间+核算组织+成本账簿+成本核算方案已启用，不能做删除操作。
                            if (enable.equals("1")) {
                                tip = String.format(ResManager.loadKDString("删除失败，方案【%s】中存在已启用的核算期间", "PlanSchemeDelOp_0",
                                        "macc-cad-opplugin", new Object[]{}), new Object[]{schemeName});
                                cancel = true;
                                break;
                            }

                            // 根据核算组织+成本账簿 + 计划方案ID +期间，查看：
                            // 成本核算（费用导入、资源使用率预估、工时预估、成本动因预估）有无符合条件的单据。
                            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                            // The filter is built fresh for each entry, so period ids from earlier
                            // entries are never part of this query.
                            qFilter.and(new QFilter("costaccount", "=", costAccount.getLong("id")));

                            DynamicObject startPeriod = dynamicObject.getDynamicObject("startperiod");
                            DynamicObject endPeriod = dynamicObject.getDynamicObject("endperiod");
                            // The helper supplies the period ids for this entry's start-to-end
                            // range, and a bill in any of those periods matches the filter.
                            List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);

                            qFilter.and(new QFilter("period", "in", periodIds));
                            qFilter.and(new QFilter("planscheme", "=", schemeId));
                            // The same filter runs against four bill entities as four separate
                            // exists queries. All four run even when the first one already
                            // matched.
                            boolean existPlanFee = QueryServiceHelper.exists("cad_planfeebill", qFilter.toArray());
                            boolean existPlanResource = QueryServiceHelper.exists("cad_planresource", qFilter.toArray());
                            boolean existPlanWork = QueryServiceHelper.exists("cad_planwork", qFilter.toArray());
                            boolean existPlanCostDriver = QueryServiceHelper.exists("cad_plancostdriver", qFilter.toArray());

                            // 若成本核算中有任意的单据被引用，则不能进行删除操作
                            if (existPlanFee || existPlanResource || existPlanWork || existPlanCostDriver) {
                                // This message shows both the scheme number and name, whereas the
                                // enabled-period message above shows only the name.
                                tip = String.format(ResManager.loadKDString("删除失败，“%1$s/%2$s”计划方案已被计划单据引用。",
                                        "PlanSchemeDelOp_1", "macc-cad-opplugin", new Object[]{}),
                                        new Object[]{schemeNumber, schemeName});
                                cancel = true;
                                break;
                            }
                        }
                        // At most one message is added per scheme, and only after a check has
                        // failed.
                        if (cancel) {
                            this.addErrorMessage(dataEntity, tip);
                        }
                    }

                });
        super.onAddValidators(e);
    }

}
