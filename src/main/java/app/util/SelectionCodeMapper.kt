/*
 * Turns a selection name into the integer code of the FragmentCode constant with the same name.
 */
package app.util

class SelectionCodeMapper private constructor(){
    companion object{
        fun getSelectionCode(selectionName : String) : Int{
            // Matching is exact and case-sensitive. Any other string gives 0, which no
            // FragmentCode returns. For example, "Passcodes" gives 6 and "PushNotifications" gives
            // -1.
            return when (selectionName){
                "WebApps" -> FragmentCode.WebApps.getCode()
                "AlroVanListFragment" -> FragmentCode.AlroVanListFragment.getCode()
                "MobileAppFragment" -> FragmentCode.MobileAppFragment.getCode()
                "DeviceListFragment" -> FragmentCode.DeviceListFragment.getCode()
                "AuthenticationFragment" -> FragmentCode.AuthenticationFragment.getCode()
                "PushNotifications" -> FragmentCode.PushNotifications.getCode()
                "SetupFragment" -> FragmentCode.SetupFragment.getCode()
                "QRCodeAuthenticator" -> FragmentCode.QRCodeAuthenticator.getCode()
                "Passcodes" -> FragmentCode.Passcodes.getCode()
                else -> 0
            }
        }
    }
}
