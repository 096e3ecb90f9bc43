/*
 * Checks and closes out price lists when they are audited. The four types are the material
 * standard processing, material standard purchase, resource standard rate and standard outsource
 * price lists. onPreparePropertys requests the dimension fields each entity type needs. For the
 * audit operation, the validator rejects a bill whose dimensions repeat an earlier bill in the
 * same batch, or that match an already audited record (status "C") with the same effective and
 * expiry dates. After the operation transaction, endOperationTransaction gives other audited
 * records that have the same dimensions and the default expiry date a new expiry date: the audited
 * bill's effective date. The entity name from billEntityType picks the dimension fields in all
 * three places, so these branches must be kept in step.
 */
package kd.macc.cad.opplugin;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 *<p>
 * 单据：物料标准加工价目表，物料标准采购价目表，资源标准费率价目表，标准委外价目表<br>
 * 操作：审核，服务端插件
 *</p>
 */
public class PriceAuditPlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Each field read later by the validator and by endOperationTransaction is requested here, so
	 * it is loaded into the data entities.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("pricerule");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("billstatus");
        // cad_purprices and cad_outsourceprice share one dimension set built on material.
        // cad_resourcerate uses work center and resource.
        String entityName = billEntityType.getName();
        if ("cad_purprices".equals(entityName) 
        		|| "cad_outsourceprice".equals(entityName)) {
        	fieldKeys.add("auxpty");
        	fieldKeys.add("configuredcode");
        	fieldKeys.add("tracknumber");
        	fieldKeys.add("project");
        	fieldKeys.add("lot");
        	fieldKeys.add("material");
        }
        if ("cad_resourcerate".equals(entityName)) {
        	fieldKeys.add("workcenter");
        	fieldKeys.add("resource");
        }
        // cad_resourceout also loads material and manuorg, though neither the validator nor
        // buildCommonFilter filters on them for this entity.
        if ("cad_resourceout".equals(entityName)) {
        	fieldKeys.add("material");
        	fieldKeys.add("resource");
        	fieldKeys.add("auxpty");
        	fieldKeys.add("route");
        	fieldKeys.add("processseq");
        	fieldKeys.add("operationno");
        	fieldKeys.add("manuorg");
        }
    }
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator reads the entity name once, when it is built, from the outer
        // plugin's billEntityType.
        e.getValidators().add(new AbstractValidator() {
            String entityName = PriceAuditPlugin.this.billEntityType.getName();
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                if(dataEntities==null) {
                	return;
                }
                // 仅针对审核操作做校验
                if ("audit".equals(this.getOperateKey())) {
                	// 返回错误支持一次显示多条，此时可能存在两种情况：
                	// 1 选择的多条记录中存在完全一样的记录(所有维度完全相同)
                	// 2 数据库中已存在已审核的记录
                	List<String> keys = new ArrayList<>(dataEntities.length);
                	// For each bill, two things are built side by side: a database filter list and
                	// a string key. The key joins the cost type id and price rule id with "@",
                	// then adds the entity's dimensions. For example, cost type 101 and price rule
                	// 202 give "101@202". For cad_resourcerate with work center 7 and resource 8,
                	// this becomes "101@202@7@8".
                	for (ExtendedDataEntity dataEntity : dataEntities) {
                		DynamicObject dynamicObject = dataEntity.getDataEntity();
                		List<QFilter> filters = new ArrayList<>(10);
                		// 查询数据库中是否已存在相同维度的已审核单据
                		filters.add(new QFilter("costtype", QCP.equals, dynamicObject.getLong("costtype.id")));
                		filters.add(new QFilter("pricerule", QCP.equals, dynamicObject.getLong("pricerule.id")));
                		// "C" is the billstatus value for an audited record, so only audited rows
                		// can block the audit.
                		filters.add(new QFilter("billstatus", QCP.equals, "C"));
                		// The database check matches the dates too; the batch key never
                		// includes them.
                		QFilter effFilter = new QFilter("effectdate", QCP.equals, dynamicObject.getDate("effectdate"));
                		QFilter expFilter = new QFilter("expdate", QCP.equals, dynamicObject.getDate("expdate"));
                		filters.add(effFilter);
                		filters.add(expFilter);
                		// getString on the id paths gives the text form of the ids, so two bills
                		// with equal ids produce equal keys.
                		String key = dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("pricerule.id");
                		if ("cad_purprices".equals(entityName) 
                				|| "cad_outsourceprice".equals(entityName)) {
                			filters.add(new QFilter("material", QCP.equals, dynamicObject.getLong("material.id")));
                			filters.add(new QFilter("auxpty", QCP.equals, dynamicObject.getLong("auxpty.id")));
                			filters.add(new QFilter("configuredcode", QCP.equals, dynamicObject.getLong("configuredcode.id")));
                			filters.add(new QFilter("tracknumber", QCP.equals, dynamicObject.getLong("tracknumber.id")));
                			filters.add(new QFilter("project", QCP.equals, dynamicObject.getLong("project.id")));
                			filters.add(new QFilter("lot", QCP.equals, dynamicObject.getString("lot")));
                			key = key + "@" + dynamicObject.getString("material.id") + "@" + 
                						dynamicObject.getString("auxpty.id") + "@" +
                						dynamicObject.getString("configuredcode.id") + "@" + 
                						dynamicObject.getLong("tracknumber.id") + "@"+
                						dynamicObject.getString("project.id") +"@" +
                						dynamicObject.getString("lot");
                		}
                		// The ifs are separate, not else-if, but the entity names differ, so at
                		// most one branch adds dimensions.
                		if ("cad_resourcerate".equals(entityName)) {
                			filters.add(new QFilter("workcenter", QCP.equals, dynamicObject.getLong("workcenter.id")));
                			filters.add(new QFilter("resource", QCP.equals, dynamicObject.getLong("resource.id")));
                			key = key + "@" + dynamicObject.getString("workcenter.id") + "@" + dynamicObject.getString("resource.id");
                		}
                		if ("cad_resourceout".equals(entityName)) {
                			filters.add(new QFilter("resource", QCP.equals, dynamicObject.getLong("resource.id")));
                			filters.add(new QFilter("route", QCP.equals, dynamicObject.getLong("route.id")));
                			filters.add(new QFilter("processseq", QCP.equals, dynamicObject.getString("processseq")));
                			filters.add(new QFilter("operationno", QCP.equals, dynamicObject.getString("operationno")));
                			key = key + "@" + dynamicObject.getString("resource.id") + "@" + 
                						dynamicObject.getLong("route.id") + "@" + 
                						dynamicObject.getString("processseq")+"@" + 
                						dynamicObject.getString("operationno");
                		}
                		// The in-batch check flags only later repeats; the first bill with a given
                		// key passes it and still gets the database check. A flagged repeat skips
                		// the database query.
                		if (keys.contains(key)) {
                			// 相同维度的组合不允许同时审核
                			addErrorMessage(dataEntity, ResManager.loadKDString("相同维度的组合不允许同时审核。", "PriceAuditPlugin_0",
                					"macc-cad-opplugin", new Object[0]));
                		} else {
                			// Only an audited record with the same dimensions and the same
                			// effective and expiry dates blocks the audit.
                  			boolean exists = QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]));
                			// The query matches the bill's own dates exactly, so an audited record
                			// with the same dimensions but other dates does not block.
                			if (exists) {
				            	// 当前维度组合已经存在已审核的价目表，不允许重复审核
                				addErrorMessage(dataEntity, ResManager.loadKDString("当前维度组合已经存在已审核的价目表，不允许重复审核。", 
				            			"PriceAuditPlugin_1", "macc-cad-opplugin", new Object[0]));
                			}
                		}
                		// The key is added even when the bill was flagged, so a third or later
                		// repeat in the batch is flagged as well.
                		keys.add(key);
                	}
                }
            }
        });
    }
    
    /**
     * For each bill in the operation, this loads other audited records with the same dimensions
     * whose expiry date equals DateUtils.getDeFaultExpDate(), then sets their expiry to this
     * bill's effective date. For example, an open-ended record meets a new bill effective on day
     * D, and the old record now expires on D. All changed records are saved in one call after the
     * loop; with no matches, an empty array is passed.
     */
    @Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
    	super.endOperationTransaction(e);
    	String entityName = billEntityType.getName();
    	// 获取当前正在执行的操作的数据包
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject data : dynamicObjects) {
        	// 已存在相同维度、失效日期为默认失效日期的已审核旧记录时，
        	// 将旧记录的失效日期重置为当前记录的生效日期，并保存
        	List<QFilter> filters = new ArrayList<>(10);
			// Excluding the bill's own id keeps the bill being audited from closing itself, since
			// it may also carry the default expiry date.
			filters.add(new QFilter("id", QCP.not_equals, data.getLong("id")));
			filters.add(new QFilter("billstatus", QCP.equals, "C"));
			filters = buildCommonFilter(data, filters, entityName);
			// Only expdate is loaded because it is the only field changed and saved.
			DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "expdate", filters.toArray(new QFilter[0]));
			for (DynamicObject obj : objs) {
				// If two bills in the batch match the same old record, each is loaded separately
				// and added to saveList, and both copies are saved.
				obj.set("expdate", data.getDate("effectdate"));
            	saveList.add(obj);
			}
        }
        // A single save for the whole batch writes every record closed out by the loop above.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
	}

	/**
	 * 同一个维度的组合<br>
	 * 成本类型、价格规则、默认失效日期及各单据的维度字段<br>
	 */
	private List<QFilter> buildCommonFilter(DynamicObject data, List<QFilter> filters, String entityName) {
		// The caller's list is appended to and returned. Unlike the validator, this matches the
		// default expiry date and ignores the bill's own effective and expiry dates.
		filters.add(new QFilter("costtype", QCP.equals, data.getLong("costtype.id")));
		filters.add(new QFilter("pricerule", QCP.equals, data.getLong("pricerule.id")));
		filters.add(new QFilter("expdate", QCP.equals, DateUtils.getDeFaultExpDate()));
		if ("cad_purprices".equals(entityName) 
        		|| "cad_outsourceprice".equals(entityName)) {
			filters.add(new QFilter("material", QCP.equals, data.getLong("material.id")));
			filters.add(new QFilter("auxpty", QCP.equals, data.getLong("auxpty.id")));
			filters.add(new QFilter("configuredcode", QCP.equals, data.getLong("configuredcode.id")));
			filters.add(new QFilter("tracknumber", QCP.equals, data.getLong("tracknumber.id")));
			filters.add(new QFilter("project", QCP.equals, data.getLong("project.id")));
			filters.add(new QFilter("lot", QCP.equals, data.getString("lot")));
		}
		if ("cad_resourcerate".equals(entityName)) {
			filters.add(new QFilter("workcenter", QCP.equals, data.getLong("workcenter.id")));
			filters.add(new QFilter("resource", QCP.equals, data.getLong("resource.id")));
		}
		if ("cad_resourceout".equals(entityName)) {
			filters.add(new QFilter("resource", QCP.equals, data.getLong("resource.id")));
			filters.add(new QFilter("route", QCP.equals, data.getLong("route.id")));
			filters.add(new QFilter("processseq", QCP.equals, data.getString("processseq")));
			filters.add(new QFilter("operationno", QCP.equals, data.getString("operationno")));
		}
		return filters;
	}
}
