/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.application.AppControlInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.application;

import com.samsung.android.knox.ControlInfo;

public class AppControlInfo extends ControlInfo<String> {
}
