/*
 * Blocks deletion of preset check items: the ispreset flag is loaded with each record, and a
 * validator adds an error to every record where the flag is true, while other records in the batch
 * get no message.
 */
package kd.macc.cad.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检查项删除校验插件
 */
public class CheckItemDeleteOp extends AbstractOperationServicePlugIn {

    private static final String ISPRESET = "ispreset";


    /**
     * ispreset must be in the field keys so the validator can read it from the records being
     * deleted.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(ISPRESET);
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
                    boolean isPreSet = item.getBoolean(ISPRESET);
                    // Only the preset flag is checked; no other field stops a deletion here.
                    if (isPreSet) {
                        addErrorMessage(checkItem, ResManager.loadKDString("删除失败，系统预设的检查项不允许删除。"
                                ,"CheckItemDeleteOp_0", "macc-cad-opplugin"));
                    }
                }
            }
        });
    }
}
