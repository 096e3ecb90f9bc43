/*
 * Filters which cost-object records go on to be deleted, and clears what depends on them first. It
 * adds fields to load and registers CostObjectDeleteOpValidator. Before the delete transaction,
 * records with product type "C", the RO business type and a product group are singled out. Other
 * cost objects that point at them through mainproobj are unaudited and deleted first. A
 * singled-out record that is still referenced afterwards is reported as an error and dropped. For
 * the rest, rows in cad_productintogroup with their probill are deleted, and all other records
 * pass straight through.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 成本核算对象删除
 * 1、删除其对应的主产品/副产品
 * 2、删除其对应的联副产品
 * <p>
 * 单据编号：cad_costobject
 */
public class CostObjectDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added so that the loaded entities carry them, since
        // beforeExecuteOperationTransaction reads producttype, biztype, productgroup and probill
        // from each record.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("productgroup");
        fieldKeys.add("producttype");
        fieldKeys.add("mainproobj");
        fieldKeys.add("probill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the check that rejects cost objects referenced by custom cost driver values.
        e.addValidator(new CostObjectDeleteOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> datas = e.getValidExtDataEntities();
        // Collects every record allowed to continue, and at the end it replaces the valid entity
        // list.
        List<ExtendedDataEntity> successList = new ArrayList<>(datas.size());
        // 存放主生产对象副产品成本核算对象
        List<ExtendedDataEntity> mainCostObjs = new ArrayList<>(10);
        // 存放主生产对象副产品成本核算对象id
        List<Long> costObjIds = new ArrayList<>(10);
        // 需要删除的联产品id
        List<Long> probillIds = new ArrayList<>(10);
        // Each record either goes straight into successList or into the three parallel lists,
        // which grow together with one entry per matching record.
        for (ExtendedDataEntity data : datas) {
            DynamicObject dyn = data.getDataEntity();
            String producttype = dyn.getString("producttype");
            String biztype = dyn.getString("biztype");
            DynamicObject productgroupDyn = dyn.getDynamicObject("productgroup");
            // 主生产对象副产品
            if ("C".equals(producttype) &&CostObjectEnum.BIZTYPE_RO.getValue().equals(biztype) && productgroupDyn != null) {
                mainCostObjs.add(data);
                // 成本核算对象id
                costObjIds.add(dyn.getLong("id"));
                // 联副产品id
                probillIds.add(dyn.getLong("probill"));
            } else {
                // 非主生产对象副产品直接删除
                successList.add(data);
            }
        }
        // 主生产对象副产品是否存在联副产品的关联，存在则不允许删除
        if (!costObjIds.isEmpty()) {
            // Matches cost objects whose mainproobj is one of the matching ids, and both queries
            // below reuse it, so the second one sees only what the deletes left behind.
            QFilter filter = new QFilter("mainproobj", "in", costObjIds);
            // 查询引用此主生产对象副产品的成本核算对象
            DataSet resultDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id", filter.toArray(), null);
            List<Long> fids = new ArrayList<>(10);
            for (Row row : resultDs) {
                fids.add(row.getLong("id"));
            }
            // The result set is read fully and closed before the operations run on the collected
            // ids.
            resultDs.close();
            // 反审核并删除关联的成本核算对象
            OperationServiceHelper.executeOperate("unaudit", "cad_costobject", fids.toArray(), OperateOption.create());
            OperationServiceHelper.executeOperate("delete", "cad_costobject", fids.toArray(), OperateOption.create());

            // 主生产对象副产品需要判断联副产品是否引用（是否删除成功）
            // 查询是否还存在联副产品使用此主生产对象副产品
            resultDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,mainproobj", filter.toArray(), null);
            // Holds the ids of matching records that are still referenced, for example {100} if
            // record 200 with mainproobj 100 survived the delete.
            Set<Long> containJoinSideIds = new HashSet<>(10);
            for (Row row : resultDs) {
                containJoinSideIds.add(row.getLong("mainproobj"));
            }
            resultDs.close();
            for (ExtendedDataEntity data : mainCostObjs) {
                DynamicObject dyn = data.getDataEntity();
                Long id = dyn.getLong("id");
                // With containJoinSideIds {100}, record 100 gets an error and stays out of
                // successList, while record 101 is added to it.
                if (containJoinSideIds.contains(id)) {
                    OperateErrorInfo errInfo = new OperateErrorInfo();
                    errInfo.setPkValue(id);
                    errInfo.setLevel(ErrorLevel.Error);
                    errInfo.setMessage(ResManager.loadKDString("删除失败。成本核算对象关联的联副产品被其他单据引用，无法删除。",
                            "CostObjectDeleteOpPlugin_1", "macc-cad-opplugin"));
                    getOperationResult().addErrorInfo(errInfo);
                    // 不删除的成本核算对象保留其联副产品
                    probillIds.removeAll(Collections.singleton(dyn.getLong("probill")));
                } else {
                    successList.add(data);
                }
            }

            // 删除联副产品
            QFilter[] filters = new QFilter[] {new QFilter("probill", "in", probillIds)};
            // Group rows are deleted by probill only for the objects that go on to be deleted.
            DeleteServiceHelper.delete("cad_productintogroup", filters);
        }
        // The valid list is rewritten in place so that only successList records reach the delete
        // transaction.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(successList);
    }
}
