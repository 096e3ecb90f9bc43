/*
 * Checks a system-parameter entity before it is saved and reports problems as error messages
 * instead of stopping. It covers three entries: cost accounting parameter rows, time-range rows
 * and business-range rows. When the entity belongs to the "sca" app, two DataSets are loaded once
 * per entity and shared by every row. validIsUpdateByPeriod copies and filters them for each row,
 * and they are closed after the row loop. For cost accounts that already have saved parameters,
 * edits to the calculation or restore dimensions are refused if results for the current or
 * previous period exist. Duplicate key pairs are reported under the later row's number.
 */
package kd.macc.cad.opplugin.sysparam;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class SysParamSaveOpValidator extends AbstractValidator {

    /**
     * Each entity is checked in turn. Problems go through addErrorMessage, so one bad entity does
     * not prevent the others from being checked.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            validateSave(dataEntity);
        }
    }

    /**
     * Runs three separate checks: accountparamlist, timelist and paramlist. Only the paramlist
     * check returns early when its entry is empty, and it runs last.
     */
    protected void validateSave(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObjectCollection actrows = item.getDynamicObjectCollection("accountparamlist");
        DynamicObjectCollection rows = item.getDynamicObjectCollection("paramlist");
        DynamicObjectCollection actTimeRows = item.getDynamicObjectCollection("timelist");
        // The org/account checks, the update-strategy checks and the dimension-change checks apply
        // only when there is at least one cost accounting parameter row.
        if (actrows.size() != 0) {
            DataSet sysParamDataSet = null;
            DataSet typeOrgDataSet = null;
            Boolean isScaApp = "sca".equals(item.getString("appnum"));
            // 如果当前应用是成本核算/计价，查询应用下所有的成本核算参数
            if (Boolean.TRUE.equals(isScaApp)) {
                // Both DataSets are queried once here and reused for every row, so there is no
                // per-row database query for this check. They stay null when the app is not "sca",
                // and every use of them sits behind the same isScaApp test.
                sysParamDataSet = getDBParam();
                typeOrgDataSet = getCostTypeOrg("calorg org,costaccount");
            }

            // Holds the 1-based numbers of rows already reported as duplicates. The pair check
            // below skips those rows so that a repeated pair is reported only once.
            Set<Integer> set = new HashSet<Integer>();
            int rowNo = 1;
            for (final DynamicObject row : actrows) {
                final DynamicObject acctOrg = row.getDynamicObject("org");
                final DynamicObject costAccount = row.getDynamicObject("costaccount");
                final String reductStrategy = row.getString("reductstrategy");
                final String restoreCalcRange = row.getString("restorecalcrange");
                DynamicObjectCollection restoreGetDataRangeDyns = row.getDynamicObjectCollection("restoregetdatarange");
                // A missing org and a missing cost account each add their own error. The row is
                // not skipped, so every problem in it is reported in the same save attempt.
                if (acctOrg == null) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("成本核算参数第%s行，“核算组织”值为空。",
                            "SysParamSaveOpValidator_6", "macc-cad-opplugin", new Object[0]), rowNo));
                }
                if (costAccount == null) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("成本核算参数第%s行，“成本账簿”值为空。",
                            "SysParamSaveOpValidator_7", "macc-cad-opplugin", new Object[0]), rowNo));
                }
                if (Boolean.TRUE.equals(isScaApp)) {
                    // Returns null or an empty string when the row passes; any other text is the
                    // full error message.
                    String isUpdateByPeriodErr = validIsUpdateByPeriod(sysParamDataSet, typeOrgDataSet, row);
                    if (StringUtils.isNotEmpty(isUpdateByPeriodErr)) {
                        this.addErrorMessage(dataEntity, isUpdateByPeriodErr);
                    }
                }

                // A null reduction strategy is reported as an error only; the row is still checked
                // for a duplicate pair further down.
                if (reductStrategy == null) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("成本核算参数第%s行，“还原策略”值为空。",
                            "SysParamSaveOpValidator_8", "macc-cad-opplugin", new Object[0]), rowNo));
                }

                // A row without a restore calculation range needs no data-fetch range. The rule is
                // that when the purchase-inbound bill is in the restore calculation range, at least
                // one data-fetch range row is required.
                if (restoreCalcRange != null && restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
                    && restoreGetDataRangeDyns.size() == 0 && costAccount != null) {
                    // restoreCalcRange is searched with contains, so the purchase-inbound value
                    // can be anywhere in the stored selection string. costAccount must be non-null
                    // because the message shows its name.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "保存失败。成本核算参数第%1$s行“%2$s”成本账簿，实际成本还原计算范围勾选了采购入库单，需要设置采购入库单取数范围。",
                        "SysParamSaveOpValidator_9", "macc-cad-opplugin", new Object[0]), rowNo, costAccount.get("name")));
                }
                //核算组织 成本账簿 维度修改
                if (costAccount != null) {
                    // Reads the parameters already saved for this cost account. A null result
                    // means the account has none yet, so there is no earlier dimension to compare
                    // and all dimension-change checks are skipped.
                    DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "id,calckeyfield,reductcalckeycol,reductrestorekeycol", new QFilter[] {new QFilter("costaccount", "=", costAccount.getLong("id"))});
                    if (sysParam != null) {
                        Set<String> srcKeySet = CalcKeycolHelper.getKeySet(sysParam.getString("calckeyfield"));
                        Set<String> tarKeySet = CalcKeycolHelper.getKeySet(row.getString("calckeyfield"));
                        // The calculation keys are compared as sets, so order does not matter. For
                        // example, {a,b} against {b,a} has equal sizes, removeAll leaves nothing,
                        // and the flag becomes false. {a,b} against {a,c} leaves {b}, so the flag
                        // stays true, and so does any difference in size.
                        boolean calckeyfieldChange = true;
                        if (srcKeySet.size() == tarKeySet.size()) {
                            srcKeySet.removeAll(tarKeySet);
                            if (srcKeySet.isEmpty()) {
                                calckeyfieldChange = false;
                            }
                        }
                        //1启用校验，只有校验打开时才会校验计算、还原数据
                        boolean isQueryChange = "1".equals(CadBgParamUtils.getCadBgParamForString("checkkeycolchange", "1"));
                        if (isQueryChange) {
                            //计算维度校验
                            if (calckeyfieldChange) {
                                // The else-if chain adds at most one message for a calculation-key
                                // change. Checks run in this order: calculation results, then
                                // restore results, then material allocations that use a dimension.
                                if (validateExistCalcData(costAccount.getLong("id"))) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("成本账簿“%s”存在成本计算结果，不允许修改。", "SysParamSaveOpValidator_20",
                                                    "macc-cad-opplugin", new Object[0]),
                                            costAccount.get("name")));
                                } else if (validateExistRecoveryData(costAccount.getLong("id"))) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("成本账簿“%s”存在成本还原结果，不允许修改。", "SysParamSaveOpValidator_22",
                                                    "macc-cad-opplugin", new Object[0]),
                                            costAccount.get("name")));
                                } else if (validateMatAllocExistCalcKeyCol(costAccount.getLong("id"))) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("成本账簿“%s”存在材料耗用分配引用了计算维度，不允许修改。", "SysParamSaveOpValidator_21",
                                                    "macc-cad-opplugin", new Object[0]),
                                            costAccount.get("name")));
                                }
                            }

                            // The restore dimension fields are compared as plain strings, so
                            // unlike calckeyfield a change in key order counts as a change. Either
                            // field changing triggers the restore-result check.
                            boolean reductcalckeycolChange = !sysParam.getString("reductcalckeycol").equals(row.getString("reductcalckeycol"));
                            boolean reductrestorekeycolChange = !sysParam.getString("reductrestorekeycol").equals(row.getString("reductrestorekeycol"));
                            //还原维度校验
                            if (reductcalckeycolChange || reductrestorekeycolChange) {
                                if (validateExistRecoveryData(costAccount.getLong("id"))) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("成本账簿“%s”存在成本还原结果，不允许修改。", "SysParamSaveOpValidator_22",
                                                    "macc-cad-opplugin", new Object[0]),
                                            costAccount.get("name")));
                                }
                            }
                        }
                    }
                }
                // 校验核算组织和成本账簿是否重复
                String key = null;
                // The key joins the org id with the cost account id; a missing account adds "".
                // Rows with no org keep a null key and never match any row, since they were
                // already reported as missing an org.
                if (acctOrg != null) {
                    final String acctOrgId = acctOrg.getString("id");
                    final String costAccountId = Optional.ofNullable(costAccount).map(s -> s.getString("id")).orElse("");
                    key = acctOrgId + costAccountId;
                }
                // compNo counts every row, including rows that are never compared, so that it
                // matches the 1-based row numbers used in the messages.
                int compNo = 1;
                for (DynamicObject compRow : actrows) {
                    // Only rows after the current one are compared, and a current row already
                    // flagged is skipped. Example: if rows 1, 2 and 3 share a key, pass 1 reports
                    // rows 2 and 3 and adds them to the set. Passes 2 and 3 are then skipped, so
                    // each duplicate is reported exactly once.
                    if (rowNo < compNo && !set.contains(rowNo)) {
                        final DynamicObject compAcctOrg = compRow.getDynamicObject("org");
                        final DynamicObject compCostAccount = compRow.getDynamicObject("costaccount");
                        String compKey = null;
                        if (compAcctOrg != null) {
                            final String acctOrgId = compAcctOrg.getString("id");
                            final String costAccountId = Optional.ofNullable(compCostAccount).map(s -> s.getString("id"))
                                .orElse("");
                            compKey = acctOrgId + costAccountId;
                        }
                        if (key != null && compKey != null && key.equals(compKey)) {
                            this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("成本核算参数第%s行，“核算组织”和“成本账簿”组合重复。",
                                    "SysParamSaveOpValidator_10", "macc-cad-opplugin", new Object[0]), compNo));
                            set.add(compNo);
                        }
                    }
                    ++compNo;
                }
                ++rowNo;
            }
            // Closed here only in the same case that opened them above.
            if (Boolean.TRUE.equals(isScaApp)) {
                sysParamDataSet.close();
                typeOrgDataSet.close();
            }
        }
        /*
         * 时间范围校验核算组织和引入期间范围是否为空
         */
        int timeRowNo = 1;
        // Time-range rows need both an org and an import period scope. Unlike the other two
        // entries, this one has no duplicate check.
        if (actTimeRows.size() != 0) {
            for (final DynamicObject row : actTimeRows) {
                final DynamicObject actOrg = row.getDynamicObject("actorg");
                String importPeriodScope = row.getString("importperiodscope");
                if (actOrg == null) {
                    this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("成本归集参数-时间范围第%s行，“核算组织”值为空。", "SysParamSaveOpValidator_11",
                            "macc-cad-opplugin", new Object[0]),
                        timeRowNo));
                }
                if (importPeriodScope == null) {
                    this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("成本归集参数-时间范围第%s行，“业务单据覆盖引入期间范围”值为空。",
                            "SysParamSaveOpValidator_19", "macc-cad-opplugin", new Object[0]),
                        timeRowNo));
                }
                ++timeRowNo;
            }
        }
        // With no business-range rows nothing is left to check. The earlier entries have already
        // been validated at this point.
        if (rows.size() == 0) {
            return;
        }
        // Uses the same later-row duplicate scheme as the cost accounting rows, but the key is org
        // plus cost center.
        final Set<Integer> set = new HashSet<Integer>();
        int rowNo = 1;
        for (final DynamicObject row : rows) {
            final DynamicObject acctOrg = row.getDynamicObject("accountorg");
            final DynamicObject costCenter = row.getDynamicObject("costcenter");
            if (acctOrg == null) {
                this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("成本归集参数-业务范围第%s行，“核算组织”值为空。",
                        "SysParamSaveOpValidator_13", "macc-cad-opplugin", new Object[0]), rowNo));
            }
            String billRanges = row.getString("billrange");
            // The bill range is required only when the completion type has the object-rule value.
            // An empty string and null both count as missing.
            if (StringUtils.isEmpty(billRanges)
                    && SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(row.getString("completetype"))) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("成本归集参数-业务范围第%s行，“参与完工产量归集的单据范围”值为空。",
                        "SysParamSaveOpValidator_14", "macc-cad-opplugin", new Object[0]),
                    rowNo));
            }
            String resourcerange = row.getString("resourcerange");
            // The resource range follows the same rule, using the same object-rule value but
            // tested against resourceusetype.
            if (StringUtils.isEmpty(resourcerange) && SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(row.getString("resourceusetype"))) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("成本归集参数-业务范围第%s行，“参与资源耗用量归集的单据范围”值为空。",
                        "SysParamSaveOpValidator_15", "macc-cad-opplugin", new Object[0]),
                    rowNo));
            }
            String matcollectrange = row.getString("matcollectrange");
            // The material range is required only when materials are collected by in-system
            // import.
            if (StringUtils.isEmpty(matcollectrange) && "INNERSYSIMPORT".equals(row.getString("matcollectway"))) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("成本归集参数-业务范围第%s行，“材料耗用归集的单据范围”值为空。",
                        "SysParamSaveOpValidator_16", "macc-cad-opplugin", new Object[0]),
                    rowNo));
            }
            String key = null;
            if (acctOrg != null) {
                final String acctOrgId = acctOrg.getString("id");
                final String costCenterId = Optional.ofNullable(costCenter).map(s -> s.getString("id")).orElse("");
                key = acctOrgId + costCenterId;
            }
            int compNo = 1;
            for (final DynamicObject compRow : rows) {
                if (rowNo < compNo && !set.contains(rowNo)) {
                    final DynamicObject compAcctOrg = compRow.getDynamicObject("accountorg");
                    final DynamicObject compCostCenter = compRow.getDynamicObject("costcenter");
                    String compKey = null;
                    if (compAcctOrg != null) {
                        final String acctOrgId = compAcctOrg.getString("id");
                        final String costCenterId = Optional.ofNullable(compCostCenter).map(s -> s.getString("id")).orElse("");
                        compKey = acctOrgId + costCenterId;
                    }
                    if (key != null && compKey != null && key.equals(compKey)) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("成本归集参数-业务范围第%s行，“核算组织”和“成本中心”组合重复。",
                                "SysParamSaveOpValidator_17", "macc-cad-opplugin", new Object[0]), compNo));
                        set.add(compNo);
                    }
                }
                ++compNo;
            }
            ++rowNo;
        }
    }

    /**
     * Looks only at the current and previous periods that PeriodHelper returns for the account.
     * When no such periods exist, it reports no data so the change is allowed; otherwise it
     * returns whether any calculation result exists for them.
     */
    private boolean validateExistCalcData(long costAccountId) {
        List<Long> periodIds = PeriodHelper.getCurrentPreviousPeriod(costAccountId);
        if (CadEmptyUtils.isEmpty(periodIds))
            return false;
        // 校验计算结果是否存在
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);// 成本账簿
        qFilter.and(new QFilter("period", "in", periodIds));// 存在变更期间
        return QueryServiceHelper.exists("aca_calcresult", new QFilter[] {qFilter});

    }

    /**
     * Same period scope and empty-period rule as validateExistCalcData, but it tests for restore
     * records.
     */
    private boolean validateExistRecoveryData(long costAccountId) {
        List<Long> periodIds = PeriodHelper.getCurrentPreviousPeriod(costAccountId);
        if (CadEmptyUtils.isEmpty(periodIds))
            return false;
        // 校验还原是否存在
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);// 成本账簿
        qFilter.and(new QFilter("period", "in", periodIds));// 存在变更期间
        return QueryServiceHelper.exists("sca_costrecovry", new QFilter[] {qFilter});
    }

    /**
     * Same period scope as the other checks. It counts only material allocations whose allocation
     * dimension differs from a single space, which is the value used to mean "no dimension".
     */
    private boolean validateMatAllocExistCalcKeyCol(long costAccountId) {
        List<Long> periodIds = PeriodHelper.getCurrentPreviousPeriod(costAccountId);
        if (CadEmptyUtils.isEmpty(periodIds))
            return false;
        // 校验材料耗用分配是否存在
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);// 成本账簿
        qFilter.and(new QFilter("period", "in", periodIds));// 存在变更期间
        qFilter.and(new QFilter("allocdim", "!=", " "));// 分配维度
        boolean existCalcKeyCol = QueryServiceHelper.exists("aca_matalloc", new QFilter[] {qFilter});
        // 存在分配维度非空的记录时为true
        if (existCalcKeyCol) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验数据库中当前期间是否有正在生效的物料成本更新策略
     */
    private String validIsUpdateByPeriod(DataSet sysParamDataSet, DataSet typeOrgDataSet, DynamicObject row) {
        // Both values are needed to filter the DataSets. Rows missing either one have already been
        // reported as errors by the caller, so null is returned here.
        DynamicObject acctOrg = row.getDynamicObject("org");
        DynamicObject costAccount = row.getDynamicObject("costaccount");
        if (acctOrg == null || costAccount == null) {
            return null;
        }
        Object orgId = acctOrg.getPkValue();
        Object costAccountId = costAccount.getPkValue();
        Boolean isUpdateByPeriod = row.getBoolean("isupdatebyperiod");
        String reductStrategy = row.getString("reductstrategy");

        // Builds a filter expression from the primary key values. It filters a copy so that the
        // shared DataSet is still whole for the rows that follow.
        DataSet data = sysParamDataSet.copy().filter("org = " + orgId + " and costaccount =" + costAccountId);
        // 新核算组织、成本账簿
        if (data.isEmpty()) {
            data.close();
            try (DataSet typeOrg = typeOrgDataSet.copy()
                .filter("org = " + orgId + " and costaccount =" + costAccountId)) {
                if (typeOrg.isEmpty()) {
                    return noCostTypeTip(row);
                }
            }
            return null;
        }

        // Only the first matching saved row is used.
        Row dbRow = data.next();
        data.close();
        // 物料成本更新策略相同，则不进行校验影响
        Boolean dbIsUpdateByPeriod = dbRow.getBoolean("isupdatebyperiod");
        // If the update-by-period flag is unchanged, none of the remaining checks apply.
        if (isUpdateByPeriod.equals(dbIsUpdateByPeriod)) {
            return null;

        }
        
        // costtype comes from the left join in getDBParam. It is null when no cost-type mapping
        // was effective for this org and account at load time.
        Object dbCostType = dbRow.get("costtype");
        // 未匹配到有效的成本类型时，按照成本核算参数未维护成本类型处理
        if (dbCostType == null) {
            return noCostTypeTip(row);
        }
        
        // The period that holds the current server time, used below as the reference point.
        DynamicObject period = PeriodHelper.getPeriodByDate(TimeServiceHelper.now(), (Long)costAccountId);
        Date effectDate = dbRow.getDate("effectdate");

        // A null effective date means the cost type has no material cost info. A date equal to the
        // default effective date is treated the same way. Both allow the change.
        if (effectDate == null || DateUtils.getDefaultEffectDate().compareTo(effectDate) == 0) {
            return null;
        }
        // 校验当前期间是否有正在生效的物料成本更新策略
        DynamicObject effectPeriod = PeriodHelper.getPeriodByDate(effectDate, (Long)costAccountId);
        String dbReductStrategy = dbRow.getString("reductstrategy");
        // The error is returned only when all three hold: the saved strategy is itemized
        // reduction, the row's new strategy is overall reduction, and the effective period's id is
        // greater than the current period's id. If any one fails, null is returned.
        if (!SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase(dbReductStrategy)
            || !SysParamEnum.OVERALL_REDUCT.getValue().equalsIgnoreCase(reductStrategy)
            || effectPeriod.getLong("id") <= period.getLong("id")) {
            return null;
        }
        return ResManager.loadKDString("保存失败。物料已经在下期进行了标准成本更新，当期不允许修改按期进行成本更新参数。",
            "SysParamSaveOpValidator_4", "macc-cad-opplugin", new Object[0]);
    }

    /**
     * 获取系统相对应组织的成本核算参数
     */
    private DataSet getDBParam() {
        // 获取系统相对应组织的成本核算参数
        QFilter[] filters = new QFilter[] {new QFilter("appnum", "=", "sca"),
            new QFilter("tab", "=", "costaccounttabpage")};
        // Loads the saved sca parameters from the cost-account tab. isupdatebyperiod and
        // reductstrategy are the fields that validIsUpdateByPeriod reads from each matched row.
        DataSet sysParamDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getDBParamSetting",
            "cad_sysparam", "org,costaccount,isupdatebyperiod,reductstrategy", filters, null);
        // 获取成本类型
        DataSet costTypeOrgDataSet = getCostTypeOrg("calorg,costaccount,costtype");
        // 获取所有的物料成本类型
        DataSet costTypeDataSet = costTypeOrgDataSet.copy().select("costtype");
        Set<Long> costTypeIds = new HashSet<>(16);
        for (Row row : costTypeDataSet) {
            costTypeIds.add(row.getLong("costtype"));
        }
        costTypeDataSet.close();
        // The query below groups material cost info by cost type and keeps the greatest
        // effectdate, so each cost type yields one row.
        filters = new QFilter[] {new QFilter("costtype", "in", costTypeIds)};
        // 获取各成本类型物料成本信息的最新生效日期
        DataSet matCostInfoDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getMatCostInfo", "cad_matcostinfo",
                "costtype,effectdate", filters, null).groupBy(new String[] {"costtype"}).max("effectdate").finish();
        // 更新成本更新策略生效日
        costTypeOrgDataSet = costTypeOrgDataSet.leftJoin(matCostInfoDataSet).on("costtype", "costtype")
            .select(costTypeOrgDataSet.getRowMeta().getFieldNames(), new String[] {"effectdate"}).finish();

        // 更新成本类型
        sysParamDataSet = sysParamDataSet.leftJoin(costTypeOrgDataSet).on("org", "calorg").on("costaccount", "costaccount")
            .select(sysParamDataSet.getRowMeta().getFieldNames(), new String[] {"costtype", "effectdate"}).finish();
        // The result has the saved parameter fields plus costtype and effectdate, joined on
        // org=calorg and account. Because of the left joins, parameters with no mapping get a null
        // costtype, and cost types with no cost info get a null effectdate.
        return sysParamDataSet;
    }

    /**
     * Returns cost-type/org mappings with bizstatus "1" whose effectdate is on or before now and
     * whose invaliddate is after now. The caller picks the fields. validateSave passes "calorg
     * org" so that the same "org = ..." filter text works on both DataSets.
     */
    private DataSet getCostTypeOrg(String selectFields) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = {new QFilter("bizstatus", "=", "1"),
            new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date),};
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getCostTypeOrg", "cal_bd_costtypeorg",
            selectFields, filters, null);
    }

    /**
     * Builds the missing-cost-type message from each object's number and name. Both of its callers
     * run only after validIsUpdateByPeriod has confirmed that org and costaccount are non-null.
     */
    private String noCostTypeTip(DynamicObject row) {
        DynamicObject org = row.getDynamicObject("org");
        DynamicObject costAccount = row.getDynamicObject("costaccount");
        return String.format(
            ResManager.loadKDString(
                "保存失败。请先在“成本类型与组织对应表”维护核算组织“%1$s/%2$s”成本账簿“%3$s/%4$s”对应的成本类型。",
                "SysParamSaveOpValidator_18", "macc-cad-opplugin", new Object[0]),
            org.getString("number"), org.getString("name"), costAccount.getString("number"),
            costAccount.getString("name"));
    }
}
