package backend;

/** Routes of the backend stand-in (see Backend). */
public class FeedbackRoutes {

	public static void install(Backend b) {
	}
}
