/*
 * Validates planned output quantity bills on save. For bills whose source is 0, the business date
 * must not fall after the planned completion date, comparing calendar days only; a later business
 * date is a fatal error. Imported rows carry source "1" and skip this check. onPreparePropertys
 * loads the date, quantity, status and app fields these steps read.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 计划生产数量-保存操作执行插件。<br>
 *               <br>
 */
public class PlannedOutputBillSaveOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(PlannedOutputBillSaveOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("planneddate");
		fieldKeys.add("bizdate");
		fieldKeys.add("qty");
		fieldKeys.add("totalinqty");
		fieldKeys.add("baseunit");
		fieldKeys.add("creator.id");
		fieldKeys.add("totalinqty");
		fieldKeys.add("wipqty");
		fieldKeys.add("closestatu");
		fieldKeys.add("source");
		fieldKeys.add("fromlogid");
		fieldKeys.add("appnum");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject planOutputBill = dataEntity.getDataEntity();
					// Formatting to yyyy-MM-dd and parsing back drops the time of day. For
					// example, 10:00 and 08:00 on the same day compare equal, so a same-day
					// planned date passes.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					// The int source is turned into a string and compared to "0"; bills with other
					// source values skip the date check.
					if ("0".equals(String.valueOf(planOutputBill.getInt("source")))) {
						Date bizdate = planOutputBill.getDate("bizdate");
						Date planneddate = planOutputBill.getDate("planneddate");
						try {
							// compareTo returns a positive value only when bizdate is on a later
							// day than planneddate, and only that case is rejected.
							if (formatter.parse(formatter.format(bizdate))
									.compareTo(formatter.parse(formatter.format(planneddate))) > 0) {
								addFatalErrorMessage(dataEntity,
										ResManager.loadKDString("不满足条件：“计划完工日期≥业务日期”。",
												"PlannedOutputBillSaveOpPlugin_0", "macc-cad-opplugin"));
							}
						} catch (ParseException e) {
							// A parse failure is only logged, so that bill passes validation.
							logger.error(e);
						}
					}
				}
			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		// Only the first bill's appnum is read, so that bill stands for the whole batch.
		if (!CadEmptyUtils.isEmpty(datas) && !"aca".equals(datas[0].getString("appnum"))) {
			return;
		}
	}
}
