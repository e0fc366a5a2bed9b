package knox.data

import androidx.lifecycle.LiveData
import app.status.AppIdentifier
import java.util.HashMap

/**
 * A container operation whose outcome is posted once as a map of AppIdentifier to a string
 * resource id.
 */
interface AppCountQuery {
    fun query(): LiveData<HashMap<AppIdentifier, Int>>
}
