/*
 * Save operation plugin for the material standard cost price list. It requests the fields it uses,
 * adds PurPriceSaveOpValidate, and after the transaction runs updateData. The first pass over
 * every saved bill sets istoupdate, rounds entry prices, zeroes rates, normalises auxpty and
 * computes keycol; then it updates all the bills. Bills with no currency, or with an entry lacking
 * an element, are reloaded as cad_purprices. A second pass then fills matversion, currency,
 * element, the rounded price and the total amount, and updates those bills again.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料标准成本价目表-保存操作插件
 */
public class PurPriceSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("currency");// 币别
		fieldKeys.add("id");// id
		fieldKeys.add("matversion");// 物料核算版本号
		// 辅助属性
		fieldKeys.add("auxpty");
		fieldKeys.add("element");
		fieldKeys.add("rate");
		fieldKeys.add("istoupdate");
		fieldKeys.add("subelement");
		fieldKeys.add("rate");
		fieldKeys.add("amount");
		fieldKeys.add("price");
		fieldKeys.add("costtype");
		// 物料维度
		fieldKeys.add("material");
		fieldKeys.add("auxpty");
		fieldKeys.add("configuredcode");
		fieldKeys.add("tracknumber");
		fieldKeys.add("project");
		fieldKeys.add("lot");
		// 加工用组合字段keycol
		fieldKeys.add("keycol");
		fieldKeys.add("keycolid");
		fieldKeys.add("pricerule");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");
		fieldKeys.add("datasrc");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//保存校验
		e.addValidator(new PurPriceSaveOpValidate());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		updateData(e);
	}

	/**
	 * 根据数据状态，判断是否需要更新值。
	 */
	private void updateData(EndOperationTransactionArgs e) {
		// ids collects the bills that need the second pass. subElementId collects the subelements
		// whose element must be looked up.
		DynamicObject[] datas = e.getDataEntities();
		Set<Object> ids = new HashSet<>();
		Set<Long> subElementId = new HashSet<>();
		// 获取需要更新的数据项
		for (DynamicObject data : datas) {
			data.set("istoupdate", true);
			if(data.get("currency")==null) {
				ids.add(data.getPkValue());
			}
			// The price precision comes from the cost type's currency. When CadEmptyUtils treats
			// it as empty, prices keep their scale; otherwise 12.3456 at precision 2 becomes 12.35
			// with HALF_UP.
			int priceprecision = data.getInt("costtype.currency.priceprecision");
			DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
			for(DynamicObject en:entity) {
				if(en.get("element")==null) {
					ids.add(data.getPkValue());
					subElementId.add(en.getLong("subelement.id"));
				}
				if(!CadEmptyUtils.isEmpty(priceprecision)) {
					en.set("price", en.getBigDecimal("price").setScale(priceprecision, BigDecimal.ROUND_HALF_UP));
				}
				// 子要素类型不为002时费率置为0
				if (!"002".equals(en.getString("subelement.type"))) {
					en.set("rate", BigDecimal.ZERO);
				}
			}
			// auxpty is replaced by the value CalcDimenHelper derives from the material and the
			// current auxpty, before it goes into keycol.
			data.set("auxpty", CalcDimenHelper.getAffectAuxpty(data.get("material"), data.get("auxpty")));
			// 计算加工用组合字段keycol (物料master+辅助属性+产品配置代码+跟踪号+项目+批号)
			Map<String, Object> keycolMap = new HashMap<>(16);
			// The key uses the material's masterid, not its id.
			keycolMap.put("material", data.get("material.masterid"));
			keycolMap.put("auxproperty", data.get("auxpty"));
			keycolMap.put("configuredcode", data.get("configuredcode.id"));
			keycolMap.put("tracknumber", data.get("tracknumber.id"));
			keycolMap.put("project", data.get("project.id"));
			keycolMap.put("lot", data.get("lot"));
			Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
			data.set("keycol", calcKey.getKeycol());
			// The same key id is written to both keycolid and keycolid_id.
			data.set("keycolid", calcKey.getId());
			data.set("keycolid_id", calcKey.getId());
		}
		// The reload below reads from storage, so the first-pass changes are written first and all
		// bills are persisted even when no second pass follows.
		SaveServiceHelper.update(datas);
		// If every bill has a currency and every entry has an element, nothing more is done.
		if (ids.size() == 0) {
			return;
		}
		// mapElement maps subelement id to element id for the entries collected above.
		Map<Long, Long> mapElement = CommonOp.getElementRelation(subElementId.toArray(new Long[0]));
		DynamicObject[] updateData = BusinessDataServiceHelper.load("cad_purprices",
				"costtype,matversion,currency,amount,entryentity.element,entryentity.subelement,entryentity.price",
				new QFilter[] {new QFilter("id", QCP.in, ids.toArray()) });
		for (DynamicObject data : updateData) {
			// If the cost type does not use material versions, matversion is reset to 0.
			if (!CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))) {
				data.set("matversion", 0L);
			}
			int priceprecision = data.getInt("costtype.currency.priceprecision");
			if(data.get("currency")==null) {
				DynamicObject costType = (DynamicObject) data.get("costtype");
				// A missing currency takes the id of the cost type's currency.
				data.set("currency", costType.getLong("currency.id"));
			}
			BigDecimal subAmount = BigDecimal.ZERO;
			DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
			for(DynamicObject en:entity) {
				if(en.get("element")==null) {
					en.set("element", mapElement.get(en.get("subelement.id")));
				}
				if(!CadEmptyUtils.isEmpty(priceprecision)) {
					en.set("price", en.getBigDecimal("price").setScale(priceprecision, BigDecimal.ROUND_HALF_UP));
				}
				// The amount is the sum of all entry prices after rounding. For example, entries
				// priced 10.00 and 2.50 give 12.50. It is recomputed only for bills reloaded here.
				subAmount = subAmount.add(en.getBigDecimal("price"));
			}
			data.set("amount", subAmount);
		}
		SaveServiceHelper.update(updateData);
	}
}
