/*
 * Checks each purchase price row during an import save and records a message for every problem it
 * finds instead of stopping at the first one. It first normalizes the row: an empty or manual
 * source gets the manual pricing rule, and the effective date is truncated. It then requires a
 * bill number that no other cad_purprices record uses, and a cost type that is not of the
 * calculating kind. When a material is set, it also checks the price-affecting auxiliary
 * properties, the size and sign of the amount, and the cost sub-element entry rows. In those rows,
 * flagged "002" rows must equal the summed "001" prices times their rate.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 用途:采购价格引入保存校验
 */
public class PurPriceSaveOpValidate extends ImportSaveOpValidate {
    //物料
    private static final String MATTYPE = "001";
    //成本
    private static final String MATCOST = "002";

    /**
     * Each check adds a message and carries on, so one pass reports all the problems it finds.
     * Only a missing material ends the method early, and that skips every check from the auxiliary
     * property onward.
     */
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject item = dataEntity.getDataEntity();
        String dataSrc = item.getString("datasrc");
        // A row with no source or a manual source always gets the manual pricing rule, written to
        // both the reference and its id field. Rows from other sources keep the rule they carry.
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            item.set("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
            item.set("pricerule_id", PriceRuleConstants.PUR_MANUALLY_ID);
        }
        // The effective date is truncated to the start of its day, so the saved value carries no
        // time part.
        item.set("effectdate", DateUtils.getDayStartTime(item.getDate("effectdate")));
        // Excluding the row's own primary key lets an existing bill be saved again without
        // matching itself as a duplicate bill number.
        QFilter qfId = new QFilter("id", "!=", item.getPkValue());
        String billNo = item.getString("billno");
        if (StringUtils.isEmpty(billNo)) {
            addMessage(dataEntity, ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5355\u636e\u7f16\u53f7\u201d\u3002", "PurPriceSaveOpValidate_0", "macc-cad-opplugin"));
        }
        QFilter qfBillNo = new QFilter("billno", "=", billNo);
        // This is true only when some other cad_purprices record already has this bill number.
        if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfId, qfBillNo})) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("\u5df2\u5b58\u5728\u5355\u636e\u7f16\u53f7%s\u3002", "PurPriceSaveOpValidate_26", "macc-cad-opplugin"), item.getString("billno")));
        }

        DynamicObject costType = item.getDynamicObject("costtype");
        // An import into a cost type whose type equals the calculating value is rejected.
        if(CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))){
            String tips = ResManager.loadKDString("\u4e0d\u652f\u6301\u6210\u672c\u7c7b\u578b\u4e3a\u201c\u6838\u7b97\u6210\u672c\u201d\u7684\u5f15\u5165\u3002", "PurPriceSaveOpValidate_2", "macc-cad-opplugin");
            this.addErrorMessage(dataEntity, tips);
        }
        DynamicObject mat = item.getDynamicObject("material");
        if (mat == null){
            return;
        }
        Set<Long> auxptyId = new HashSet<>();
        // Gathers the ids of the material's auxiliary properties that are flagged as affecting
        // price. isAuxprop becomes true only when at least one is found, and it stays false when
        // the material does not use auxiliary properties.
        Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
        Boolean isAuxprop = false;
        if (isUseAuxpty){
            DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
            for (DynamicObject auxptyEntry : auxptyEntries){
                if (auxptyEntry.getBoolean("isaffectprice")==true){
                    auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                    isAuxprop = true;
                }

            }
        }
        DynamicObject auxpty = item.getDynamicObject("auxpty");
        if (isAuxprop){
            if(auxpty == null){
                addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002", "PurPriceSaveOpValidate_7", "macc-cad-opplugin"));
            }else {
                // The second property of the chosen auxiliary value is read as text and searched
                // for each gathered flex field. A value that lacks any price-affecting property
                // gets the same message as a missing value.
                Boolean notAuxpty = checkAuxptyExist(auxptyId, (String) auxpty.get(1));
                if (notAuxpty){
                    addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002", "PurPriceSaveOpValidate_7", "macc-cad-opplugin"));
                }
            }
        }
        String amountStr = item.getString("amount");
        // Splitting on a literal dot puts the integer digits first, and more than 13 characters
        // there is rejected. For example, "12345678901234.50" gives 14. A minus sign counts toward
        // the 13.
        String[] amountInfos = amountStr.split("\\.");
        if (amountInfos.length > 0 && amountInfos[0].length() > 13 ){
            addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u6807\u51c6\u91d1\u989d\u201d\u5df2\u8d85\u8fc7\u53ef\u5b58\u50a8\u7684\u6570\u636e\u8303\u56f4\uff0c\u8bf7\u8c03\u6574\u8d39\u7387\u3002", "PurPriceSaveOpValidate_10", "macc-cad-opplugin"));
        }
        // A negative amount is rejected separately from the length check above. A null amount
        // skips this test.
        BigDecimal amount =  item.getBigDecimal("amount");
        // - 标准金额”不能小于0，请调整成本子要素的标准单价
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u6807\u51c6\u91d1\u989d\u201d\u4e0d\u80fd\u5c0f\u4e8e0\uff0c\u8bf7\u8c03\u6574\u6210\u672c\u5b50\u8981\u7d20\u7684\u6807\u51c6\u5355\u4ef7\u3002", "PurPriceSaveOpValidate_25", "macc-cad-opplugin"));
        }
        DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
        // An empty entry is reported, and the loops below then have nothing to check.
        if (entry.size() == 0){
            addErrorMessage(dataEntity, ResManager.loadKDString("\u7269\u6599\u5bf9\u5e94\u6210\u672c\u5b50\u8981\u7d20\u4fe1\u606f\u7684\u5206\u5f55\u4e3a\u7a7a\uff0c\u8bf7\u5b8c\u5584\u8be5\u5206\u5f55\u7684\u6570\u636e\u540e\u518d\u8bd5\u3002", "PurPriceSaveOpValidate_11", "macc-cad-opplugin"));
        }
        // Sums the price of every row whose sub-element type is MATTYPE. This sum is the base for
        // the rate check on MATCOST rows.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject en : entry){
            if (MATTYPE.equals(en.getString("subelement.type"))){
                sum = sum.add(en.getBigDecimal("price"));
            }
        }
        // index numbers rows from 1 and is bumped before the type filter. Every row therefore
        // keeps its own number, and the rate message uses index - 1.
        int index = 1;
        Set<Long> innerSubElement = new HashSet<>();
        for (DynamicObject en : entry){
            long subElement = en.getLong("subelement.id");
            // The first row with a given sub-element id is accepted, and each later row with the
            // same id is reported.
            if (innerSubElement.contains(subElement)){
                addErrorMessage(dataEntity,  String.format(ResManager.loadKDString("\u5206\u5f55\u7b2c%s\u884c\u6210\u672c\u8981\u7d20\u4e0e\u6210\u672c\u5b50\u8981\u7d20\u91cd\u590d\u3002", "PurPriceSaveOpValidate_15", "macc-cad-opplugin"), index));
            }else {
                innerSubElement.add(subElement);
            }
            index ++;
            // Only MATCOST rows go on to the rate check.
            if (!MATCOST.equals(en.getString("subelement.type"))){
                continue;
            }
            //物料子要素取值金额*比率(百分比)
            int priceprecision = costType.getInt("currency.priceprecision");
            // The rate is a percentage: it is divided by 100 to 10 places, multiplied by the sum
            // and rounded to the currency precision. For example, sum 33.33 and rate 10 give
            // 3.333, which becomes 3.33 at precision 2.
            BigDecimal priceCalc = sum.multiply(en.getBigDecimal("rate").divide(new BigDecimal(100), 10, BigDecimal.ROUND_HALF_UP)).setScale(priceprecision, RoundingMode.HALF_UP);
            // The result is rescaled to the row price's own scale. With precision 4 and a price of
            // scale 2, 3.3333 becomes 3.33 before the comparison.
            priceCalc = priceCalc.setScale(en.getBigDecimal("price").scale(), RoundingMode.HALF_UP);
            // Only sub-elements flagged supmaterielcount must match. Other MATCOST rows pass with
            // any price.
            if (en.getBoolean("subelement.supmaterielcount") && (en.getBigDecimal("price").compareTo(priceCalc)) != 0){
                //子要素判断：是否用于算物料算成本
                addErrorMessage(dataEntity,  String.format(ResManager.loadKDString("\u5206\u5f55\u7b2c%s\u884c\u4e0d\u7b49\u4e8e\u7269\u6599\u5b50\u8981\u7d20*\u6bd4\u7387\u3002", "PurPriceSaveOpValidate_16", "macc-cad-opplugin"), index -1));
            }
        }

    }

    /**
     * Returns true as soon as one property's flex field is not a key of flex. An empty set
     * returns false.
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex){
        Boolean isNotExist = false;
        // Loads the bd_auxproperty records for the gathered ids and looks for each flex field as a
        // quoted key followed by a colon in the text. For example, a field named size is found
        // only if the text contains "size" in quotes followed by a colon.
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty){
            if (!flex.contains("\"" + aux.getString("flexfield") + "\":")){
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }
}
