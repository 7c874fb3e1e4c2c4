package backend;

/** Routes of the backend stand-in (see Backend). */
public class ServerRoutes {

	public static void install(Backend b) {
	}
}
