/*
 * Validates a cost routing setting before save. A missing cost type, routing or routing type, or a
 * routing type outside A, B and C, ends validation with those errors. Otherwise the shared checks,
 * a duplicate-material check and a duplicate-setting check run, and each adds its message when it
 * returns text. Finally each material entry must name a material and, if that material enables
 * auxiliary properties, an auxiliary property.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.BomRouterHelper;

/**
 * 工艺路线设置保存校验器
 */
public class CadRouterSettingSaveOpValidator extends BaseSettingSaveOpValidate {
	// 工艺类型字典
	private final List<String> routerTypeList = Arrays.asList("A", "B", "C");

	@Override
	protected void validateSave(ExtendedDataEntity dataEntity) {
		List<QFilter> filters = new ArrayList<>();
		DynamicObject item = dataEntity.getDataEntity();
		if(item == null) {
			return;
		}
		//基础校验
		if(!this.checkBaseInfo(dataEntity, item)) {
			return;
		}
		//公共校验
		this.validateCommon(dataEntity,filters);
		String errTips = null;
		//校验物料分录中是否有相同产品
		errTips = BaseSettingOpHelper.checkSameMaterial(item);
		if(StringUtils.isNotEmpty(errTips)) {
    		this.addErrorMessage(dataEntity, errTips);
    	}
		//查看校验:同一成本类型方案、相同工艺类型、工艺路线是否重复
		String routerType = item.getString("routertype");
		// checkBaseInfo has passed, so routerType is A, B or C, and the else branch covers A and
		// B.
		if("C".equals(routerType)) {//通用
			errTips = BaseSettingOpHelper.checkNonMaterial(item,filters);
		}else {//精细A、B
			errTips = BaseSettingOpHelper.checkHashMaterial(item,filters);
		}
		if(StringUtils.isNotEmpty(errTips)) {
    		this.addErrorMessage(dataEntity, errTips);
    	}
		
		DynamicObjectCollection entrys = item.getDynamicObjectCollection("materialentry");
		for(DynamicObject entry : entrys) {
			DynamicObject mat = entry.getDynamicObject("material");
			if(mat==null) {
				String tips = ResManager.loadKDString("请填写“物料信息.物料编码”字段","CadRouterSettingSaveOpValidator_8","macc-cad-opplugin",new Object[0]);
				this.addErrorMessage(dataEntity, tips);
				// The first entry without a material stops the loop, so entries after it are not
				// checked.
				return;
			}
			//是否启用辅助属性
			boolean isAuxprop = BomRouterHelper.isEnableAuxprop(mat);
			DynamicObject auxprop = entry.getDynamicObject("auxpty");
			if(isAuxprop && auxprop == null) {
				String tips = ResManager.loadKDString("请填写“物料信息.辅助属性”字段","CadRouterSettingSaveOpValidator_7","macc-cad-opplugin",new Object[0]);
				this.addErrorMessage(dataEntity, tips);
			}
		}
	}
	
	/**
	 * Runs every check before returning, so all missing items are reported together. A blank
	 * routing type fails twice: an empty string is not in routerTypeList, so both the missing and
	 * the wrong-value messages are added.
	 */
	private boolean checkBaseInfo(ExtendedDataEntity dataEntity,DynamicObject item) {
		//成本类型
		DynamicObject costType = item.getDynamicObject("costtype");
		boolean result = true;
		if(costType == null) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("成本类型不存在。","CadRouterSettingSaveOpValidator_0","macc-cad-opplugin",new Object[0]));
			result = false;
		}
		//工艺路线
		if(item.getDynamicObject("router") == null) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("工艺路线不存在。","CadRouterSettingSaveOpValidator_1","macc-cad-opplugin",new Object[0]));
			result = false;
		}
		//工艺类型:固定为A,B,C
		String routerType = item.getString("routertype");
		if(StringUtils.isEmpty(routerType)) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型不存在。","CadRouterSettingSaveOpValidator_2","macc-cad-opplugin",new Object[0]));
			result = false;
		}
		//工艺类型是A,B,C
		if(!routerTypeList.contains(routerType)) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型所填值不正确，正确为(A,B,C)。","CadRouterSettingSaveOpValidator_3","macc-cad-opplugin",new Object[0]));
			result = false;
		}
		return result;
	}
	
}
