/*
 * Reads the six keys shared by profiles and payloads from a property-list dictionary, and can
 * strip the same six keys from a dictionary.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

public class CommonParser implements Parser<CommonParser> {
    String uuid;
    int version;
    String type;
    String id;
    String name;
    String description;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Must list the same keys that parse reads, so a stripped payload carries only its own
     * settings.
     */
    public void removeCommonKey(NSDictionary object) {
        object.remove("uuid");
        object.remove("version");
        object.remove("type");
        object.remove("id");
        object.remove("name");
        object.remove("description");
    }

    @Override
    public CommonParser parse(NSDictionary data) {
        uuid = PListUtils.getString(data, "uuid");
        version = PListUtils.getInt(data, "version");
        type = PListUtils.getString(data, "type");
        id = PListUtils.getString(data, "id");
        name = PListUtils.getString(data, "name");
        description = PListUtils.getString(data, "description");
        return this;
    }
}
