/*
 * Checks whether a network is available by scanning java.net interfaces rather than asking an
 * Android service.
 */
package did.chicapps.justinbieber;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityUtil {

	// True when a network interface other than loopback is up
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if(ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch(SocketException e) {
		}
		// Reached when no interface qualifies, when the list is null, or when listing the
		// interfaces throws SocketException.
		return false;
	} // isAvailable
}
