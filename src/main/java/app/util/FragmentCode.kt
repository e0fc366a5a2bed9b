/*
 * Gives each screen an integer code through a per-constant override of getCode. The codes are not
 * unique: Passcodes and AuthenticationFragment both return 6, and PushNotifications returns -1.
 * SelectionCodeMapper looks these codes up by constant name.
 */
package app.util

enum class FragmentCode {
    WebApps {
        override fun getCode(): Int {
            return 1
        }
    },
    Passcodes {
        override fun getCode(): Int {
            return 6
        }
    },
    QRCodeAuthenticator {
        override fun getCode(): Int {
            return 8
        }
    },
    SetupFragment {
        override fun getCode(): Int {
            return 7
        }
    },
    AuthenticationFragment {
        override fun getCode(): Int {
            return 6
        }
    },
    DeviceListFragment {
        override fun getCode(): Int {
            return 4
        }
    },
    AlroVanListFragment {
        override fun getCode(): Int {
            return 2
        }
    },
    MobileAppFragment {
        override fun getCode(): Int {
            return 3
        }
    },
    PushNotifications {
        override fun getCode(): Int {
            return -1
        }
    };

    abstract fun getCode(): Int
}
