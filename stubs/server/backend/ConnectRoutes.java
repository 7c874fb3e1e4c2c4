package backend;

/** Routes of the backend stand-in (see Backend). */
public class ConnectRoutes {

	public static void install(Backend b) {
	}
}
