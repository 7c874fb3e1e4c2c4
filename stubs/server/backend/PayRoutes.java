package backend;

/** Routes of the backend stand-in (see Backend). */
public class PayRoutes {

	public static void install(Backend b) {
	}
}
