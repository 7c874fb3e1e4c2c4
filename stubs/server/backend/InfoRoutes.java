package backend;

/** Routes of the backend stand-in (see Backend). */
public class InfoRoutes {

	public static void install(Backend b) {
	}
}
