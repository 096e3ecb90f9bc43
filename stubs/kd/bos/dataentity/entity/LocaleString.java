// Stand-in for the host platform (kd.bos): a multilingual text, kept here in one language.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public static LocaleString fromMap(Map<String, String> map) {
		return new LocaleString(map.isEmpty() ? null : map.values().iterator().next());
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
