/*
 * A tag identified by name, group and kind; group defaults to empty and kind to dynamic. equals,
 * hashCode and compareTo all use these three fields, so label and appNames never affect identity
 * or order. compareTo sorts by group, then kind, then name. All three fields must be non-null for
 * these methods.
 */
package app.appmanager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class WebAppTag implements Comparable<WebAppTag> {
	public String name;

	public String group;

	public String kind;

	public String label;

	public JSONArray appNames;

	@Override
	public int compareTo(WebAppTag o) {
		int res = group.compareTo(o.group);

		if (res == 0) {
			res = kind.compareTo(o.kind);

			if (res == 0) {
				res = name.compareTo(o.name);
			}
		}

		return res;
	}

	/**
	 * Example: new WebAppTag("x") has group "" and kind "dynamic".
	 */
	public WebAppTag(String name) {
		this(name, StringUtils.EMPTY);
	}

	public WebAppTag(String tag, String group) {
		this(tag, group, "dynamic");
	}

	public WebAppTag(String tag, String group, String kind) {
		this.name = tag;
		this.group = group;
		this.kind = kind;
	}

	/**
	 * Ignores case, unlike equals, so kind "Dynamic" counts as dynamic but does not equal a tag
	 * with kind "dynamic".
	 */
	public boolean isDynamic() {
		return "dynamic".equalsIgnoreCase(kind);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		WebAppTag anotherTag = (WebAppTag) o;

		if (!name.equals(anotherTag.name)) {
			return false;
		}

		if (!group.equals(anotherTag.group)) {
			return false;
		}

		return kind.equals(anotherTag.kind);
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = result * 31 + group.hashCode();
		result = result * 31 + kind.hashCode();
		return result;
	}
}
