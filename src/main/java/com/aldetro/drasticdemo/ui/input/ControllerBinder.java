/*
 * Binds a controller object to its service. Below API 21 it calls the controller's own init.
 * Otherwise it reads the controller's private bound flag and connection by reflection. It then
 * resolves the service intent to one installed component, starts it and binds it with that
 * connection.
 */
package com.aldetro.drasticdemo.ui.input;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class ControllerBinder {
	// On API 21+ the controller service is bound through reflection with an explicit component
	public static final boolean bindController(Controller controller, Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Field mIsBound = null;
			ServiceConnection mServiceConnection = null;
			try {
				boolean bound;
				Class controllerClass = controller.getClass();
				mIsBound = controllerClass.getDeclaredField("mIsBound");
				mIsBound.setAccessible(true);
				bound = mIsBound.getBoolean(controller);
				Field connectionField = controllerClass.getDeclaredField("mServiceConnection");
				connectionField.setAccessible(true);
				mServiceConnection = (ServiceConnection)connectionField.get(controller);
				// A controller that already reports bound, or has no connection object, is left
				// alone and false is returned.
				if (!bound && mServiceConnection != null) {
					Intent service = new Intent(IControllerService.class.getName());
					List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
					// Zero or several matching services leave the controller unbound, because no
					// single component can be chosen.
					if (services != null && services.size() == 1) {
						ServiceInfo serviceInfo = services.get(0).serviceInfo;
						String pkgName = serviceInfo.packageName;
						String className = serviceInfo.name;
						service.setComponent(new ComponentName(pkgName, className));
						context.startService(service);
						context.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
						// Setting the flag makes a later call see the controller as bound and
						// return false without binding again.
						mIsBound.setBoolean(controller, true);
						return true;
					}
				}
			}
			catch (Exception e) {
				// Any reflection or binding failure, such as a missing field, is reported as
				// false.
				return false;
			}
			return false;
		}
		else
			return controller.init();
	}
}
