/*
 * Validates a cost BOM setting before save. validateSave checks the product, material version,
 * auxiliary property, BOM type and BOM against each other and against the record, and adds an
 * error message for each failure. As it runs, it builds a list of query filters from the shared
 * conditions, the product and, when they apply, the version and auxiliary property. A local flag
 * records whether every check that matters passed. Only then is cad_bomsetting queried with those
 * filters to reject a second setting for the same combination.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本bom设置保存校验器
 */
public class CadBomSettingSaveOpValidator extends BaseSettingSaveOpValidate {

	@Override
	protected void validateSave(ExtendedDataEntity dataEntity) {
		//公共校验
		List<QFilter> filters = new ArrayList<>();
		// validateCommon adds the shared query conditions to filters, and its result seeds
		// isFrontCheck. Each later failure clears the flag so the duplicate query runs only on a
		// complete, consistent record.
		boolean isFrontCheck = this.validateCommon(dataEntity,filters);
		DynamicObject item = dataEntity.getDataEntity();
		// With no data entity there is nothing to check, so no error is added.
		if(item == null) {
			return;
		}
		//状态为C时不做任何校验
		if ("C".equals(item.getString("status"))) {
			return;
		}
		
		//物料需包含可生产属性
		DynamicObject mat = item.getDynamicObject("material");
		// Without a product the later steps have nothing to read, so validation stops here and the
		// duplicate query never runs.
		if(mat == null) {
			String tips = ResManager.loadKDString("请填写“产品”。","CadBomSettingSaveOpValidator_11","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			return;
		}
		if(!mat.getBoolean("enableproduct")) {
			String tips = ResManager.loadKDString("产品必须包含可生产属性。","CadBomSettingSaveOpValidator_0","macc-cad-opplugin",new Object[0]);
			// This error leaves isFrontCheck unchanged, so the duplicate query can still run after
			// it.
			this.addErrorMessage(dataEntity, tips);
		}
		// Every duplicate query is narrowed to this product's primary key.
		filters.add(new QFilter("material","=", (Long)mat.getPkValue()));
		//是否启用物料版本-需要从物料引用
		boolean isMatversion = BomRouterHelper.isEnableMatversion(mat);
		DynamicObject version = item.getDynamicObject("bomversion");
		DynamicObject costType = item.getDynamicObject("costtype");
		//当版本启用并且成本类型控制版本时，才把物料版本作为单据过滤条件
		if(isMatversion && CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType)?0:costType.getLong("id"))) {
			if(version!=null) {
				// The version joins the duplicate filter only when the product enables versions
				// and the cost type controls them; otherwise settings that differ only in version
				// match the same filter.
				filters.add(new QFilter("bomversion","=", (Long)version.getPkValue()));
			}else {
				String tips = ResManager.loadKDString("请填写“明细信息”和“物料版本”。","CadBomSettingSaveOpValidator_1","macc-cad-opplugin",new Object[0]);
				this.addErrorMessage(dataEntity, tips);
				isFrontCheck = false;
			}
		}
		
		//是否启用辅助属性-需要从物料引用
		boolean isAuxprop = BomRouterHelper.isEnableAuxprop(mat);
		DynamicObject auxprop = item.getDynamicObject("auxprop");
		if(isAuxprop) {
			if(auxprop!=null) {
				// The auxiliary property likewise becomes part of the duplicate filter only when
				// the product enables it.
				filters.add(new QFilter("auxprop","=", auxprop.getPkValue()));
			}else {
				String tips = ResManager.loadKDString("请填写“明细信息”和“辅助属性”","CadBomSettingSaveOpValidator_2","macc-cad-opplugin",new Object[0]);
				this.addErrorMessage(dataEntity, tips);
				isFrontCheck = false;
			}
		}
		//BOM类型
		DynamicObject bom = item.getDynamicObject("bom");
		DynamicObject bomType = item.getDynamicObject("bomtype");
		if(bomType == null) {
			String tips = ResManager.loadKDString("请填写“BOM类型”。","CadBomSettingSaveOpValidator_3","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			isFrontCheck = false;
		}
		// A missing BOM stops validation, because every check below reads the BOM's type, version,
		// auxiliary property or key.
		if(bom == null) {
			String tips = ResManager.loadKDString("请填写“BOM”。","CadBomSettingSaveOpValidator_12","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			return;
		}
		// bom is filled here; its type is read without a null check.
		if(bomType != null && bomType.getLong("id") != bom.getDynamicObject("type").getLong("id")) {
			String tips = ResManager.loadKDString("BOM类型与BOM不匹配。","CadBomSettingSaveOpValidator_4","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			isFrontCheck = false;
		}
		
		//物料版本是否与bom的版本匹配
		long verId = Optional.ofNullable(version).map(s->s.getLong("id")).orElse(0L);
		DynamicObject bomVsr = bom.getDynamicObject("version");
		// A missing version gives verId 0. With versions enabled and a BOM version of id 5, the
		// test 0 != 5 reports a mismatch, but the error is raised only when the cost type also
		// controls versions.
		if(isMatversion && (bomVsr == null || verId != bomVsr.getLong("id"))) {
			if(CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType)?0:costType.getLong("id"))) {//启用和控制
				String tips = ResManager.loadKDString("物料版本与BOM的版本不匹配。","CadBomSettingSaveOpValidator_5","macc-cad-opplugin",new Object[0]);
				this.addErrorMessage(dataEntity, tips);
				isFrontCheck = false; 
			}
		}
		//辅助属性是否与bom的辅助属性匹配
		long auxPropId = Optional.ofNullable(auxprop).map(s->s.getLong("id")).orElse(0L);
		DynamicObject bomAux = bom.getDynamicObject("auxproperty");
		// Same pattern for auxiliary properties: a missing value counts as id 0 and never matches
		// a BOM's filled property, and a BOM with no property fails whenever the product enables
		// them.
		if(isAuxprop && (bomAux == null || auxPropId != bomAux.getLong("id"))) {
			String tips = ResManager.loadKDString("辅助属性与BOM的辅助属性不匹配。","CadBomSettingSaveOpValidator_6","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			isFrontCheck = false;
		}
		//BOM是否与物料匹配
		QFilter filterId = new QFilter("id", "=", bom.getPkValue());
		// The match is by material master id, so the BOM passes when its material shares the
		// product's master id, not only when it is the exact same material.
		QFilter filter = new QFilter("material.masterid", "=", mat.getLong("masterid"));
		if(!QueryServiceHelper.exists("cad_costbom", new QFilter[] {filterId,filter})) {
			String tips = ResManager.loadKDString("产品编码与BOM不匹配。","CadBomSettingSaveOpValidator_7","macc-cad-opplugin",new Object[0]);
			this.addErrorMessage(dataEntity, tips);
			isFrontCheck = false;
		}
		
		/**
		 * chargedefsubelement：物料费用默认子要素、chargestdrate：物料费用标准费率
		 * 校验规则：选择物料\"费用默认子要素\"后，必须填写\"物料费用标准费率\"，否则不允许保存；
		 */
		DynamicObject subEle = (DynamicObject) item.get("chargedefsubelement");
		BigDecimal stdRate = (BigDecimal) item.get("chargestdrate");
		// compareTo ignores scale, so a rate of 0.00 counts as unfilled just like 0.
		if(subEle!=null && stdRate.compareTo(new BigDecimal("0"))==0) {
			String errMsg = ResManager.loadKDString("选择物料“费用默认子要素”后须填写“物料费用标准费率”。",
					"CadBomSettingSaveOpValidator_8", "macc-cad-opplugin", new Object[0]);
			this.addErrorMessage(dataEntity, errMsg);
			isFrontCheck = false;
		}
		
		// A cleared flag ends validation here; the errors already added stand without a duplicate
		// message.
		if(!isFrontCheck) {//前置校验没通过
			return;
		}
		//查看校验:同一成本类型方案、同一物料是否有重复设置成本bom
		String repeatErrStrBody = BaseSettingOpHelper.checkBomSettingRepeated(item, version, filters);
		//是否已存在重复的成本bom设置
		if(QueryServiceHelper.exists("cad_bomsetting", filters.toArray(new QFilter[0]))) {
    		// The %s placeholder in the localized text receives the description returned by
    		// checkBomSettingRepeated, and the combined text becomes the error.
    		repeatErrStrBody = String.format(ResManager.loadKDString("%s已经设置了成本BOM，不允许重复设置。","CadBomSettingSaveOpValidator_10","macc-cad-opplugin",new Object[0]),repeatErrStrBody);
    		this.addErrorMessage(dataEntity, repeatErrStrBody);
    	} 
	}
}
