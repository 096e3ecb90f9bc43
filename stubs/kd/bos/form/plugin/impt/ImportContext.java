// Stand-in for the host platform (kd.bos): what an import plug-in knows of its import: the import option, written from the plug-ins' calls.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
	private final Map<String, Object> option;

	public ImportContext(Map<String, Object> option) {
		this.option = option;
	}

	public Map<String, Object> getOption() {
		return option;
	}
}
