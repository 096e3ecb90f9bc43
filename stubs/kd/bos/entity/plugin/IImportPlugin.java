// Stand-in for the host platform (kd.bos): a row-by-row import plug-in, written from the plug-ins' calls.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.host.Importer;

public interface IImportPlugin {
	/** Returns false to reject the row, after adding its reasons to importlogs. */
	default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		return true;
	}

	/** Saves the row (as a record of the entity being imported) and returns its pk, or nothing when it was not saved. */
	default List<Object> importData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		return Importer.saveRow(data, option, importlogs);
	}

	default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
	}
}
