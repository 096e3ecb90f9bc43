/*
 * Runs before each imported record is written and fills in cost element numbers the import left
 * out. It rejects records whose element and sub-element do not belong together. For the header,
 * and for each entry row that has a sub-element, a missing element is looked up from the
 * sub-element through cad_subelement, cad_elementdetail and cad_element, then written back into
 * the data map. Each pair is then checked through the same lookup chain, and the first mismatching
 * row ends the check. Any failure message or exception text is both logged and added to the import
 * log list.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

public class ResourceImportOpPlugin implements IImportPlugin {


    private Log logger = LogFactory.getLog(ResourceImportOpPlugin.class);

    /**
     * Returns true only when every checked entry row and the header match. Every false return sets
     * msg first, and the finally block then records it.
     */
    @Override
    public boolean beforeImportData(
            Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        String msg = null;
        try {
            //判断单据头元素与成本子要素是否匹配
            String elementNumber = "";
            String subelementNumber = "";

           // The field value's text is parsed as JSON into a map, and its number is read. Without
           // a sub-element, the number stays empty.
           if (data.get("subelement") != null) {
               HashMap<String, Object> subelementMap = (HashMap<String, Object>) JSONUtils.cast(data.get("subelement").toString(),
                       HashMap.class);
               subelementNumber = (String) subelementMap.get("number");
           }

            // When the element is given, its number is used for the header check. Otherwise a map
            // holding the number derived from the sub-element is stored as the element, and
            // elementNumber stays empty for the check below.
            if (data.get("element") != null) {
                HashMap<String, Object> elementMap = (HashMap<String, Object>) JSONUtils.cast(data.get("element").toString(),
                        HashMap.class);
                elementNumber = (String) elementMap.get("number");
            }else{
                // 如果成本要素为null，根据子要素传入值
                Map<String, Object> setMap = new HashMap<>();
                setMap.put("number", this.getElementNumber(subelementNumber));
                data.put("element", setMap);
            }
            // The entry rows are parsed from the JSON text of entryentity.
            List<HashMap> parseArray = JSON.parseArray(data.get("entryentity").toString(), HashMap.class);
            List<HashMap> resultArray = new ArrayList<>();
            for (HashMap map : parseArray) {
                String attaelementNumber = "";
                // Rows without a sub-element skip the check but are still kept.
                if (map.get("attasubelement") != null) {
                    HashMap<String, Object> attaSubElementMap = (HashMap<String, Object>) JSONUtils.cast(map.get("attasubelement").toString(),
                            HashMap.class);
                    String attaSubElementNumber = (String) attaSubElementMap.get("number");// 分录成本子要素编码
                    if (map.get("attaelement") != null) {
                        HashMap<String, Object> attaElementMap = (HashMap<String, Object>) JSONUtils.cast(map.get("attaelement").toString(),
                                HashMap.class);
                        attaelementNumber = (String) attaElementMap.get("number");// 分录本体要素编码
                    }else{
                        // 分录中根据子要素传入值
                        Map<String, Object> setMap = new HashMap<>();
                        // As for the header, the filled-in element goes into the row map, and
                        // attaelementNumber stays empty for the check.
                        setMap.put("number", this.getElementNumber(attaSubElementNumber));
                        map.put("attaelement", setMap);
                    }
                    // The first mismatching row rejects the whole record, and later rows are not
                    // examined.
                    Boolean matchElementAndSub = isMatchElementAndSub(attaelementNumber, attaSubElementNumber);
                    if (!matchElementAndSub) {
                        msg = ResManager.loadKDString("\u5355\u636e\u4f53\u8981\u7d20\u4e0e\u5b50\u8981\u7d20\u4e0d\u5339\u914d\u3002", "ResourceImportOpPlugin_0", "macc-cad-opplugin");
                        return false;
                    }
                }
               // Rows are collected in order and stored back under entryentity, so the filled-in
               // attaelement maps reach the saved data.
               resultArray.add(map);
            }
            data.put("entryentity", resultArray);

            // The header pair is checked only after all rows pass, so a row mismatch message takes
            // precedence.
            Boolean matchElementAndSub = isMatchElementAndSub(elementNumber, subelementNumber);
            if (matchElementAndSub) {
                return true;
            }else {
                msg = ResManager.loadKDString("\u5355\u636e\u5934\u8981\u7d20\u4e0e\u5b50\u8981\u7d20\u4e0d\u5339\u914d\u3002", "ResourceImportOpPlugin_1", "macc-cad-opplugin");
                return false;
            }

        } catch (Exception e) {
            // An exception without a message is logged by its class name, so the row is not
            // rejected without a reason.
            msg = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.toString();
            return false;
        } finally {
            // The finally block runs on every return path but writes only when msg is set, so a
            // passing record logs nothing.
            if (StringUtils.isNotEmpty(msg)) {
                logger.error(msg);
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }

        }

    }

    /**
     * 判断子要素和要素是否匹配
     */
    public Boolean isMatchElementAndSub(String elementNumber ,String subElementNumber) {
        //获取子要素ID

        QFilter filter = new QFilter("number", "=", subElementNumber);
        // Matching is lenient: an unknown sub-element number, an unknown element number or a
        // sub-element with no element detail rows all count as a match.
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{filter});
        if (subelementDetail.size() == 0) {
            return true;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        //通过子要素ID,获取要素ID
        QFilter filter1 = new QFilter("subelement", "=", subelementId);
        // Only the first detail row's element is compared. A sub-element listed under more than
        // one element is therefore judged by whichever row the query returns first.
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{filter1});

        QFilter filter2 = new QFilter("number", "=", elementNumber);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element", "id", new QFilter[]{filter2});
        if (elementDetail.size() == 0 ) {
            return true;
        }
        long elementId = elementDetail.get(0).getLong("id");

        if (resultDetail.size() == 0) {
            return true;
        } else {
            // For example, if the detail row gives element id 5, an element number that resolves
            // to id 5 matches and one that resolves to 6 does not.
            long element = resultDetail.get(0).getLong("element");
            if (element == elementId) {
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Follows the chain from sub-element number to element id to element number, using only the
     * first row at each step. It returns an empty string as soon as any lookup finds no row.
     */
    private String getElementNumber(String subElementNumber){
        String elementNumber = "";
        //1. 获取子要素ID
        QFilter filter = new QFilter("number", "=", subElementNumber);
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{filter});
        if (subelementDetail.size() == 0) {
            return elementNumber;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        // 2. 查询成本要素明细中与成本子要素id一致的要素id
        QFilter filter1 = new QFilter("subelement", "=", subelementId);
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{filter1});
        if (resultDetail.size() == 0) {
            return elementNumber;
        }
        long elementId = resultDetail.get(0).getLong("element");
        // 3. 查询要素数据
        QFilter filter2 = new QFilter("id", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element", "number", new QFilter[]{filter2});
        if (elementDetail.size() == 0) {
            return elementNumber;
        }
        // 4. 获取要素编码
        elementNumber = elementDetail.get(0).getString("number") + "";
        return elementNumber;
    }

}
