package app.rpc;

/**
 * Base of the remote proxies: holds the session their calls run on.
 */
public class RemoteBase {
    private Session session;

    public RemoteBase(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return this.session;
    }
}
