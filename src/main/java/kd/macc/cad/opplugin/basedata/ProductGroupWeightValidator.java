/*
 * Checks allocation weights on a product group's entries and on each entry's nested weightentry
 * rows. For manually sourced groups, an entry with alloctype "2" must have a weight in [0,100)
 * under grouptype "2" and in (0,100) otherwise. The nested rows of every entry are checked
 * whatever the source. They are allowed only under product type "A", and a sub-element needs a
 * non-zero weight or fixed amount. A weight and a fixed amount cannot both be non-zero, and an
 * element needs a sub-element.
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Keeps no state; every check works on the entities passed to one validate call.
 */
public class ProductGroupWeightValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject productGroup = dataEntity.getDataEntity();

			// Only "MANUAL" turns on the entry weight range check. A null, empty or other source
			// skips it but still runs the nested row checks.
			String source = productGroup.getString("source");
			//数据来源
			String grouptype = productGroup.getString("grouptype");
			//分组类型

			DynamicObjectCollection entrys
					= productGroup.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// 数据来源为“MANUAL”时校验
				if (!StringUtils.isEmpty(source) && "MANUAL".equals(source)) {
					String allocType = entry.getString("alloctype");
					if ("2".equals(allocType)) {
						BigDecimal weight = entry.getBigDecimal("weight");
						// A weight of 0 passes under grade but fails otherwise; 100 fails both,
						// and 99.5 passes both.
						if ("2".equals(grouptype)) {
							//分组类型为等级
							if (weight.compareTo(BigDecimal.ZERO) < 0 || weight.compareTo(new BigDecimal(100)) >= 0) {
								addErrorMessage(dataEntity, ResManager.loadKDString("手工新增权重范围：0≤权重<100)。", "ProductGroupWeightValidator_5", "macc-cad-opplugin", new Object[0]));

							}
						} else {
							if (weight.compareTo(BigDecimal.ZERO) <= 0 || weight.compareTo(new BigDecimal(100)) >= 0) {
								addErrorMessage(dataEntity, ResManager.loadKDString("手工新增权重范围:0<权重<100。", "ProductGroupWeightValidator_1", "macc-cad-opplugin", new Object[0]));
							}
						}
					}
				}
				// The nested rows are read for every entry, even when the range check above was
				// skipped.
				DynamicObjectCollection allocEntry = entry.getDynamicObjectCollection("weightentry");
				String producttype = entry.getString("producttype");
				for (DynamicObject allocentry : allocEntry) {
					// Fields are read as strings for the null tests; the weight and the fixed amount
					// count as filled only when their values are not zero.
					Object element = allocentry.getString("element");
					Object subElement = allocentry.getString("subelement");
					Object allocweight = allocentry.getString("allocweight");
					//分配权重
					Object fixedAmt = allocentry.getString("fixedamt");
					//固定金额
					if (!CadEmptyUtils.isEmpty(allocentry) && !"A".equals(producttype)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("联产品分配权重明细有数据，产品类型要为联产品。", "ProductGroupWeightValidator_2", "macc-cad-opplugin", new Object[0]));
					}

					// With a sub-element set, a weight and a fixed amount that are both zero fail,
					// and one non-zero value is enough.
					if (!StringUtils.isEmpty(subElement)) {
						if (allocentry.getBigDecimal("allocweight").compareTo(BigDecimal.ZERO) == 0
								&& allocentry.getBigDecimal("fixedamt").compareTo(BigDecimal.ZERO) == 0) {
							addErrorMessage(dataEntity, ResManager.loadKDString("联产品分配权重明细有数据，分配权重必录。", "ProductGroupWeightValidator_3", "macc-cad-opplugin", new Object[0]));
						}
					}

					if (allocweight != null && fixedAmt != null) {
						// A weight of 30 with a fixed amount of 500 is rejected; either value
						// alone passes.
						if (allocentry.getBigDecimal("allocweight").compareTo(BigDecimal.ZERO) != 0
								&& allocentry.getBigDecimal("fixedamt").compareTo(BigDecimal.ZERO) != 0) {
							addErrorMessage(dataEntity, ResManager.loadKDString("联产品分配权重明细不符合规范，“分配权重”和“固定金额”不支持同时录入。", "ProductGroupWeightValidator_9", "macc-cad-opplugin", new Object[0]));
						}
					}

					// A row that names an element but no sub-element is rejected.
					if (element != null && subElement == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请填写成本子要素。", "ProductGroupWeightValidator_4", "macc-cad-opplugin", new Object[0]));
					}
				}

			}
		}
	}
}
