package backend;

/** Routes of the backend stand-in (see Backend). */
public class AccountRoutes {

	public static void install(Backend b) {
	}
}
