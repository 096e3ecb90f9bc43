// Stand-in for the host platform (kd.bos): the base of a batch import plug-in; it sees all rows before they are saved, written from the plug-ins' calls.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
	protected ImportContext ctx;

	/** Called by the import service: the rows left in billdatas afterwards are saved. */
	public void runBeforeSave(ImportContext ctx, List<ImportBillData> billdatas, ImportLogger logger) {
		this.ctx = ctx;
		beforeSave(billdatas, logger);
	}

	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
	}
}
