// Stand-in for the host platform (kd.bos): the import service: runs an entity's registered import plug-ins over JSON rows and saves the rows left, written from the plug-ins' calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Importer {
	/** The outcome of an import. Rows count from 1, in the order given. */
	public static class Result {
		public final Map<Integer, List<String>> messages = new TreeMap<>();
		public final Map<Integer, Object> saved = new TreeMap<>();

		public List<Object> getPks() {
			return new ArrayList<>(saved.values());
		}
	}

	private static String entity;
	private static Map<String, Object> option;

	/**
	 * Imports rows into entity: the BatchImportPlugins registered under "import" get beforeSave over
	 * all rows; then each row left goes through the IImportPlugins (beforeImportData, then the
	 * first one's importData) or, with none, is saved through the entity's save operation; at the
	 * end every IImportPlugin gets afterImportData with the saved pks.
	 */
	public static Result run(String entityNumber, JSONObject importOption, List<JSONObject> rows) {
		String outerEntity = entity;
		Map<String, Object> outerOption = option;
		entity = entityNumber;
		option = importOption;
		Result result = new Result();
		ImportLogger logger = new ImportLogger();
		List<ImportBillData> bills = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			bills.add(new ImportBillData(rows.get(i), i + 1));
		}
		try {
			List<BatchImportPlugin> batchPlugins = new ArrayList<>();
			List<IImportPlugin> rowPlugins = new ArrayList<>();
			for (String name : EntityMetadataCache.getDataEntityType(entityNumber).getRegistered("import")) {
				Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
				if (plugin instanceof BatchImportPlugin) {
					batchPlugins.add((BatchImportPlugin) plugin);
				} else {
					rowPlugins.add((IImportPlugin) plugin);
				}
			}
			for (BatchImportPlugin plugin : batchPlugins) {
				plugin.runBeforeSave(new ImportContext(importOption), bills, logger);
			}
			List<ImportLog> allLogs = new ArrayList<>();
			for (ImportBillData bill : bills) {
				List<ImportLog> logs = new ArrayList<>();
				List<Object> pks = importRow(bill, rowPlugins, logs);
				for (ImportLog log : logs) {
					logger.log(bill.getStartIndex(), log.getMessage());
				}
				if (pks.isEmpty()) {
					if (logs.isEmpty()) {
						logger.log(bill.getStartIndex(), "the row was not saved");
					}
				} else {
					result.saved.put(bill.getStartIndex(), pks.get(0));
				}
				allLogs.addAll(logs);
			}
			for (IImportPlugin plugin : rowPlugins) {
				plugin.afterImportData(result.getPks(), allLogs);
			}
		} catch (Exception e) {
			logger.log(0, "the import stopped: " + e);
		} finally {
			entity = outerEntity;
			option = outerOption;
		}
		for (int i = 1; i <= rows.size(); i++) {
			if (!result.saved.containsKey(i) && !logger.getMessages().containsKey(i)) {
				logger.log(i, "the row was dropped by an import plug-in");
			}
		}
		result.messages.putAll(logger.getMessages());
		return result;
	}

	private static List<Object> importRow(ImportBillData bill, List<IImportPlugin> rowPlugins, List<ImportLog> logs) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (rowPlugins.isEmpty()) {
					return saveRow(bill.getData(), option, logs);
				}
				Map<String, Object> data = plain(bill.getData());
				for (IImportPlugin plugin : rowPlugins) {
					if (!plugin.beforeImportData(data, option, logs)) {
						return Collections.emptyList();
					}
				}
				return rowPlugins.get(0).importData(data, option, logs);
			} catch (RuntimeException e) {
				tx.markRollback();
				logs.add(new ImportLog("the row failed: " + e));
				return Collections.emptyList();
			}
		}
	}

	/**
	 * Saves one row of the import running now through the entity's save operation and returns its
	 * pk (an empty list when the save failed, its messages added to logs). A row with an id, or on
	 * an "override"/"overridenew" import a row whose number (or billno) is stored, updates that
	 * record with the row's fields.
	 */
	public static List<Object> saveRow(Map<String, Object> data, Map<String, Object> importOption,
			List<ImportLog> logs) {
		if (entity == null) {
			throw new IllegalStateException("no import is running");
		}
		JSONObject json = (JSONObject) JSON.toJSON(data);
		DynamicObject record = Store.fromJson(entity, json);
		DynamicObject existing = record.getPkValue() != null ? Store.get(entity, record.getPkValue()) : null;
		Object importType = importOption == null ? null : importOption.get("importtype");
		if (existing == null && ("override".equals(importType) || "overridenew".equals(importType))) {
			existing = findByNumber(json);
		}
		if (existing != null) {
			DynamicObject merged = Store.copy(existing);
			for (String key : json.keySet()) {
				if (!"id".equals(key)) {
					merged.set(key, record.getValues().get(key));
				}
			}
			record = merged;
		}
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, new Object[] { record },
				OperateOption.create());
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			logs.add(new ImportLog(info.getMessage()));
		}
		if (result.getMessage() != null) {
			logs.add(new ImportLog(result.getMessage()));
		}
		return new ArrayList<>(result.getSuccessPkIds());
	}

	private static DynamicObject findByNumber(JSONObject json) {
		for (String key : new String[] { "number", "billno" }) {
			String value = json.getString(key);
			if (value != null) {
				for (DynamicObject stored : Store.all(entity)) {
					if (value.equals(stored.getString(key))) {
						return stored;
					}
				}
			}
		}
		return null;
	}

	/** The row as plain maps and lists (as row plug-ins cast them), whose toString() is their JSON text. */
	@SuppressWarnings("unchecked")
	private static <T> T plain(Object value) {
		if (value instanceof Map) {
			JsonMap map = new JsonMap();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), plain(e.getValue()));
			}
			return (T) map;
		}
		if (value instanceof List) {
			JsonList list = new JsonList();
			for (Object item : (List<?>) value) {
				list.add(plain(item));
			}
			return (T) list;
		}
		return (T) value;
	}

	private static class JsonMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return JSON.toJSONString(this);
		}
	}

	private static class JsonList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return JSON.toJSONString(this);
		}
	}
}
