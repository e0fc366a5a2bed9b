/*
 * Contract for classes that fill themselves from a property-list dictionary and return a typed
 * result.
 */
package com.telravio.directcontrol.command.payload;

import com.dd.plist.NSDictionary;

public interface Parser<T> {
    T parse(NSDictionary data);
}
