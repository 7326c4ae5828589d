package app.rpc;

/**
 * The HTTP method a {@link RpcRequest} is sent with.
 */
public enum HttpVerb {
    GET
}
