package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算关键字帮助类: a calculation key (cad_keycol) per combination of material, version, auxiliary
 * property, configured code, track number, project, lot and the extension columns
 */
public class CalcKeyHelper {

    private static final String KEYCOL_ENTITY = "cad_keycol";

    /** 关键字的基础维度, in the order they make up the key text; all but lot are ids. */
    private static final String[] KEY_COLS = {"material", "matvers", "auxproperty", "configuredcode",
        "tracknumber", "project", "lot"};

    /**
     * 扩展维度字段: none are configured here; a new list each call, which callers may change.
     */
    public static List<String> getExtColList() {
        return new ArrayList<>();
    }

    /**
     * The value of extension column key on data: the id of a referenced record, else the value.
     */
    public static Object getAttrValue(DynamicObject data, String key) {
        Object value = data.get(key);
        if (value instanceof DynamicObject) {
            // A reference counts by its primary key, so the same record always gives the same key
            // part.
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * Finds the cad_keycol record of these key values; with create, a missing one is created.
     * An id column given as a record, a number or nothing counts as that record's id or 0, so
     * e.g. material 100 and no other values give the key "100_0_0_0_0_0_". Not found and not
     * created gives the key text with id 0.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extCols, boolean create) {
        List<Object> parts = new ArrayList<>();
        for (String col : KEY_COLS) {
            // Lot is kept as text and the others become ids, 0 when absent, so the key always has
            // the same number of base parts.
            parts.add("lot".equals(col) ? toText(values.get(col)) : toId(values.get(col)));
        }
        for (String col : extCols) {
            Object value = values.get(col);
            // An extension record counts by its id, and any other value by its trimmed text, empty
            // when null.
            parts.add(value instanceof DynamicObject ? toId(value) : toText(value));
        }
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // Parts are joined by '_'. An empty lot still leaves its separator, as in
            // "100_0_0_0_0_0_".
            if (text.length() > 0) {
                text.append('_');
            }
            text.append(part);
        }
        String keycol = text.toString();

        // The record is found by key text only.
        DynamicObject exist = QueryServiceHelper.queryOne(KEYCOL_ENTITY, "id",
                new QFilter[]{new QFilter("keycol", "=", keycol)});
        if (exist != null) {
            return new Keycol(keycol, exist.getLong("id"));
        }
        if (!create) {
            return new Keycol(keycol, 0L);
        }
        DynamicObject keycolObj = BusinessDataServiceHelper.newDynamicObject(KEYCOL_ENTITY);
        // The id is generated before saving so it can be returned.
        long id = DB.genLongId("t_cad_keycol");
        keycolObj.set("id", id);
        keycolObj.set("keycol", keycol);
        for (int i = 0; i < KEY_COLS.length; i++) {
            // The same converted values go into the columns as into the key text, so a record and
            // its text agree.
            keycolObj.set(KEY_COLS[i], parts.get(i));
        }
        for (int i = 0; i < extCols.size(); i++) {
            // Extension values follow the base ones in parts, hence the KEY_COLS.length offset.
            keycolObj.set(extCols.get(i), parts.get(KEY_COLS.length + i));
        }
        SaveServiceHelper.save(new DynamicObject[]{keycolObj});
        return new Keycol(keycol, id);
    }

    private static long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            // A non-numeric string throws NumberFormatException.
            return Long.parseLong(((String) value).trim());
        }
        // Null and blank text count as 0.
        return 0L;
    }

    private static String toText(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
