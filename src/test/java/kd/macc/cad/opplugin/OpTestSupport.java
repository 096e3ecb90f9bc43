/*
 * Thin helpers shared by the operation tests: run an operation on records or keys, join its errors
 * into one string, and build or save records from JSON through Store.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Helpers shared by the operation plugin tests. */
final class OpTestSupport {

    private OpTestSupport() {
    }

    static OperationResult run(String op, String entity, Object... recordsOrPks) {
        // Each call gets a fresh OperateOption, so no option set in one test carries into another.
        return OperationServiceHelper.executeOperate(op, entity, recordsOrPks, OperateOption.create());
    }

    static String messages(OperationResult result) {
        // Messages are joined with newlines in result order, so a test can compare the whole
        // message list with one string.
        return result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining("\n"));
    }

    static DynamicObject record(String entity, String json) {
        return Store.fromJson(entity, JSON.parseObject(json));
    }

    static Object store(String entity, String json) {
        return Store.save(record(entity, json));
    }

    static Importer.Result importRows(String entity, String... rows) {
        List<JSONObject> list = new ArrayList<>();
        for (String row : rows) {
            list.add(JSON.parseObject(row));
        }
        // Every batch is imported with import type new.
        return Importer.run(entity, JSON.parseObject("{\"importtype\": \"new\"}"), list);
    }
}
