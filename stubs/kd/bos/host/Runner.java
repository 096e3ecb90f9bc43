// Stand-in for the host platform (kd.bos): the start: runs a scenario file's steps through the operation and import services and prints what each step did, written from the plug-ins' calls.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A scenario is JSON:
 * <pre>
 * {"user": 1, "org": 100,
 *  "records": {"bd_material": [{"number": "M1", ...}], ...},
 *  "steps": [{"entity": "cad_x", "op": "save", "records": [{...}]},
 *            {"entity": "cad_x", "op": "audit", "ids": [1, 2]},
 *            {"entity": "cad_x", "import": {"importtype": "new"}, "rows": [{...}]}]}
 * </pre>
 * The records are stored first, entity by entity in the file's order (a reference given by number
 * needs its target stored before it).
 */
public class Runner {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: Runner <scenario.json>");
			System.exit(2);
		}
		String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		System.out.print(run(JSON.parseObject(text, Feature.OrderedField)));
	}

	/** Empties the store, sets the user and org, stores the records, runs the steps; returns the report. */
	public static String run(JSONObject scenario) {
		Store.clear();
		RequestContext.set(scenario.getLongValue("user"), scenario.getLongValue("org"));
		StringBuilder out = new StringBuilder();
		JSONObject records = scenario.getJSONObject("records");
		if (records != null) {
			load(records);
			out.append("Stored ").append(Store.describe().values().stream().mapToInt(Map::size).sum())
					.append(" records.\n");
		}
		JSONArray steps = scenario.getJSONArray("steps");
		for (int i = 0; steps != null && i < steps.size(); i++) {
			out.append(runStep(i + 1, steps.getJSONObject(i)));
		}
		return out.toString();
	}

	/** Stores the records, entity by entity, in the order given. */
	public static void load(JSONObject records) {
		for (String entity : records.keySet()) {
			for (Object json : records.getJSONArray(entity)) {
				Store.save(Store.fromJson(entity, (JSONObject) json));
			}
		}
	}

	/**
	 * Runs one step and returns its report: the records that passed, every message, and the records
	 * the step created, changed or deleted in the store.
	 */
	public static String runStep(int number, JSONObject step) {
		StringBuilder out = new StringBuilder();
		String entity = step.getString("entity");
		Map<String, Map<Object, String>> before = Store.describe();
		boolean isImport = step.containsKey("import");
		out.append("Step ").append(number).append(": ").append(isImport ? "import" : step.getString("op")).append(' ')
				.append(entity).append(isImport ? " " + step.getJSONObject("import") : "").append('\n');
		try {
			if (isImport) {
				runImport(entity, step, out);
			} else {
				runOperation(entity, step, out);
			}
		} catch (RuntimeException e) {
			out.append("  the step failed: ").append(e).append('\n');
		}
		diff(before, Store.describe(), out);
		return out.toString();
	}

	private static void runOperation(String entity, JSONObject step, StringBuilder out) {
		List<Object> given = new ArrayList<>();
		if (step.containsKey("records")) {
			for (Object json : step.getJSONArray("records")) {
				given.add(Store.fromJson(entity, (JSONObject) json));
			}
		} else if (step.containsKey("ids")) {
			given.addAll(step.getJSONArray("ids"));
		} else {
			throw new IllegalArgumentException("an operation step needs \"records\" or \"ids\"");
		}
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < given.size(); i++) {
			Object o = given.get(i);
			labels.add(label(i, o instanceof DynamicObject ? (DynamicObject) o : Store.get(entity, o), o));
		}
		OperationResult result = OperationServiceHelper.executeOperate(step.getString("op"), entity, given.toArray(),
				OperateOption.create());
		Set<Object> success = new LinkedHashSet<>();
		for (Object pk : result.getSuccessPkIds()) {
			success.add(Store.key(pk));
		}
		List<Object> pks = new ArrayList<>();
		List<String> passed = new ArrayList<>();
		List<String> failed = new ArrayList<>();
		for (int i = 0; i < given.size(); i++) {
			Object o = given.get(i);
			Object pk = Store.key(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
			pks.add(pk);
			if (pk != null && success.contains(pk)) {
				passed.add(o instanceof DynamicObject ? label(i, (DynamicObject) o, o) : labels.get(i));
			} else {
				failed.add(labels.get(i));
			}
		}
		out.append("  passed: ").append(passed.isEmpty() ? "none" : String.join(", ", passed)).append('\n');
		if (!failed.isEmpty()) {
			out.append("  did not pass: ").append(String.join(", ", failed)).append('\n');
		}
		if (result.getMessage() != null) {
			out.append("  operation stopped: ").append(result.getMessage()).append('\n');
		}
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			int i = info.getDataEntityIndex();
			if (i < 0 && info.getPkValue() != null) {
				i = pks.indexOf(Store.key(info.getPkValue()));
			}
			String about = i >= 0 && i < labels.size() ? labels.get(i)
					: info.getPkValue() != null ? "id " + info.getPkValue() : "-";
			out.append("  message [").append(info.getLevel()).append("] ").append(about).append(": ")
					.append(info.getMessage()).append('\n');
		}
	}

	private static void runImport(String entity, JSONObject step, StringBuilder out) {
		List<JSONObject> rows = new ArrayList<>();
		for (Object row : step.getJSONArray("rows")) {
			rows.add((JSONObject) row);
		}
		Importer.Result result = Importer.run(entity, step.getJSONObject("import"), rows);
		List<String> passed = new ArrayList<>();
		for (Map.Entry<Integer, Object> e : result.saved.entrySet()) {
			passed.add("row " + e.getKey() + " (id " + e.getValue() + ")");
		}
		out.append("  passed: ").append(passed.isEmpty() ? "none" : String.join(", ", passed)).append('\n');
		for (Map.Entry<Integer, List<String>> e : result.messages.entrySet()) {
			for (String message : e.getValue()) {
				out.append("  message ").append(e.getKey() == 0 ? "(import)" : "row " + e.getKey()).append(": ")
						.append(message).append('\n');
			}
		}
	}

	private static String label(int index, DynamicObject record, Object given) {
		StringBuilder s = new StringBuilder("#").append(index + 1);
		Object pk = record != null ? record.getPkValue() : given;
		if (pk != null) {
			s.append(" id ").append(pk);
		}
		for (String key : new String[] { "number", "billno" }) {
			Object value = record == null ? null : record.getValues().get(key);
			if (value != null && !"".equals(value)) {
				s.append(' ').append(key).append(' ').append(value);
				break;
			}
		}
		return s.toString();
	}

	private static void diff(Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after,
			StringBuilder out) {
		int lines = out.length();
		Set<String> entities = new LinkedHashSet<>(before.keySet());
		entities.addAll(after.keySet());
		for (String entity : entities) {
			Map<Object, String> was = before.get(entity);
			Map<Object, String> now = after.get(entity);
			if (now != null) {
				for (Map.Entry<Object, String> e : now.entrySet()) {
					String old = was == null ? null : was.get(e.getKey());
					if (old == null) {
						out.append("  created ").append(entity).append(' ').append(e.getKey()).append(": ")
								.append(e.getValue()).append('\n');
					} else if (!old.equals(e.getValue())) {
						out.append("  changed ").append(entity).append(' ').append(e.getKey()).append(": ")
								.append(changes(old, e.getValue())).append('\n');
					}
				}
			}
			if (was != null) {
				for (Map.Entry<Object, String> e : was.entrySet()) {
					if (now == null || !now.containsKey(e.getKey())) {
						out.append("  deleted ").append(entity).append(' ').append(e.getKey()).append(": ")
								.append(e.getValue()).append('\n');
					}
				}
			}
		}
		if (out.length() == lines) {
			out.append("  store: no change\n");
		}
	}

	private static String changes(String oldText, String newText) {
		JSONObject was = JSON.parseObject(oldText, Feature.OrderedField);
		JSONObject now = JSON.parseObject(newText, Feature.OrderedField);
		Set<String> keys = new LinkedHashSet<>(was.keySet());
		keys.addAll(now.keySet());
		List<String> parts = new ArrayList<>();
		for (String key : keys) {
			String a = JSON.toJSONString(was.get(key));
			String b = JSON.toJSONString(now.get(key));
			if (!Objects.equals(a, b)) {
				parts.add(key + " " + a + " -> " + b);
			}
		}
		return String.join("; ", parts);
	}
}
