/*
 * Reopens closed planned output quantity bills. The validator requires each bill to be closed, and
 * rejects a bill whose cost object has business status "B", matched without regard to case. After
 * the transaction, each bill is reloaded in full. Its work-in-progress quantity is recomputed as
 * the planned quantity minus the total quantity in, floored at zero. Its close information is
 * cleared, and all bills are saved together.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description : 计划生产数量。启用操作请求执行插件。<br>
 *              <br>
 */
public class PlannedOutputEnableOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("closestatu");
		fieldKeys.add("costobject.bizstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();

				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject planOutputBill = dataEntity.getDataEntity();
					// 当生产数量未关闭时提示报错信息：生产数量未关闭不能执行启用操作。
					if (!planOutputBill.getBoolean("closestatu")) {
						addErrorMessage(dataEntity, ResManager.loadKDString("不能启用。计划生产数量归集未关闭。",
								"PlannedOutputEnableOpPlugin_0", "macc-cad-opplugin"));
					}
					// 业务状态校验：对应的成本核算对象为B-已结算时，不允许启用。
					String bizStatus = planOutputBill.getString("costobject.bizstatus");
					if ("B".equalsIgnoreCase(bizStatus)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("不能启用，成本核算对象已结算。",
								"PlannedOutputEnableOpPlugin_1", "macc-cad-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		// Primary keys are gathered in a set, so a bill passed twice is loaded once.
		Set<Object> ids = new HashSet<>(16);
		for (DynamicObject data : datas) {
			ids.add(data.getPkValue());
		}

		// Reloads the bills with the full cad_plannedoutputbill type, because the operation
		// prepared only closestatu and costobject.bizstatus, and this step also reads qty and
		// totalinqty and writes the close fields.
		DynamicObject[] plannedOutput = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"));
		for (DynamicObject plan : plannedOutput) {
			BigDecimal wipQty = plan.getBigDecimal("qty").subtract(plan.getBigDecimal("totalinqty"));
			// Negative or zero results are stored as 0. For example, qty 100 and totalinqty 30
			// give 70; qty 100 and totalinqty 120 give -20, so 0 is stored.
			plan.set("wipqty", BigDecimal.ZERO.compareTo(wipQty) < 0 ? wipQty : 0);
			// Resets the closing user, time, style and flag so the bill reads as open again.
			plan.set("closeuser", 0);
			plan.set("closedatetime", null);
			plan.set("closestyle", null);
			plan.set("closestatu", false);
		}
		// One update call persists all the reloaded bills.
		SaveServiceHelper.update(plannedOutput);
	}
}
