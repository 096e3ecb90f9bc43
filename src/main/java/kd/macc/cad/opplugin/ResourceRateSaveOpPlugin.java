/*
 * Operation plug-in for saving standard resource rates: it adds the fields the operation loads,
 * registers ResourceRateSaveOpValidate, and after the transaction calls CommonOp.updateData for
 * cad_resourcerate.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 标准资源费率导入插件
 *
 */
public class ResourceRateSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load the fields the validator reads, such as datasrc, effectdate, costtype,
        // resource, calcbasis, resourceunit and amount.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("calcbasis");
        fieldKeys.add("resourceunit");
        fieldKeys.add("pricerule");
        fieldKeys.add("workcenter");
        fieldKeys.add("datasrc");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("costtype");
        fieldKeys.add("resource");
        fieldKeys.add("number");
        fieldKeys.add("amount");
        fieldKeys.add("seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourceRateSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        CommonOp.updateData(e, "cad_resourcerate", true, false);
    }
}
