/*
 * Reverses confirmation of non-production fee allocation bills and removes the downstream bills
 * built from them. A batch-level check groups the bills by org, cost account, period and plan
 * scheme. It refuses the whole batch when a cad_auxprodalloc, cad_basicalloc or cad_mfgfeeallocco
 * bill already has a voucher. A per-bill check requires the confirmed status and, unless isPlanMfg
 * holds, no voucher of its own. endOperationTransaction resets the status, deletes related bills
 * per group, then saves.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 
 * 非生产类费用分配单反确认
 *
 *
 */
public class MfgNonProdUnConfirmOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("allocstatus");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("manuorg");
		fieldKeys.add("period");
		fieldKeys.add("billstatus");
		fieldKeys.add("vouchernum");
		fieldKeys.add("modifytime");
		fieldKeys.add("modifier");
		fieldKeys.add("appnum");
		fieldKeys.add("planscheme");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MfgAllocBaseValidator() {
			
			@Override
			public boolean validateAll(ExtendedDataEntity[] datas) {
				// The downstream voucher check runs only when isPlanMfg is false for this entity
				// key.
				if (!isPlanMfg(getEntityKey())) {
					DynamicObject[] billEntitys = new DynamicObject[datas.length];
					for (int i = 0; i < datas.length; i++) {
						billEntitys[i] = datas[i].getDataEntity();
					}
					
					List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(billEntitys);
					MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
					// The three bill types are checked in turn, stopping at the first that reports
					// vouchers. Because the check works on groups rather than single bills, one
					// hit marks every bill in the batch with the same error, and false is
					// returned.
					if (service.isBillGenVounums(importDtos, "cad_auxprodalloc")
							|| service.isBillGenVounums(importDtos, "cad_basicalloc")
							|| service.isBillGenVounums(importDtos, "cad_mfgfeeallocco")) {
						String tip = ResManager.loadKDString("下游的分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。", "MfgNonProdUnConfirmOpPlugin_0",
								"macc-cad-opplugin");
						for (ExtendedDataEntity dataEntity : datas) {
							addErrorMessage(dataEntity, tip);
						}
						return false;
					}
				}
				return true;
			}
			
			@Override
			public void validate(ExtendedDataEntity dataEntity) {
				if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()
						.equals(dataEntity.getDataEntity().getString("allocstatus"))) {
					String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。",
							"MfgNonProdUnConfirmOpPlugin_1", "macc-cad-opplugin");
					addErrorMessage(dataEntity, tips);
				}

				if (!isPlanMfg(getEntityKey())) {
					String vouchernum = dataEntity.getDataEntity().getString("vouchernum");
					// A vouchernum of a single space is treated as empty, just like a null or
					// empty string.
					if (StringUtils.isNotEmpty(vouchernum) && !" ".equals(vouchernum)) {
						String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。",
								"MfgNonProdUnConfirmOpPlugin_2", "macc-cad-opplugin");
						addErrorMessage(dataEntity, tips);
					}
				}
				
			}

		});
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		Date curDate = new Date();
		Long curUserId = Long.parseLong(RequestContext.get().getUserId());
		
		for(DynamicObject dyn : e.getDataEntities()) {
			dyn.set("allocstatus",ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
			dyn.set("billstatus","A");
			dyn.set("modifytime", curDate);
			dyn.set("modifier", curUserId);
		}
		// Related bills are deleted before the bills are saved, using a grouping recomputed from
		// the updated entities; false is passed as the second argument of
		// deleteNonProdAndRelaBills.
		deleteRelaBill(e.getDataEntities());
		SaveServiceHelper.save(e.getDataEntities());
		
	}
	
	/**
	 * 从单据信息中解析生成费用分配单导入的dto
	 * @param billEntitys
	 * @return
	 */
	private List<MfgFeeAllocImportParam> getAllocImportDtos(DynamicObject[] billEntitys) {
		Map<String, MfgFeeAllocImportParam> dtoMap = new HashMap<>(16);
		for(DynamicObject dyn : billEntitys) {
			String sourceEntityType = dyn.getDataEntityType().getName();
			Long orgId = dyn.getLong("org.id");
			Long costaccountId = dyn.getLong("costaccount.id");
			Long planschemeId = dyn.getLong("planscheme.id");
			Long periodId = dyn.getLong("period.id");
			// Bills sharing org, cost account, period and plan scheme map to one parameter object;
			// for example, two bills with org 1, account 2, period 3 and scheme 4 both produce the
			// key "1@2@3@4".
			String key = String.format("%s@%s@%s@%s", orgId,costaccountId,periodId,planschemeId);
			MfgFeeAllocImportParam dto = dtoMap.computeIfAbsent(key, t->{return new MfgFeeAllocImportParam();});
			// Entity type and appnum are overwritten by each bill, so a group keeps the values of
			// its last bill.
			dto.setEntityType(sourceEntityType);
			dto.setOrg(orgId);
			dto.setCostaccount(costaccountId);
			dto.setPeriod(periodId);
			dto.setAppnum(dyn.getString("appnum"));
			if(dto.getManuorg()==null)
				dto.setManuorg(new ArrayList<>());
			Long manuorg = dyn.getLong("manuorg.id");
			// Each manufacturing org id is collected once per group; bills with manuorg 10, 10 and
			// 11 give the list [10, 11].
			if(!dto.getManuorg().contains(manuorg)) {
				dto.getManuorg().add(manuorg);
			}
			// This true is provisional; the loop below replaces it with the org's multi-factory
			// setting.
			dto.setEnableFactory(true);
			dto.setPlanscheme(planschemeId);
		}
		//查询成本中心信息
		List<MfgFeeAllocImportParam> importDtos = new ArrayList<>(dtoMap.values());
		for (MfgFeeAllocImportParam dto : importDtos) {
			boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
			dto.setEnableFactory(enableMulFactory);
			// Cost center ids are filled only for orgs with multi-factory enabled, looked up from
			// the group's manufacturing orgs with "sca"; otherwise they stay unset.
			if (enableMulFactory) {
				dto.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(dto.getOrg(), dto.getManuorg(),"sca"));
			}
		}
		return importDtos;
	}
	
	/**
	 * 删除非生产类费用分配单关联的下游单据
	 * @param billEntitys
	 */
	private void deleteRelaBill(DynamicObject[] billEntitys) {
		List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(billEntitys);
		MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
		for (MfgFeeAllocImportParam importDto : importDtos) {
			service.deleteNonProdAndRelaBills(importDto,false);
		}
	}
}
