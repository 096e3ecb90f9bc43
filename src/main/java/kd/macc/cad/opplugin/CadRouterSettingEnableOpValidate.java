package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本工艺路线方案设置启用校验器
 */
public class CadRouterSettingEnableOpValidate extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			checkUnique(dataEntity);
		}
	}

	private void checkUnique(ExtendedDataEntity dataEntity) {
		List<QFilter> filters = new ArrayList<>();
		// Reloads the saved record by id, so the check sees stored values rather than the
		// operation's in-memory entity. costtype must be set, since costType is read without a null
		// check.
		DynamicObject item = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), "cad_routersetting");
		String routerType = item.getString("routertype");
		String errTips = null;
		// 成本类型
		DynamicObject costType = item.getDynamicObject("costtype");
		
		// Excludes the record itself so it never counts as its own duplicate.
		filters.add(new QFilter("id", "!=", item.getPkValue()));
		filters.add(new QFilter("costtype", "=", costType.getPkValue()));
		// For general type C, any non-empty helper result is replaced by a message naming the cost
		// type. Types A and B pass the helper text through unchanged.
		if("C".equals(routerType)) {//通用
			errTips = BaseSettingOpHelper.checkNonMaterial(item,filters);
			if(StringUtils.isNotEmpty(errTips)) {
				String repeatErrStrHead = costType.getLocaleString("name").getLocaleValue();
				errTips = String.format(ResManager.loadKDString("%s已经设置了通用的成本工艺路线。","CadRouterSettingEnableOpValidate_1","macc-cad-opplugin",new Object[0]),repeatErrStrHead);
			}
		}else {//精细A、B
			errTips = BaseSettingOpHelper.checkHashMaterial(item,filters);
		}
		if(StringUtils.isNotEmpty(errTips)) {
    		this.addErrorMessage(dataEntity, errTips);
    	}
	}
}
