/*
 * Validates each product group's entry rows, checking required fields and that the rows are
 * distinct in the way the group's grouptype demands. One pass over the entries skips rows without
 * a material and runs the checks for "1", "2" or "3" on the rest. That pass also gathers keys into
 * sets and counts main products. After the pass, set sizes are compared with the number of
 * material rows to detect repeats. Errors are attached to the data entity through addErrorMessage
 * and do not stop the pass, so one group can collect several messages.
 */
package kd.macc.cad.opplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Keeps no state between calls: every set and counter is local to one data entity inside validate.
 */
public class ProductGroupUniqueValidator extends AbstractValidator {

    /**
     * Used only to record the generated keys when the combination check finds a repeat.
     */
    private static final Log logger = LogFactory.getLog(ProductGroupUniqueValidator.class);

    @Override
    public void validate() {

        // Each entity in the batch is checked on its own, with fresh sets and counters.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject productGroup = dataEntity.getDataEntity();
            // Chooses the branch of the switch for every row. A value other than "1", "2" or "3"
            // leaves verifyUniqueSet empty, so with at least one material row the
            // combination-repeat message is raised.
            String groupType = productGroup.getString("grouptype");
            String groupField = productGroup.getString("groupfield");

            DynamicObjectCollection entries
                    = productGroup.getDynamicObjectCollection("entryentity");

            // Counts rows of product type "C" under grouptype "1"; after the loop it must be
            // exactly one.
            int mainProductSum = 0;
            // All four sets are sized to the entry count. The final checks compare the set sizes
            // with the count of rows that have a material, since rows with no material add no key.
            int materialRows = 0;
            // Collects composite row keys for grouptype "1" and "3".
            Set<String> verifyUniqueSet = new HashSet<>(entries.size());
            // Collects product numbers for grouptype "2", which must end with a single product.
            Set<String> productNumbers = new HashSet<>(entries.size());
            Set<String> groupCateSet = new HashSet<>(entries.size());
            Set<String> auxStringSet = new HashSet<>(entries.size());
            // With no entries, materialRows stays 0 and every set is empty, so all size checks
            // pass and only grouptype "1" fails, for lacking a main product.
            if (!CadEmptyUtils.isEmpty(entries)) {
                Iterator<DynamicObject> entryIt = entries.iterator();
                // i counts every row, rows without a material too, so a message names the row's own number.
                int i = 0;

                while (entryIt.hasNext()) {
                    DynamicObject entry = entryIt.next();
                    DynamicObject product = entry.getDynamicObject("material");
                    // A row without a material gets no checks and no key, and it is not counted in
                    // materialRows.
                    if (product == null) {
                        i++;
                        continue;
                    }
                    materialRows++;
                    switch (groupType) {
                        case "1":
                            //分组依据为主联副时，只校验auxpty。
                            boolean enableAux = BomRouterHelper.isEnableAuxprop(product);
                            // The auxiliary property is required only when BomRouterHelper reports
                            // that the material enables it.
                            if (enableAux && entry.getDynamicObject("auxpty") == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”已启用影响成本的辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_17", "macc-cad-opplugin", new Object[0]), i + 1, product.getString("name")));
                            }

                            // A manual allocation type "2" with a weight of exactly zero is
                            // rejected here; ProductGroupWeightValidator checks the range of
                            // non-zero weights.
                            if ("2".equals(entry.getString("alloctype")) && entry.getBigDecimal("weight").compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("“分配类型”为手工指定时，需录入“分配权重”。", "ProductGroupUniqueValidator_2", "macc-cad-opplugin", new Object[0]));
                            }
                            String productType = entry.getString("producttype");
                            if (StringUtils.isBlank(productType)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，产品类型未填写。", "ProductGroupUniqueValidator_3", "macc-cad-opplugin", new Object[0]), i + 1));
                            }

                            if (StringUtils.isEmpty(entry.getString("alloctype"))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，分配类型未填写。", "ProductGroupUniqueValidator_4", "macc-cad-opplugin", new Object[0]), i + 1));
                            }
                            if ("C".equals(productType)) {
                                mainProductSum++;
                            }

                            // The key joins material pk, product type (a blank type becomes a
                            // space), version pk or "0", and auxpty pk or "0" with '_'. Material
                            // 101, type "C", no version, aux 7 gives "101_C_0_7"; two such rows
                            // share one set entry, so the set's size falls below materialRows.
                            StringBuilder sb = new StringBuilder();
                            sb.append(entry.getDynamicObject("material").getPkValue()).append('_');
                            sb.append(StringUtils.isEmpty(entry.getString("producttype")) ? " " : entry.getString("producttype")).append('_');
                            sb.append(entry.getDynamicObject("matversion") == null ? "0" : entry.getDynamicObject("matversion").getPkValue()).append('_');
                            sb.append(entry.getDynamicObject("auxpty") == null ? "0" : entry.getDynamicObject("auxpty").getPkValue());
                            verifyUniqueSet.add(sb.toString());
                            break;
                        case "2":
                            //如果分组字段=bd_invtype 则不需要是辅助属性
                            if (groupField.equals("bd_invtype")) {
                                if (StringUtils.isEmpty(entry.getString("groupcategory"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%s行，分组类型未填写。", "ProductGroupUniqueValidator_5", "macc-cad-opplugin", new Object[0]), i + 1));
                                }

                                // Only filled categories enter the set, so a missing one also
                                // leaves the set smaller than materialRows.
                                if (entry.getDynamicObject("groupcategory") != null) {
                                    groupCateSet.add(entry.getDynamicObject("groupcategory").getString("number"));
                                }
                            }
                            if (groupField.equals("bd_auxproperty")) {
                                // The string value serves both for the presence test and as the
                                // uniqueness key.
                                String auxString = entry.getString("auxpty");
                                //如果分组字段=bd_auxproperty  auxpty不能为空
                                boolean enableAuxByField = BomRouterHelper.isEnableAuxprop(product);
                                if (enableAuxByField && auxString == null) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分组字段=辅助属性，产品信息第%1$s行“%2$s”启用了辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_19", "macc-cad-opplugin", new Object[0]), i + 1, product.getString("name")));
                                }
                                // Separate from the presence test: it adds an error whenever
                                // enableAuxNotEffCost returns false for the material.
                                if (!BomRouterHelper.enableAuxNotEffCost(product)) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”未启用辅助属性，请切换分组字段。", "ProductGroupUniqueValidator_16", "macc-cad-opplugin", new Object[0]), i + 1, product.getString("name")));
                                }
                                auxStringSet.add(auxString);
                            }
                            // Product numbers are collected for every grade row with a material,
                            // whatever the group field.
                            productNumbers.add(product.getString("number"));
                            // Writes alloctype "2" onto the row itself, so after validation each
                            // grade row with a material carries manual allocation, whatever value
                            // was entered.
                            entry.set("alloctype", "2");
                            break;
                        case "3":
                            //其它情况
                            boolean enableAux1 = BomRouterHelper.isEnableAuxprop(product);
                            if (enableAux1 && entry.getDynamicObject("auxpty") == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("产品信息第%1$s行“%2$s”已启用影响成本的辅助属性，请填写辅助属性。", "ProductGroupUniqueValidator_17", "macc-cad-opplugin", new Object[0]), i + 1, product.getString("name")));
                            }
                            // This key uses only material pk and auxpty pk, so product type and
                            // version are ignored. Material 101 without aux gives "101_0".
                            StringBuilder otherUnique = new StringBuilder();
                            otherUnique.append(entry.getDynamicObject("material").getPkValue()).append('_');

                            otherUnique.append(entry.getDynamicObject("auxpty") == null ? "0" : entry.getDynamicObject("auxpty").getPkValue());
                            verifyUniqueSet.add(otherUnique.toString());
                            break;
                        default:
                            break;
                    }
                    // Advanced after the switch, so the next row's messages use the next row
                    // number.
                    i++;
                }
            }
            // Grade groups collect no composite keys, so this comparison is skipped for grouptype
            // "2".
            if (verifyUniqueSet.size() != materialRows && !"2".equals(groupType)) {
                // The logged count is the full entry count, which includes rows without a
                // material.
                logger.info("生成产品组key{},{}", JSON.toJSONString(verifyUniqueSet), entries.size());
                addErrorMessage(dataEntity, ResManager.loadKDString("产品、产品类型、物料版本、辅助属性组合存在重复。", "ProductGroupUniqueValidator_8", "macc-cad-opplugin", new Object[0]));
            }
            if ("1".equals(groupType)) {
                if (mainProductSum == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分组依据为“主联副”的产品组，需要设置主产品。", "ProductGroupUniqueValidator_9", "macc-cad-opplugin", new Object[0]));
                } else if (mainProductSum > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。分组依据=主副联时，产品类型只能有一个主产品。", "ProductGroupUniqueValidator_10", "macc-cad-opplugin", new Object[0]));
                }
            }

            //表体除以外的信息保持一致  分组类型 + 分组字段
            if ("2".equals(groupType)) {
                // Two rows with different product numbers give a size of 2, which fails.
                if (productNumbers.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分组依据为“等级”时，表体产品唯一。", "ProductGroupUniqueValidator_11", "macc-cad-opplugin", new Object[0]));
                }
                if (groupField.equals("bd_invtype")) {
                    // The sets hold distinct values, so a size below the count of rows with a
                    // material means a repeat or a row without category. Two rows with category
                    // "01" give 1 < 2.
                    if (groupCateSet.size() < materialRows) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("分组字段为库存类型时，表体分组类型不唯一。", "ProductGroupUniqueValidator_12", "macc-cad-opplugin", new Object[0]));
                    }
                }
                if (groupField.equals("bd_auxproperty")) {
                    // HashSet accepts null, so two rows with no auxiliary value count as one
                    // element: 1 < 2 raises the error.
                    if (auxStringSet.size() < materialRows) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("分组字段为辅助属性时，辅助属性值不唯一。", "ProductGroupUniqueValidator_13", "macc-cad-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
