/*
 * Prepares and validates saves of resource outsourcing prices. It asks the platform to load the
 * listed price fields and adds a ResourceOutSaveOpValidate check. At the end of the save
 * transaction, it hands the event to CommonOp.updateData for the cad_resourceout entity.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 用途: 资源外协价保存操作插件
 */
public class ResourceOutSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the listed fields are loaded onto the saved data, so the validator
        // and the end-of-transaction step can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("calcbasis");
        fieldKeys.add("resourceunit");
        fieldKeys.add("pricerule");
        fieldKeys.add("material");
        fieldKeys.add("datasrc");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("keycol");
        fieldKeys.add("keycolid");
        fieldKeys.add("auxpty");
        fieldKeys.add("seq");
        fieldKeys.add("processseq");
        fieldKeys.add("operationno");
        fieldKeys.add("operation");
        fieldKeys.add("route");
        fieldKeys.add("pdmrouteid");
        fieldKeys.add("srcroute");
        fieldKeys.add("operationdesc");
        fieldKeys.add("workstation");
        fieldKeys.add("pdmrouteid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourceOutSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Passes the transaction event, the cad_resourceout key and the flags true and false on to
        // CommonOp.updateData.
        CommonOp.updateData(e, "cad_resourceout", true, false);
    }
}
