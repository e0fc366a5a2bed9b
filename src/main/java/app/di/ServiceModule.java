/*
 * Supplies the IdentityApi by returning ApiProvider's instance for the given Context.
 */
package app.di;

import android.content.Context;

import app.api.ApiProvider;
import app.api.IdentityApi;

public class ServiceModule {

	IdentityApi createService(Context context) {
		return ApiProvider.getInstance(context);
	}
}
