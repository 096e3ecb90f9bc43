/*
 * Validation helpers for cost BOM and cost routing settings. checkSameMaterial looks for a product
 * repeated within the document's own material entries. checkNonMaterial and checkHashMaterial
 * query cad_routersetting with the caller's filters plus router type and enabled status, to find
 * other settings that clash. The filters carry shared conditions such as those validateCommon
 * adds, and each method copies them before adding its own, so the caller's list stays unchanged.
 * checkBomSettingRepeated only builds the subject of the message.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本设置(成本BOM设置、成本工艺路线设置)校验帮助类：每个方法返回错误提示，无错误时返回空串
 */
public class BaseSettingOpHelper {

    private static final String ROUTER_SETTING = "cad_routersetting";

    /**
     * 校验物料分录中是否有相同产品(物料+辅助属性相同)
     */
    public static String checkSameMaterial(DynamicObject item) {
        // keys holds each product already seen; repeated keeps the material numbers of repeats in
        // first-repeat order, each only once.
        Set<String> keys = new HashSet<>();
        Set<String> repeated = new LinkedHashSet<>();
        for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
            DynamicObject mat = entry.getDynamicObject("material");
            // Rows with no material are skipped, so they are never counted as repeats.
            if (mat == null) {
                continue;
            }
            // A product is material plus aux property, so "1001@5" and "1001@6" are different
            // products, while a second "1001@5" is a repeat.
            String key = mat.getPkValue() + "@" + entry.getLong("auxpty.id");
            if (!keys.add(key)) {
                repeated.add(mat.getString("number"));
            }
        }
        if (repeated.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("物料信息中存在相同的产品：%s。", "BaseSettingOpHelper_0",
                "macc-cad-opplugin", new Object[0]), String.join(",", repeated));
    }

    /**
     * 通用工艺(C)：同一成本类型(filters)下是否已有启用的通用成本工艺路线设置
     */
    public static String checkNonMaterial(DynamicObject item, List<QFilter> filters) {
        List<QFilter> qFilters = new ArrayList<>(filters);
        qFilters.add(new QFilter("routertype", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        DynamicObject exist = QueryServiceHelper.queryOne(ROUTER_SETTING, "id,number",
                qFilters.toArray(new QFilter[0]));
        // Only the first matching general setting is named in the message.
        if (exist == null) {
            return "";
        }
        return String.format(ResManager.loadKDString("已存在通用的成本工艺路线设置%s，不允许重复设置。",
                "BaseSettingOpHelper_1", "macc-cad-opplugin", new Object[0]), exist.getString("number"));
    }

    /**
     * 精细工艺(A、B)：同一成本类型(filters)、相同工艺类型下，物料分录中的产品(物料+辅助属性)是否已在其他启用的设置中
     */
    public static String checkHashMaterial(DynamicObject item, List<QFilter> filters) {
        // Runs one exists query per material entry, and lists the products found in other settings
        // once each, in entry order.
        Set<String> repeated = new LinkedHashSet<>();
        for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
            DynamicObject mat = entry.getDynamicObject("material");
            if (mat == null) {
                continue;
            }
            // Makes a fresh copy for each entry, so one entry's material and aux conditions don't
            // pile onto the next entry's query.
            List<QFilter> qFilters = new ArrayList<>(filters);
            // Only settings with the same router type as this document clash, so an A setting and
            // a B setting for the same product don't block each other.
            qFilters.add(new QFilter("routertype", "=", item.getString("routertype")));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("materialentry.material", "=", mat.getPkValue()));
            qFilters.add(new QFilter("materialentry.auxpty", "=", entry.getLong("auxpty.id")));
            if (QueryServiceHelper.exists(ROUTER_SETTING, qFilters.toArray(new QFilter[0]))) {
                repeated.add(mat.getString("number"));
            }
        }
        if (repeated.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("产品%s已经设置了成本工艺路线，不允许重复设置。", "BaseSettingOpHelper_2",
                "macc-cad-opplugin", new Object[0]), String.join(",", repeated));
    }

    /**
     * 成本BOM重复设置提示的主体：成本类型、产品及物料版本；是否重复由调用方按filters查询
     */
    public static String checkBomSettingRepeated(DynamicObject item, DynamicObject version, List<QFilter> filters) {
        DynamicObject costType = item.getDynamicObject("costtype");
        DynamicObject mat = item.getDynamicObject("material");
        // A missing cost type or material prints as an empty string instead of failing.
        String body = String.format(ResManager.loadKDString("成本类型“%1$s”的产品“%2$s”", "BaseSettingOpHelper_3",
                "macc-cad-opplugin", new Object[0]),
                costType == null ? "" : costType.getLocaleString("name").getLocaleValue(),
                mat == null ? "" : mat.getString("number"));
        // The version text is appended only when a version is given, e.g. a product with version
        // V2 gets the version part naming V2 after the cost type and product part.
        if (version != null) {
            body += String.format(ResManager.loadKDString("(物料版本“%s”)", "BaseSettingOpHelper_4",
                    "macc-cad-opplugin", new Object[0]), version.getString("number"));
        }
        return body;
    }
}
