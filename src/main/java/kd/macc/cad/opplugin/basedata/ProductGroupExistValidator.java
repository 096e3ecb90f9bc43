/*
 * Checks product groups before an operation and adds an error to each group that breaks a product
 * rule. For grouping basis "1", each entry's material is checked two ways so that one material is
 * not both a main product ("C") and a by-product ("B"). It is compared against groups earlier in
 * the same batch, through two maps shared across all entities. It is also compared against stored
 * enabled groups through verifyProductTypeUnique. Manual groups of basis "1" or "2" are then
 * passed to verifyCurrProductUnique, which looks for another stored group already holding the same
 * main product, or for basis "2" the same first material.
 */
package kd.macc.cad.opplugin.basedata;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品组约束校验：
 * 1、同一个分组依据下的产品组，其物料+辅助属性不能相同；（主+副产品组同一物料不允许相同）
 * 2、手工新增产品组时任一条件成立，则不允许新增：同一应用组织下，同一分组依据下已存在主产品组、同一应用组织下，同一分组依据下存在等级产品组；
 * 3、同一物料不允许既是主产品，又是副产品。
 * 
 */
public class ProductGroupExistValidator extends AbstractValidator {

	/**
	 * 1、同一个分组依据下的产品组，其物料+辅助属性不能相同；（主+副产品组同一物料不允许相同）
	 * 2、手工新增产品组时任一条件成立，则不允许新增：
	 * 	同一应用组织下，同一分组依据下已存在主产品组、同一应用组织下，同一分组依据下存在等级产品组；
	 * 3、同一物料不允许既是主产品，又是副产品。
	 */
	@Override
	public void validate() {
		// Maps a material id to the number of the group that recorded it in this batch, so a
		// conflict found without a query can still name the group.
		Map<Long, String> matGroupMap = Maps.newHashMapWithExpectedSize(32);
		// Maps a product type code to the material ids recorded so far; a "C" entry looks up the
		// "B" set and a "B" entry the "C" set.
		Map<String,Set<Long>> typeMatMap = Maps.newHashMapWithExpectedSize(2);
		
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Prefix passed as %1$s to every error message: the operation name followed by a comma.
		String errorOpName = String.format(ResManager.loadKDString("%1$s失败%2$s", "ProductGroupExistValidator_9", "macc-cad-opplugin"),this.getOperationName(),"，");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject productGroup = dataEntity.getDataEntity();
			String groupType = productGroup.getString("grouptype");
			// Errors are raised only for groups whose source is "MANUAL"; other groups are still
			// recorded in the batch maps.
			boolean isManual = "MANUAL".equals(productGroup.getString("source"));
			DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
			DynamicObject mainProductEntry = null;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				//同一分组依据下的产品组物料+辅助属性不能相同批量校验
				if ("1".equals(groupType)) {
					String productType = entry.getString("producttype");
					String existDiffProductTypeGroup = "";
					DynamicObject material = entry.getDynamicObject("material");
					//1、手工新增产品组的分组依据为主联副，则不允许同一产品关联多个产品组
					if(isManual){
						// With a null product type, the query matches any other stored group
						// holding this material, so a manual basis "1" group cannot reuse a
						// product already in another group.
						String existCoProductToMulGroup = verifyProductTypeUnique(entry,productGroup,null);
						if(!StringUtils.isEmpty(existCoProductToMulGroup)){
							DynamicObject productDy = entry.getDynamicObject("material");
							String productNumber = productDy.getString("number");
							String productName = productDy.getString("name");
							addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%1$s手工新增产品组的分组依据为“主联副”时，不允许同一产品关联多个产品组，请检查产品“%2$s/%3$s”在产品组“%4$s”的设置"
											, "ProductGroupExistValidator_5", "macc-cad-opplugin"),
											errorOpName,productNumber,productName,existCoProductToMulGroup));
						}
					}
					//2、同一应用组织+主产品+辅助属性不能既作为主产品，又作为副产品
					if("C".equals(productType)){
						// A main product whose material was recorded earlier in the batch as a
						// by-product conflicts with that group, and no query is made.
						Set<Long> byProductMatSet = typeMatMap.get("B");
						long mainMat = material.getLong("id");
						if(byProductMatSet != null && byProductMatSet.contains(mainMat)){
							existDiffProductTypeGroup = matGroupMap.get(mainMat);
						}else{
							// Set only when there is no batch conflict; if several "C" entries
							// qualify, the last one is passed to verifyCurrProductUnique.
							mainProductEntry = entry;
							existDiffProductTypeGroup = verifyProductTypeUnique(entry,productGroup,"B");
						}
					}else if("B".equals(productType)){
						Set<Long> mainMatSet = typeMatMap.get("C");
						long byProductMat = material.getLong("id");
						if(mainMatSet != null && mainMatSet.contains(byProductMat)){
							existDiffProductTypeGroup = matGroupMap.get(byProductMat);
						}else{
							existDiffProductTypeGroup = verifyProductTypeUnique(entry,productGroup,"C");
						}
					}
					//同一物料既是主产品，也是副产品
					if(!StringUtils.isEmpty(existDiffProductTypeGroup) && isManual){
						DynamicObject productDy = entry.getDynamicObject("material");
						String productNumber = productDy.getString("number");
						String productName = productDy.getString("name");
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s不支持同一物料即是主产品又是副产品，请检查产品“%2$s/%3$s”在产品组“%4$s”的设置"
										, "ProductGroupExistValidator_6", "macc-cad-opplugin"),
										errorOpName,productNumber,productName,existDiffProductTypeGroup));
					}else{
						// Recording after the check keeps an entry from matching itself; for
						// non-manual groups, conflicting materials are recorded too.
						matGroupMap.put(material.getLong("id"), productGroup.getString("number"));
						typeMatMap.computeIfAbsent(productType, type->new HashSet<>()).add(entry.getDynamicObject("material").getLong("id"));
					}
				}
			}
			
			//存在主产品组，则不支持手工再进行新增主产品组
			if(isManual && ("1".equals(groupType) 
					|| "2".equals(groupType))){
				// For basis "1" with no main product entry, this returns null, so no error
				// follows.
				String existProductGroupName = verifyCurrProductUnique(mainProductEntry,productGroup);

				if(existProductGroupName != null){
					if("1".equals(groupType)){
						if(mainProductEntry == null){
							return;
						}
						DynamicObject productDy = mainProductEntry.getDynamicObject("material");
						String productNumber = productDy.getString("number");
						String productName = productDy.getString("name");
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s产品“%2$s/%3$s”在产品组“%4$s”中已设置为主产品，不允许重复设置。"
										, "ProductGroupExistValidator_7", "macc-cad-opplugin"),
										errorOpName,productNumber,productName,existProductGroupName));
					}else if("2".equals(groupType)){
						//等级类型的产品组只允许存在一个
						DynamicObject productDy = productGroup.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("material");
						String productNumber = productDy.getString("number");
						String productName = productDy.getString("name");
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s产品“%2$s/%3$s”在产品组“%4$s”中已存在，不能设置多个“等级”类型的产品组。"
										, "ProductGroupExistValidator_8", "macc-cad-opplugin"),
										errorOpName,productNumber,productName,existProductGroupName));
					}
					
				}
			}
		}
		
	}

	/**
	 * 同一应用组织+主产品+辅助属性不能既作为主产品，又作为副产品
	 * 
	 * @param entry 产品组分录
	 * @param productGroup 产品组
	 * @param productType 产品类型，为空时不按产品类型过滤
	 * @return 已存在的产品组名称，以“；”分隔；不存在时为空串
	 */
	private String verifyProductTypeUnique(DynamicObject entry, DynamicObject productGroup,String productType) {
		// Returns the names of other stored groups that clash with this entry, joined by "；", or
		// an empty string when there are none.
		String groupType = productGroup.getString("grouptype");
		DynamicObject org = productGroup.getDynamicObject("calorg");
		// The group must carry an accounting org, since its key is read directly.
		QFilter orgFilter = new QFilter("calorg","=",org.getPkValue());
		orgFilter.and(new QFilter("enable","=",'1'));
		// Only groups for the same probill value are compared.
		orgFilter.and(new QFilter("probill","=",productGroup.getLong("probill")));
		
		// A saved group excludes itself by id; a group with no key yet has nothing to exclude.
		if(productGroup.getPkValue() != null)
			orgFilter.and(new QFilter("id","!=",productGroup.getPkValue()));
		orgFilter.and(new QFilter("grouptype","=",groupType));
		// An empty product type leaves product type unfiltered, so a match on any entry type
		// counts.
		if(!StringUtils.isEmpty(productType)){
			orgFilter.and(new QFilter("entryentity.producttype","=",productType));
		}
		Object materialId = entry.getDynamicObject("material").getPkValue();
		orgFilter.and(new QFilter("entryentity.material","=",materialId));
		// Version and auxiliary property narrow the match only when set on the entry; when they
		// are unset, groups with any value match.
		DynamicObject matVersion = entry.getDynamicObject("matversion");
		if(matVersion != null)
			orgFilter.and(new QFilter("entryentity.matversion","=",matVersion.getPkValue()));
		DynamicObject auxpty = entry.getDynamicObject("auxpty");
		if(auxpty != null)
			orgFilter.and(new QFilter("entryentity.auxpty","=",auxpty.getPkValue()));
		
		// Only groups in effect at this moment count: effectdate <= now and expdate strictly after
		// now.
		Date now = new Date();
		orgFilter.and(new QFilter("effectdate","<=",now));
		orgFilter.and(new QFilter("expdate",">",now));
		
		DynamicObjectCollection productGroupName = QueryServiceHelper.query("cad_productintogroup", "name",
				new QFilter[] { orgFilter });
		String existDiffProductTypeGroup = "";
		StringBuilder sb  = new StringBuilder();
		if (!CollectionUtils.isEmpty(productGroupName)) {
			productGroupName.forEach(s -> {
				sb.append(s.get("name")).append("；");
			});
			// Drops the trailing separator, e.g. rows "A" and "B" build "A；B；" and return "A；B".
			existDiffProductTypeGroup = sb.substring(0,sb.length()-1);
		}
		return existDiffProductTypeGroup ;
	}
	
	/**
	 * 同一应用组织下，同一分组依据下存在主产品组
	 * 同一应用组织下，同一分组依据下存在等级产品组
	 * @param entry 主产品分录
	 * @param productGroup 产品组
	 * @return 已存在的产品组名称，不存在时为null
	 */
	private String verifyCurrProductUnique(DynamicObject entry,DynamicObject productGroup) {
		// Returns the name of the first stored group that clashes, or null.
		String groupType = productGroup.getString("grouptype");
		if(entry == null && "1".equals(groupType)){
			return null;
		}
		DynamicObject org = productGroup.getDynamicObject("calorg");
		QFilter orgFilter = new QFilter("calorg","=",org.getPkValue());
		orgFilter.and(new QFilter("enable","=",'1'));

		if(productGroup.getPkValue() != null)
			orgFilter.and(new QFilter("id","!=",productGroup.getPkValue()));
		orgFilter.and(new QFilter("grouptype","=",groupType));
		
		// Basis "2" matches any other enabled basis "2" group in the org that holds the first
		// entry's material, with no probill, version or date filter.
		if("2".equals(groupType)){
			DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
			// A group without entries, or whose first entry has no material, cannot clash.
			if(entries.isEmpty())
				return null;
			DynamicObject targetEntry = entries.get(0);
			DynamicObject dynamicObject = targetEntry.getDynamicObject("material");
			if(dynamicObject == null){
				return null;
			}
			Object materialId = dynamicObject.getPkValue();
			orgFilter.and(new QFilter("entryentity.material","=",materialId));
			DynamicObjectCollection query = QueryServiceHelper.query("cad_productintogroup", "name",
					new QFilter[] { orgFilter });
			if (!CollectionUtils.isEmpty(query)) {
				return query.get(0).getString("name");
			}
		}else if(entry != null && "1".equals(groupType)){
			// Basis "1" matches only groups of the same probill in which this material is a main
			// product ("C").
			orgFilter.and(new QFilter("probill","=",productGroup.getLong("probill")));
			orgFilter.and(new QFilter("entryentity.producttype","=","C"));
			Object materialId = entry.getDynamicObject("material").getPkValue();
			orgFilter.and(new QFilter("entryentity.material","=",materialId));
			DynamicObject matVersion = entry.getDynamicObject("matversion");
			if(matVersion != null)
				orgFilter.and(new QFilter("entryentity.matversion","=",matVersion.getPkValue()));
			DynamicObject auxpty = entry.getDynamicObject("auxpty");
			if(auxpty != null)
				orgFilter.and(new QFilter("entryentity.auxpty","=",auxpty.getPkValue()));
			
			// This range is applied only when both dates are set. It matches existing groups whose
			// period overlaps this one.
			Date effectiveDate = productGroup.getDate("effectdate");
			Date invalidDate = productGroup.getDate("expdate");
			if (effectiveDate != null && invalidDate != null) {
				orgFilter.and(new QFilter("effectdate","<=",invalidDate))
						.and(new QFilter("expdate",">=",effectiveDate));
			}

			
			DynamicObjectCollection query = QueryServiceHelper.query("cad_productintogroup", "name",
					new QFilter[] { orgFilter });
			if (!CollectionUtils.isEmpty(query)) {
				return query.get(0).getString("name");
			}
		}
		return null;
	}
}
