/*
 * Part of the app's server stand-in (see AppServer): the endpoints of one area of the app.
 */
package standin.server;

class Messaging {

    static void register(AppServer server) {
    }
}
