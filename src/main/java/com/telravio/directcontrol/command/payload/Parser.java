package com.telravio.directcontrol.command.payload;

import com.dd.plist.HashmapWrapper;

public interface Parser<T> {
    T parse(HashmapWrapper data);
}
