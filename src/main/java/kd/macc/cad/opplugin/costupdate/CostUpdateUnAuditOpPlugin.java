/*
 * Controls the unaudit of a cost update application bill. The validator refuses bills whose update
 * status is "Y". After the operation transaction, bills still at "N" that hold a linked
 * established-bill id have those cad_costupdateestablished records deleted by id.
 */
package kd.macc.cad.opplugin.costupdate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本更新申请单-反审核插件
 */
public class CostUpdateUnAuditOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Both fields are read in endOperationTransaction, and updatestatus is also read by the
		// validator.
		fieldKeys.add("updatestatus");
		fieldKeys.add("updatebillid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject costupdatebill = dataEntity.getDataEntity();
					// Only the status "Y" blocks the unaudit; any other value passes.
					if ("Y".equals(costupdatebill.getString("updatestatus"))) {
						addErrorMessage(dataEntity, ResManager.loadKDString("单据已完成更新，不能反审核。", "CostUpdateUnAuditOpPlugin_0", "macc-cad-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 删除 已建立成本更新单
		DynamicObject[] updateBills = e.getDataEntities();
		List<Long> deleteIds = new ArrayList<>(updateBills.length);
		for (DynamicObject updateBill : updateBills) {
			// Only unfinished bills with a non-empty linked id contribute an id, so finished bills
			// and bills without a link keep their records.
			if ("N".equals(updateBill.getString("updatestatus")) && !CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
				deleteIds.add(updateBill.getLong("updatebillid"));
			}
		}

		// The delete call is skipped entirely when no ids were collected.
		if (!CadEmptyUtils.isEmpty(deleteIds)) {
			DeleteServiceHelper.delete("cad_costupdateestablished", new QFilter[]{new QFilter("id", QCP.in, deleteIds)});
		}
	}
}
