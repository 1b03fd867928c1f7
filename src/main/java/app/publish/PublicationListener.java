/*
 * Callback that receives PublicationError reports; the nested ConsolePublicationListener prints
 * each report's toString to standard output.
 */
package app.publish;

public interface PublicationListener {

    public void onPublication(PublicationError publicationError);

    public static final class ConsolePublicationListener implements PublicationListener {
        @Override
        public final void onPublication(PublicationError publicationError) {
            System.out.println(publicationError);
        }
    }
}
