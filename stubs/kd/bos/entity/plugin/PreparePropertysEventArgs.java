// Stand-in for the host platform (kd.bos): the field keys plug-ins ask to have loaded (records are loaded whole, so they are only kept), written from the plug-ins' calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
