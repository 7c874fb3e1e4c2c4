package backend;

/** Routes of the backend stand-in (see Backend). */
public class ContentRoutes {

	public static void install(Backend b) {
	}
}
