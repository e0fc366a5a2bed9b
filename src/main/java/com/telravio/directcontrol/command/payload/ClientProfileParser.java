package com.telravio.directcontrol.command.payload;

import com.dd.plist.HashmapWrapper;
import com.dd.plist.PListUtils;
import com.dd.plist.PlistObject;

public class ClientProfileParser extends CommonParser {
    boolean removalDisallowed;
    //for client profile, the content item is common profile
    PlistObject[] content;

    public boolean isRemovalDisallowed() {
        return removalDisallowed;
    }

    public PlistObject[] getContent() {
        return content;
    }

    @Override
    public ClientProfileParser parse(HashmapWrapper data) {
        super.parse(data);
        removalDisallowed = PListUtils.getBoolean(data, "removalDisallowed", false);
        content = PListUtils.getArray(data, "content");
        return this;
    }
}
