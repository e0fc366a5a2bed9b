/*
 * Extends the common keys with the profile's removal flag and its content array, whose items are
 * payload dictionaries.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

public class ClientProfileParser extends CommonParser {
    boolean removalDisallowed;
    //for client profile, the content item is common profile
    NSObject[] content;

    public boolean isRemovalDisallowed() {
        return removalDisallowed;
    }

    public NSObject[] getContent() {
        return content;
    }

    @Override
    public ClientProfileParser parse(NSDictionary data) {
        super.parse(data);
        // A missing removalDisallowed key reads as false.
        removalDisallowed = PListUtils.getBoolean(data, "removalDisallowed", false);
        content = PListUtils.getArray(data, "content");
        return this;
    }
}
