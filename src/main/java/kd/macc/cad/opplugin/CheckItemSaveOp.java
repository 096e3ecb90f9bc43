/*
 * Save-time validation for check items, branched on the checkmode field. Mode A requires a plugin
 * class name and proves it can be loaded and instantiated as an AbstractSingleCalcCheckAction.
 * Mode B requires a business object and a stored filter, and any other mode passes without checks.
 * getCustomQfilter turns a stored filter definition plus its free expression into one QFilter
 * against a given entity type, prefixing entry field names with their entry.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

/**
 *  检查项保存校验插件
 */
public class CheckItemSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CheckItemSaveOp.class);

    private static final String CHECKMODE = "checkmode";
    private static final String BIZOBJECT = "bizobject";
    private static final String CUSTOMFILTERTEXT = "customfiltertext";
    private static final String CUSTOMFILTER = "customfilter_tag";
    private static final String PLUGIN = "plugin";
    private static final String NUMBER = "number";

    /**
     * Registers the fields read by the validator and by getCustomQfilter so they are loaded with
     * each saved record.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        e.getFieldKeys().add(CHECKMODE);
        e.getFieldKeys().add(BIZOBJECT);
        e.getFieldKeys().add(CUSTOMFILTERTEXT);
        e.getFieldKeys().add(CUSTOMFILTER);
        e.getFieldKeys().add(PLUGIN);
        e.getFieldKeys().add(NUMBER);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] checkItems = this.getDataEntities();

                for (ExtendedDataEntity checkItem : checkItems) {
                    DynamicObject item = checkItem.getDataEntity();
                    String checkMode = item.getString(CHECKMODE);

                    // Mode codes are compared as exact strings; any value other than A or B passes
                    // without a check.
                    switch (checkMode) {
                        case "A":
                            String plugin = item.getString(PLUGIN);
                            // Both null and an empty name count as missing; this is a fatal error,
                            // and the class lookup in the else branch is not tried.
                            if (plugin == null || "".equals(plugin)) {
                                this.addFatalErrorMessage(checkItem, ResManager.loadKDString("请填写“插件”。"
                                        ,"CheckItemSaveOp_1", "macc-cad-opplugin"));
                            } else {
                              //插件存在性检测
                                try {
                                    // Class.forName resolves the configured name on the classpath,
                                    // and the cast throws ClassCastException when the class does
                                    // not extend AbstractSingleCalcCheckAction; the instance is
                                    // built only for this check and then discarded.
                                    Class<?> clazz = Class.forName(plugin);
                                    // 检查是否实现AbstractSingleCalcCheckAction抽象类，未实现则抛出异常

                                    AbstractSingleCalcCheckAction action =
                                            (AbstractSingleCalcCheckAction)clazz.newInstance();

                                } catch (ClassNotFoundException exp) {
                                    // A missing class gets a specific translatable message; the
                                    // exception itself only goes to the log.
                                    logger.error("配置的插件不存在", exp);
                                    this.addErrorMessage(checkItem, ResManager.
                                            loadKDString("您配置的插件不存在,请检查后重新输入。","CheckItemSaveOp_2", "macc-cad-opplugin"));
                                } catch (Throwable exp) {
                                    // Any other failure, such as the failed cast, a missing
                                    // no-argument constructor or an exception from the
                                    // constructor, is reported with the exception's own message.
                                    this.addErrorMessage(checkItem, exp.getMessage());
                                }
                            }
                            break;
                        case "B":
                            DynamicObject bizObject = item.getDynamicObject(BIZOBJECT);
                            if (bizObject == null) {
                                this.addFatalErrorMessage(checkItem, ResManager.loadKDString("请填写“业务对象”。"
                                        ,"CheckItemSaveOp_3", "macc-cad-opplugin"));
                            }
                            // The filter check reads the serialized tag, not the display text, and
                            // runs even when the business object is missing, so both fatal errors
                            // can appear together.
                            String filterText = item.getString(CUSTOMFILTER);
                            if (filterText == null || "".equals(filterText)) {
                                this.addFatalErrorMessage(checkItem, ResManager.loadKDString("请填写“过滤条件”。"
                                        ,"CheckItemSaveOp_4", "macc-cad-opplugin"));
                            }

                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Deserializes the stored filter as a CRCondition, builds its structured part with
     * FilterBuilder against metadata looked up by the entity type's name, then appends the free
     * expression.
     */
    private QFilter getCustomQfilter(DynamicObject item, MainEntityType entityType) {
        String filterStr = item.getString(CUSTOMFILTER);
        CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType.getName());
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter();
        QFilter baseQ = filterBuilder.getQFilter();
        String express = condition.getExpression();
        if (!"".equals(express)) {
            // Tokens are split on single spaces, so each field name, operator and value is looked
            // up on its own; a token whose head before the first dot is not a property stays
            // unchanged.
            String[] subExpressArray = express.split(" ");
            StringBuilder newExpress = new StringBuilder();
            // 分录字段前补上分录名
            for (String subExpress : subExpressArray) {
                String nameHead = subExpress.split("\\.")[0];
                IDataEntityProperty fieldProperty = mainEntityType.findProperty(nameHead);
                if (fieldProperty != null) {
                    // Example: a token qty whose property belongs to entry entryentity becomes
                    // entryentity.qty, while a header field keeps its bare name.
                    if (fieldProperty.getParent() instanceof EntryType) {
                        EntryType entry = (EntryType) fieldProperty.getParent();
                        String entryName = entry.getName();
                        subExpress = entryName + "." + subExpress;
                    }
                }
                newExpress.append(subExpress);
                newExpress.append(' ');
            }
            // The rebuilt tokens are joined with single spaces and trimmed before parsing; the
            // result is ANDed onto the structured filter, or used alone when that part built
            // nothing.
            QFilter expressFilter = QFilter.of(newExpress.toString().trim());
            if (baseQ != null) {
                baseQ.and(expressFilter);
            } else {
                baseQ = expressFilter;
            }
        }
        return baseQ;
    }
}
