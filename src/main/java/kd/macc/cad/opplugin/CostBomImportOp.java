/*
 * Import hooks for cost BOMs. Before a row is imported, it rejects rows whose main product and
 * co-products repeat a material number. After import, it fills an empty control strategy on the
 * new records from the creating organization and saves them.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 成本BOM引入插件
 */
public class CostBomImportOp implements IImportPlugin {

    private static final Log logger = LogFactory.getLog(CostBomImportOp.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        // 引入前校验，不通过则返回false终止后续处理，并将原因写入 importlogs

        try{

            // 编码不允许重复：主产品、联产品、副产品
            Set<String> numberSet= new HashSet<>(16);
            // The material and each copentry row arrive as JSON text and are parsed into maps only
            // to read their number.
            HashMap materialMap= JSONUtils.cast(data.get("material").toString(), HashMap.class);
            String materialNumber= (String) materialMap.get("number");
            numberSet.add(materialNumber);
            List<HashMap> copentry= JSON.parseArray(data.get("copentry").toString(), HashMap.class);
            for(HashMap entry:copentry){
                HashMap copentrymaterial= JSONUtils.cast(entry.get("copentrymaterial").toString(), HashMap.class);
                String copMatNumber= (String) copentrymaterial.get("number");
                numberSet.add(copMatNumber);
            }
            // The set holds one number per distinct material, so any repeat makes it smaller than
            // the row count plus one. Example: main M1 with entries M2 and M1 gives a set of 2
            // against 3, and the row is rejected.
            if(numberSet.size()!=copentry.size()+1){
                // 不通过
                importlogs.add(new ImportLogger.ImportLog("引入失败。主产品、联产品、副产品编号存在重复。"));
                return false;
            }
        }catch (IOException e){
            importlogs.add(new ImportLogger.ImportLog("引入失败。数据解析异常。"));
            logger.error(e.getMessage());
            return false;
        }
        // 通过
        return true;
    }

    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        // pkIds 引入成功后的单据id
        if (!CollectionUtils.isEmpty(pkIds)) {
            DynamicObject[] costBoms = BusinessDataServiceHelper.load("cad_costbom", "createorg,ctrlstrategy",
                    new QFilter[] { new QFilter("id", "in", pkIds) });
            for (DynamicObject costBom : costBoms) {
                // The create org id picks the base data control strategy for cad_costbom; records
                // that already hold a strategy keep it.
                String createOrgId = costBom.getDynamicObject("createorg").getString("id");
                if (StringUtils.isEmpty(costBom.getString("ctrlstrategy"))) {
                    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                    costBom.set("ctrlstrategy", bdCtrlStrgy);
                }
            }
            // 补全引入单据的控制策略
            SaveServiceHelper.save(costBoms);
        }

    }

}
