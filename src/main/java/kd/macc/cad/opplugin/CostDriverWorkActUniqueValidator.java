/*
 * Save-time check that each work activity is linked to at most one cost driver with isrelatedwork
 * set. For each entity in the batch, it first looks at drivers already accepted earlier in the
 * same batch, then queries stored cad_costdriver records other than itself. A clash adds an error
 * naming the other driver's number; otherwise this driver claims the activity.
 */
package kd.macc.cad.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本动因工作活动唯一性校验：关联作业的成本动因，一个工作活动只能被一个成本动因关联
 */
public class CostDriverWorkActUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 本批次中已关联的工作活动 -> 成本动因编码
        Map<Long, String> batchWorkActs = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject costDriver = dataEntity.getDataEntity();
            long workActId = costDriver.getLong("workactivity.id");
            // Drivers not linked to work, or with no activity (id 0), are skipped and claim
            // nothing.
            if (!costDriver.getBoolean("isrelatedwork") || workActId == 0L) {
                continue;
            }
            String other = batchWorkActs.get(workActId);
            // The database is queried only when no earlier driver in the batch holds the activity,
            // so a batch hit is the one named in the message.
            if (other == null) {
                QFilter filter = new QFilter("workactivity", "=", workActId);
                filter.and(new QFilter("isrelatedwork", "=", Boolean.TRUE));
                // Excluding its own id keeps a re-saved driver from clashing with its own stored
                // record.
                filter.and(new QFilter("id", "!=", costDriver.getPkValue()));
                DynamicObject exist = QueryServiceHelper.queryOne("cad_costdriver", "id,number", filter.toArray());
                if (exist != null) {
                    other = exist.getString("number");
                }
            }
            // Only accepted drivers claim the activity. With A and B both on activity 7 and
            // nothing stored, A is accepted and B is told that A holds it.
            if (other != null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s失败，工作活动已被成本动因“%2$s”关联，一个工作活动只能关联一个成本动因，请修改。",
                        "CostDriverWorkActUniqueValidator_0", "macc-cad-opplugin", new Object[0]),
                        this.getOperationName(), other));
            } else {
                batchWorkActs.put(workActId, costDriver.getString("number"));
            }
        }
    }
}
