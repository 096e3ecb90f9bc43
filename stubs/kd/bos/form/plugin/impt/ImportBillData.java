// Stand-in for the host platform (kd.bos): one imported row, as JSON, with its row index, written from the plug-ins' calls.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
	private final JSONObject data;
	private final int startIndex;

	public ImportBillData(JSONObject data, int startIndex) {
		this.data = data;
		this.startIndex = startIndex;
	}

	public JSONObject getData() {
		return data;
	}

	public int getStartIndex() {
		return startIndex;
	}
}
