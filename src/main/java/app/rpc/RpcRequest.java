/*
 * A request object filled in steps: callers set the verb, the remote name and the parameters, then
 * read the arguments by position. setParams turns each Token into a new RpcArgument and replaces
 * any earlier list.
 */
package app.rpc;

import java.util.LinkedList;
import java.util.List;

public class RpcRequest {
    private List<RpcArgument> arguments;
    private HttpVerb method;
    private String name;

    public RpcRequest(Session session) {
        super();
        this.arguments = null;
    }

    /**
     * Needs setParams first, because until then arguments is null; an index outside the token
     * count throws from List.get.
     */
    public RpcArgument getArgument(int index) {
        return this.arguments.get(index);
    }

    public List<RpcArgument> getArguments() {
        return this.arguments;
    }

    public HttpVerb getMethod() {
        return this.method;
    }

    public String getName() {
        return this.name;
    }

    public void setParams(Token[] params) {
        this.arguments = new LinkedList<>();
        for (Token param : params) {
            RpcArgument argument = new RpcArgument(param.name, param.kind, param.dataType, param.typeName);
            this.arguments.add(argument);
        }
    }

    public void setMethod(HttpVerb method) {
        this.method = method;
    }

    public void setName(String name) {
        this.name = name;
    }
}
